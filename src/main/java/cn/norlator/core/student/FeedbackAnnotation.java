package cn.norlator.core.student;

import java.time.Instant;

/** Feedback on a place in an assignment artifact. */
public record FeedbackAnnotation(String id, String artifactId, AssetLocator locator, String category, String comment,
                                 Instant createdAt, boolean resolved) {
}
