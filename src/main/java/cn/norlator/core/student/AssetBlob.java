package cn.norlator.core.student;

/** Stored bytes of one or more assets, found by their plaintext hash. */
public record AssetBlob(String id, String plaintextSha256, long plaintextSize, String encryptedRelativePath,
                        String mediaType, int referenceCount, boolean quarantined) {
}
