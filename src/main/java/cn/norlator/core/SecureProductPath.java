package cn.norlator.core;

import java.nio.file.Path;

/** Resolves relative paths under the product root and refuses any that would leave it. */
public final class SecureProductPath {
    private final Path root;

    public SecureProductPath(Path root) {
        // Normalized once so startsWith compares against the same form as each resolved path.
        this.root = root.toAbsolutePath().normalize();
    }

    /** The target need not exist; null, blank, absolute and escaping paths are refused. */
    public Path resolve(String relative) {
        if (relative == null || relative.isBlank()) throw new IllegalArgumentException("relative path is required");
        Path candidate = Path.of(relative);
        // Resolving an absolute candidate yields that candidate itself, hence the separate
        // isAbsolute test.
        Path resolved = root.resolve(candidate).normalize();
        // startsWith compares whole path names: "a/../../b" normalizes above the root and is
        // refused.
        if (candidate.isAbsolute() || !resolved.startsWith(root)) {
            throw new IllegalArgumentException("path is outside the product root");
        }
        return resolved;
    }
}
