package cn.norlator.core.student;

import java.math.BigDecimal;
import java.time.ZoneId;

/** The student's institution, programme and GPA target. */
public record AcademicProfile(String institutionId, String institutionName, String programName, BigDecimal targetGpa,
                              ZoneId academicZone, boolean confirmed) {
}
