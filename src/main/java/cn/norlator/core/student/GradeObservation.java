package cn.norlator.core.student;

import java.math.BigDecimal;
import java.time.Instant;

/** A score seen for an assessment. */
public record GradeObservation(String id, String assessmentId, BigDecimal score, BigDecimal maximum,
                               Instant observedAt) {
}
