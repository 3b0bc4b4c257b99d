/*
 * Drives LocalDatabase through its lifecycle on real files in a temporary folder: first creation
 * at schema version 20, reopening, a newer or damaged file, a failing upgrade, a second writer on
 * one folder, and use after close. initialize returns a state that reports mode, schema version
 * and a reason. Whenever the database cannot be opened for writing, the tests expect
 * READ_ONLY_RECOVERY, with reads still served where the file could be read. A migration fault
 * injector, called with each version, lets the tests prove that no migration reruns or force one
 * to fail.
 */
package cn.norlator.store;

import cn.norlator.core.ProductDefinition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LocalDatabaseTest {
    /**
     * The damaged-file case below writes a text file under this same name.
     */
    private static final ProductDefinition PRODUCT = new ProductDefinition("student.db");

    @TempDir
    Path folder;

    /**
     * Builds an uninitialised database with a chosen fault injector and the system clock; callers
     * run initialize themselves.
     */
    private static LocalDatabase database(Path folder, MigrationFaultInjector faults) throws Exception {
        return new LocalDatabase(folder, PRODUCT, faults, Clock.systemUTC(), Duration.ofMillis(100));
    }

    /**
     * Reads one app_metadata value directly, giving null when the key is absent.
     */
    private static String get(LocalDatabase database, String key) throws Exception {
        return database.read(connection -> {
            try (PreparedStatement query = connection.prepareStatement("SELECT value FROM app_metadata WHERE key=?")) {
                query.setString(1, key);
                try (ResultSet rows = query.executeQuery()) {
                    return rows.next() ? rows.getString(1) : null;
                }
            }
        });
    }

    @Test
    void freshFolderReachesReadWriteAtTheLatestSchemaWithFts5() throws Exception {
        try (LocalDatabase database = new LocalDatabase(folder, PRODUCT)) {
            DatabaseState state = database.initialize().join();
            assertEquals(DatabaseMode.READ_WRITE, state.mode());
            // A fresh folder runs every migration up to version 20.
            assertEquals(20, state.schemaVersion());
            assertTrue(state.fts5Available());
            TestStore.put(database, "greeting", "hello");
            assertEquals("hello", get(database, "greeting"));
            // A second initialize returns the very same state object rather than starting over.
            assertSame(state, database.initialize().join());
        }
    }

    @Test
    void reopeningKeepsDataAndRunsNoMigrationTwice() throws Exception {
        try (LocalDatabase first = TestStore.open(folder)) {
            TestStore.put(first, "kept", "yes");
        }
        // The injector fails on any version, so this open succeeds only if no migration runs
        // again.
        try (LocalDatabase second = database(folder, (version, connection) -> {
            throw new SQLException("migration " + version + " ran again");
        })) {
            assertEquals(DatabaseMode.READ_WRITE, second.initialize().join().mode());
            assertEquals("yes", get(second, "kept"));
            // There is one schema_migration row per version, 20 in all.
            assertEquals(20, TestStore.count(second, "SELECT count(*) FROM schema_migration"));
        }
    }

    @Test
    void newerSchemaAndDamagedFilesOpenReadOnly() throws Exception {
        try (LocalDatabase database = TestStore.open(folder)) {
            TestStore.put(database, "kept", "yes");
            database.write(connection -> {
                try (Statement statement = connection.createStatement()) {
                    // Setting user_version past the latest known version makes the next open see a
                    // newer schema.
                    return statement.executeUpdate("PRAGMA user_version=21");
                }
            }).join();
        }
        try (LocalDatabase database = database(folder, MigrationFaultInjector.NONE)) {
            DatabaseState state = database.initialize().join();
            assertEquals(DatabaseMode.READ_ONLY_RECOVERY, state.mode());
            assertEquals(21, state.schemaVersion());
            // Reads still work in recovery mode, but writes fail with a not-writable message.
            assertEquals("yes", get(database, "kept"));
            CompletionException refused = assertThrows(CompletionException.class,
                    () -> database.write(connection -> null).join());
            assertTrue(refused.getCause().getMessage().startsWith("database is not writable"));
        }

        Path damaged = folder.resolve("damaged");
        Files.createDirectories(damaged);
        // Writes text where the database file should be; the reason then carries an error code but
        // not the folder path.
        Files.writeString(damaged.resolve("student.db"), "this is not a database at all, only text ".repeat(200));
        try (LocalDatabase database = database(damaged, MigrationFaultInjector.NONE)) {
            DatabaseState state = database.initialize().join();
            assertEquals(DatabaseMode.READ_ONLY_RECOVERY, state.mode());
            assertTrue(state.safeReason().startsWith("database failure (code"), state.safeReason());
            assertFalse(state.safeReason().contains(damaged.toString()));
        }
    }

    @Test
    void aFailedUpgradeRestoresThePreMigrationBackup() throws Exception {
        try (LocalDatabase database = TestStore.open(folder)) {
            TestStore.put(database, "kept", "yes");
            database.write(connection -> {
                try (Statement statement = connection.createStatement()) {
                    // Drops the table and migration row the test ties to version 20 and sets
                    // user_version to 19, so the next open has exactly one migration left.
                    statement.executeUpdate("DROP TABLE blackboard_calendar_subscription_state");
                    statement.executeUpdate("DELETE FROM schema_migration WHERE version=20");
                    return statement.executeUpdate("PRAGMA user_version=19");
                }
            }).join();
        }
        // A past clock keeps the backup's name apart from the one the successful upgrade below makes.
        try (LocalDatabase upgrade = new LocalDatabase(folder, PRODUCT, (version, connection) -> {
            throw new IllegalStateException("fault at " + version);
        }, Clock.fixed(Instant.parse("2026-01-05T09:30:00Z"), ZoneOffset.UTC))) {
            DatabaseState state = upgrade.initialize().join();
            assertEquals(DatabaseMode.READ_ONLY_RECOVERY, state.mode());
            assertEquals(19, state.schemaVersion());
            // The reason names only the exception class, not its message.
            assertEquals("database initialization failed: IllegalStateException", state.safeReason());
            // The data is back from the pre-migration backup, still at version 19.
            assertEquals("yes", get(upgrade, "kept"));
        }
        try (var files = Files.list(folder.resolve("backup-staging"))) {
            // The backup name carries the version before migration and the fixed clock's time.
            assertTrue(files.anyMatch(file -> file.endsWith("pre-migration-v19-20260105-093000.db.backup")));
        }
        try (LocalDatabase database = TestStore.open(folder)) {
            // A normal open then completes the upgrade with the data intact.
            assertEquals(20, database.state().schemaVersion());
            assertEquals("yes", get(database, "kept"));
        }
    }

    @Test
    void aSecondWriterOnTheSameFolderOpensReadOnly() throws Exception {
        try (LocalDatabase owner = TestStore.open(folder);
             LocalDatabase second = database(folder, MigrationFaultInjector.NONE)) {
            DatabaseState state = second.initialize().join();
            assertEquals(DatabaseMode.READ_ONLY_RECOVERY, state.mode());
            // The second instance finds another writer holding the folder and falls back to
            // read-only, while the owner stays writable.
            assertEquals("another Java database writer owns this product database", state.safeReason());
            assertTrue(owner.state().writable());
        }
    }

    @Test
    void closedDatabasesRefuseWritesAndReads() throws Exception {
        LocalDatabase database = TestStore.open(folder);
        database.close();
        assertEquals(DatabaseMode.CLOSED, database.state().mode());
        // After close, a write fails inside its returned future, while a read throws at once.
        CompletionException write = assertThrows(CompletionException.class,
                () -> database.write(connection -> null).join());
        assertEquals("database is closed", write.getCause().getMessage());
        IllegalStateException read = assertThrows(IllegalStateException.class, () -> database.read(connection -> null));
        assertEquals("database is closed", read.getMessage());
        // A database that was never initialized also refuses reads.
        try (LocalDatabase unopened = new LocalDatabase(folder.resolve("other"), PRODUCT)) {
            assertThrows(IllegalStateException.class, () -> unopened.read(connection -> null));
        }
    }
}
