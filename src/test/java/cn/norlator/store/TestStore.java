package cn.norlator.store;

import cn.norlator.core.ProductDefinition;
import cn.norlator.core.student.AssetBlob;
import cn.norlator.core.student.LearningAsset;

import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;

/** Opens an initialized database in a test's temporary folder. */
final class TestStore {
    private TestStore() {
    }

    static LocalDatabase open(Path folder) throws Exception {
        LocalDatabase database = new LocalDatabase(folder, new ProductDefinition("student.db"));
        // Fails at once if the database opened read-only, because every test here writes.
        if (!database.initialize().join().writable()) throw new IllegalStateException("database is not writable");
        return database;
    }

    /** Imports an asset of the course whose bytes hash to the given hex digit repeated. */
    static void importAsset(LocalDatabase database, String id, String courseId, String sourceKind, char hash,
                            Instant expiresAt) {
        // Repeated 64 times, the digit gives a string the length of a SHA-256 hex digest.
        String sha = String.valueOf(hash).repeat(64);
        new AssetCatalogRepository(database).saveImported(
                new AssetBlob("blob-" + id, sha, 10, "blobs/" + id + ".bin", "text/plain", 1, false),
                new LearningAsset(id, courseId, sourceKind, "src-" + id, "Title " + id, "text/plain", id + ".txt",
                        Instant.parse("2026-01-01T00:00:00Z"), expiresAt, "QUEUED", true));
    }

    /** Reads the first column of the query's one row as an int. */
    static int count(LocalDatabase database, String sql) throws Exception {
        return database.read(connection -> {
            try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(sql)) {
                // Expects the query to return at least one row.
                rows.next();
                return rows.getInt(1);
            }
        });
    }

    /** Stores one app_metadata value as a caller of another version might have left it. */
    static void put(LocalDatabase database, String key, String value) {
        // The join makes the value stored before the method returns; an existing key is
        // overwritten.
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT OR REPLACE INTO app_metadata(key, value) VALUES (?, ?)")) {
                statement.setString(1, key);
                statement.setString(2, value);
                return statement.executeUpdate();
            }
        }).join();
    }
}
