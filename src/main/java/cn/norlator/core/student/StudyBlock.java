package cn.norlator.core.student;

import java.time.Instant;

/** Time planned for work on a task. */
public record StudyBlock(String id, String taskId, Instant plannedStart, int plannedMinutes, boolean confirmed,
                         String feedback) {
}
