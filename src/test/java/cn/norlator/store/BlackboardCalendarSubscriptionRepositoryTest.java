/*
 * Walks the calendar subscription's stored state through configure, active, not-modified, failure
 * and reconfigure steps, reading it back after each one from a fresh temporary database.
 */
package cn.norlator.store;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BlackboardCalendarSubscriptionRepositoryTest {
    private static final Instant T1 = Instant.parse("2026-05-01T06:00:00Z");
    private static final Instant T2 = T1.plusSeconds(900);
    private static final Instant T3 = T2.plusSeconds(900);

    @TempDir
    Path folder;
    private LocalDatabase database;
    private BlackboardCalendarSubscriptionRepository subscription;

    @BeforeEach
    void open() throws Exception {
        database = TestStore.open(folder);
        subscription = new BlackboardCalendarSubscriptionRepository(database);
    }

    @AfterEach
    void close() {
        database.close();
    }

    @Test
    void theSubscriptionMovesThroughItsStates() {
        assertEquals(BlackboardCalendarSubscriptionRepository.State.notConfigured(), subscription.state());
        subscription.markConfigured(T1);
        assertTrue(subscription.state().configured());
        // The etag is trimmed of spaces but keeps its quotes, and the 600-character last-modified
        // value is cut to 512.
        subscription.markActive(" \"etag-1\" ", "x".repeat(600), T1);
        BlackboardCalendarSubscriptionRepository.State active = subscription.state();
        assertEquals(Optional.of("\"etag-1\""), active.etag());
        assertEquals(512, active.lastModified().orElseThrow().length());

        // A not-modified check keeps the etag and moves the verified time forward.
        subscription.markNotModified(T2);
        BlackboardCalendarSubscriptionRepository.State unchanged = subscription.state();
        assertEquals(active.etag(), unchanged.etag());
        assertEquals(Optional.of(T2), unchanged.lastVerifiedAt());

        // A blank error code becomes CALENDAR_SYNC_FAILED; with the flag false the status is
        // STALE, the checked time moves to T3 and the verified time stays at T2.
        subscription.markFailure(" ", false, T3);
        BlackboardCalendarSubscriptionRepository.State stale = subscription.state();
        assertEquals(BlackboardCalendarSubscriptionRepository.Status.STALE, stale.status());
        assertTrue(stale.stale());
        assertEquals("CALENDAR_SYNC_FAILED", stale.safeErrorCode());
        assertEquals(Optional.of(T2), stale.lastVerifiedAt());
        assertEquals(Optional.of(T3), stale.lastCheckedAt());
        // With the flag true, the same failure instead gives ACTION_REQUIRED.
        subscription.markFailure("AUTH_REVOKED", true, T3);
        assertEquals(BlackboardCalendarSubscriptionRepository.Status.ACTION_REQUIRED, subscription.state().status());

        // Reconfiguring clears the etag, the stale flag and the error code, which reads back as an
        // empty string.
        subscription.markConfigured(T3);
        BlackboardCalendarSubscriptionRepository.State fresh = subscription.state();
        assertEquals(Optional.empty(), fresh.etag());
        assertFalse(fresh.stale());
        assertEquals("", fresh.safeErrorCode());
        // A null time is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> subscription.markConfigured(null));
    }
}
