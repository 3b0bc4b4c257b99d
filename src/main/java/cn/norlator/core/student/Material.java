package cn.norlator.core.student;

import java.time.Instant;

/** A course material the student imported, kept as a managed copy. */
public record Material(String id, String courseId, SourceTier sourceTier, String title, String version,
                       String contentHash, String managedRelativePath, Instant importedAt, Instant expiresAt,
                       boolean available) {
}
