package cn.norlator.core.student;

import java.time.Instant;

/** A summary of a course kept when the academic year ends. */
public record AnnualArchive(String id, String courseId, String academicYear, String summary, Instant createdAt) {
}
