package cn.norlator.core.student;

/** One searchable piece of a material version. */
public record MaterialChunk(String id, String materialId, String materialVersion, int ordinal, String body,
                            String locator) {
}
