package cn.norlator.core.student;

/** One extracted part of an asset, such as the text of a page. */
public record ContentPart(String id, String assetId, int ordinal, String kind, String language, String extractedText,
                          AssetLocator locator, String previewBlobId, double confidence) {
}
