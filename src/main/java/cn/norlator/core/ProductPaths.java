package cn.norlator.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The product's data root; fromRoot creates it so that the writer lock can be opened inside it. */
public record ProductPaths(Path root) {
    /**
     * Existing directories are no error; missing parents are created and the absolute normalized
     * path returned.
     */
    public static ProductPaths fromRoot(Path productDataDirectory, ProductDefinition product) throws IOException {
        return new ProductPaths(Files.createDirectories(productDataDirectory.toAbsolutePath().normalize()));
    }
}
