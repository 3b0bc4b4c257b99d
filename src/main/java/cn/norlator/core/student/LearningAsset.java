package cn.norlator.core.student;

import java.time.Instant;

/** An imported file and its processing state. */
public record LearningAsset(String id, String courseId, String sourceKind, String stableSourceId, String title,
                            String mediaType, String originalFileName, Instant importedAt, Instant expiresAt,
                            String processingState, boolean available) {
}
