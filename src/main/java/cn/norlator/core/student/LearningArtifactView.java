package cn.norlator.core.student;

import java.time.Instant;
import java.util.List;

/** A study artifact made from course sources. */
public record LearningArtifactView(String id, String courseId, LearningArtifactType type, String title, String content,
                                   String status, List<String> sourceAssetIds, Instant createdAt, Instant updatedAt) {
}
