package cn.norlator.core.student;

import java.time.Instant;

/** Where a fact was read: the source, its tier, hash, version and locator. */
public record SourceRef(String sourceId, SourceTier tier, String contentHash, String materialVersion, String locator,
                        Instant observedAt, boolean fromStorage) {
}
