package cn.norlator.core.student;

import java.math.BigDecimal;
import java.time.LocalDate;

/** The grading rules of a course for a period, with the source they were read from. */
public record CourseRuleVersion(String id, String courseId, String institutionId, String courseCode,
                                String academicYear, LocalDate validFrom, LocalDate validTo, String sourceVersion,
                                BigDecimal credits, String gradingPolicy, SourceRef source) {
}
