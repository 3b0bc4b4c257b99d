package cn.norlator.core.student;

import java.time.Instant;

/** A task the student has to do. */
public record StudentTask(String id, String courseId, String title, String sourceKind, int estimatedMinutes,
                          Instant dueAt, int riskScore, boolean requiresConfirmation, TaskState state,
                          boolean rescueOffered) {
}
