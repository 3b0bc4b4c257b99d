package cn.norlator.core.student;

import java.time.Instant;

/** A homework tutoring session. */
public record TutorSessionView(String id, String courseId, HomeworkTutorMode mode, TutorPhase phase, String title,
                               String taskId, boolean solutionUnlocked, Instant updatedAt) {
}
