package cn.norlator.core.student;

import java.time.Instant;

/** A piece of coursework to hand in. */
public record Assignment(String id, String courseId, String stableSourceId, String title, String instructions,
                         String rubric, Instant dueAt, String submissionRequirements, String state, boolean graded) {
}
