package cn.norlator.core.student;

import java.math.BigDecimal;
import java.time.Instant;

/** How confident the student is in a concept at a time. */
public record MasterySnapshot(String id, String courseId, String conceptId, BigDecimal confidence, Instant observedAt) {
}
