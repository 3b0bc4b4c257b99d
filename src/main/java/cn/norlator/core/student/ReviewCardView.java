package cn.norlator.core.student;

import java.time.Instant;

/** A spaced-review card made from a mistake. */
public record ReviewCardView(String id, String courseId, String question, String wrongStep, String misconception,
                             String correctMethod, String conceptId, boolean solutionUnlocked, int streak,
                             Instant nextReviewAt, Instant createdAt) {
}
