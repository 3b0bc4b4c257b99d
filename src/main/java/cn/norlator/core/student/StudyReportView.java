package cn.norlator.core.student;

import java.time.Instant;

/** A daily or weekly study report. */
public record StudyReportView(String id, String period, Instant periodStart, Instant periodEnd, String metrics,
                              String narrative, boolean aiGenerated, Instant createdAt) {
}
