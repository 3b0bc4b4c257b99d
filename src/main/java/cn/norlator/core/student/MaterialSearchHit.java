package cn.norlator.core.student;

/** A full-text search hit in a material. */
public record MaterialSearchHit(String materialId, String chunkId, String materialVersion, SourceTier tier,
                                String title, String locator, String snippet, double score, boolean unavailable) {
}
