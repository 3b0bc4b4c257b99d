/*
 * Tests the autonomy store on a fresh temporary database: a run is started once and then resumed,
 * checkpoints are kept per day, and named leases go to one owner at a time until they expire.
 */
package cn.norlator.store;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AutonomyRepositoryTest {
    private static final Instant NOW = Instant.parse("2026-05-01T06:00:00Z");

    @TempDir
    Path folder;
    private LocalDatabase database;
    private AutonomyRepository autonomy;

    @BeforeEach
    void open() throws Exception {
        database = TestStore.open(folder);
        autonomy = new AutonomyRepository(database);
    }

    @AfterEach
    void close() {
        database.close();
    }

    @Test
    void aRunIsResumedCheckpointedAndLeased() {
        assertEquals(Optional.empty(), autonomy.active());
        AutonomyRepository.RunStatus run = autonomy.beginOrResume(NOW);
        // An hour later the same run comes back instead of a new one.
        assertEquals(run, autonomy.beginOrResume(NOW.plusSeconds(3600)));
        autonomy.checkpoint(run.id(), LocalDate.of(2026, 5, 1), NOW, "READ_WRITE", "ACTIVE", 0, 0, 0, null);
        autonomy.checkpoint(run.id(), LocalDate.of(2026, 5, 1), NOW.plusSeconds(60), "READ_WRITE", "STALE", 2, 1, 1,
                "{}");
        autonomy.checkpoint(run.id(), LocalDate.of(2026, 5, 2), NOW.plusSeconds(86_400), "READ_WRITE", "ACTIVE", 0, 0,
                0, "{}");
        // Three checkpoints over two days count as 2, so a second checkpoint on the same day
        // replaces the first rather than adding a row.
        assertEquals(2, autonomy.checkpointCount(run.id()));
        assertEquals(0, autonomy.checkpointCount("missing"));
        // The active run reports the time of its latest checkpoint.
        assertEquals(NOW.plusSeconds(86_400), autonomy.active().orElseThrow().lastCheckpointAt());

        Instant expires = NOW.plusSeconds(30);
        assertTrue(autonomy.acquireLease("sync", "owner-a", NOW, expires));
        // owner-b is refused while owner-a's lease runs, and owner-a may renew its own lease.
        assertFalse(autonomy.acquireLease("sync", "owner-b", NOW.plusSeconds(10), NOW.plusSeconds(40)));
        assertTrue(autonomy.acquireLease("sync", "owner-a", NOW.plusSeconds(10), NOW.plusSeconds(40)));
        // At 39 s the renewed lease, ending at 40 s, still holds; at exactly 40 s it counts as
        // expired and owner-b takes it.
        assertFalse(autonomy.acquireLease("sync", "owner-b", NOW.plusSeconds(39), NOW.plusSeconds(69)));
        assertTrue(autonomy.acquireLease("sync", "owner-b", NOW.plusSeconds(40), NOW.plusSeconds(70)));
        // Leases are kept per name, so backup is free even while sync is held.
        assertTrue(autonomy.acquireLease("backup", "owner-b", NOW, expires));
    }
}
