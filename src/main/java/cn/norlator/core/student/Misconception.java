package cn.norlator.core.student;

import java.time.Instant;

/** A misconception the student showed about a concept. */
public record Misconception(String id, String courseId, String conceptId, String summary, Instant observedAt) {
}
