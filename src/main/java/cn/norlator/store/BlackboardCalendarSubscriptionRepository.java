/*
 * Keeps a single status row (id=1) for a calendar subscription. state() reads that row into State
 * and reports NOT_CONFIGURED when the row is absent. Each mark method picks a status, a stale flag
 * and times, then hands them to the shared update routine. update either replaces etag and
 * last_modified or keeps them, and when it keeps them a null verification time leaves the stored
 * one in place. Times are stored as ISO-8601 text and read back by instant.
 */
package cn.norlator.store;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.Optional;

public final class BlackboardCalendarSubscriptionRepository {

    public enum Status { NOT_CONFIGURED, CONFIGURED, ACTIVE, STALE, ACTION_REQUIRED }

    public record State(Status status, boolean stale, Optional<String> etag, Optional<String> lastModified,
            Optional<Instant> lastCheckedAt, Optional<Instant> lastVerifiedAt, String safeErrorCode) {
        /**
         * Null optionals become empty and a null error code becomes the empty string, so a State
         * never holds null here; state() relies on this when safe_error_code is NULL.
         */
        public State {
            etag = etag == null ? Optional.empty() : etag;
            lastModified = lastModified == null ? Optional.empty() : lastModified;
            lastCheckedAt = lastCheckedAt == null ? Optional.empty() : lastCheckedAt;
            lastVerifiedAt = lastVerifiedAt == null ? Optional.empty() : lastVerifiedAt;
            safeErrorCode = safeErrorCode == null ? "" : safeErrorCode;
        }
        public static State notConfigured() {
            return new State(Status.NOT_CONFIGURED, false, Optional.empty(), Optional.empty(),
                    Optional.empty(), Optional.empty(), "");
        }
        public boolean configured() { return status != Status.NOT_CONFIGURED; }
    }

    private final LocalDatabase database;

    public BlackboardCalendarSubscriptionRepository(LocalDatabase database) {
        if (database == null) {
            throw new IllegalArgumentException("database is required");
        }
        this.database = database;
    }

    public State state() {
        try {
            return database.read(connection -> {
                try (PreparedStatement query = connection.prepareStatement("""
                        SELECT status, stale, etag, last_modified, last_checked_at, last_verified_at, safe_error_code
                        FROM blackboard_calendar_subscription_state WHERE id=1
                        """); ResultSet row = query.executeQuery()) {
                    if (!row.next()) {
                        return State.notConfigured();
                    }
                    // Only a stale value of exactly 1 reads as true; an unknown status text or a
                    // malformed timestamp throws, and the catch below wraps it in
                    // IllegalStateException.
                    return new State(
                            Status.valueOf(row.getString(1)), row.getInt(2) == 1,
                            Optional.ofNullable(row.getString(3)),
                            Optional.ofNullable(row.getString(4)),
                            instant(row.getString(5)), instant(row.getString(6)),
                            row.getString(7));
                }
            });
        } catch (Exception failure) {
            throw new IllegalStateException("calendar subscription state unavailable", failure);
        }
    }

    public void markConfigured(Instant configuredAt) {
        // This uses the replacing statement with null validators and times, so configuring clears
        // etag, last_modified, last_checked_at and last_verified_at.
        update("CONFIGURED", false, null, null, null, null, "", configuredAt, false);
    }

    public void markActive(String etag, String lastModified, Instant checkedAt) {
        // The check time also serves as verification and update time; bounded stores a blank
        // validator as NULL.
        update("ACTIVE", false, bounded(etag), bounded(lastModified), checkedAt,
                checkedAt, "", checkedAt, false);
    }

    public void markNotModified(Instant checkedAt) {
        // The stored etag and last_modified are kept, while check and verification times both move
        // forward.
        update("ACTIVE", false, null, null, checkedAt, checkedAt, "", checkedAt, true);
    }

    public void markFailure(String safeErrorCode, boolean actionRequired, Instant checkedAt) {
        String code = safeErrorCode == null || safeErrorCode.isBlank()
                ? "CALENDAR_SYNC_FAILED" : safeErrorCode;
        // The verification time is null here, so COALESCE keeps the last successful verification
        // while last_checked_at records this failed attempt.
        update(actionRequired ? "ACTION_REQUIRED" : "STALE", true, null, null,
                checkedAt, null, bounded(code), checkedAt, true);
    }

    private void update(String status, boolean stale, String etag, String lastModified,
            Instant checkedAt, Instant verifiedAt, String error, Instant updatedAt,
            boolean preserveValidators) {
        if (updatedAt == null) {
            throw new IllegalArgumentException("subscription update time is required");
        }
        database.write(connection -> {
            String sql = preserveValidators
                    ? """
                    UPDATE blackboard_calendar_subscription_state SET status=?, stale=?,
                        last_checked_at=?, last_verified_at=COALESCE(?, last_verified_at), safe_error_code=?, updated_at=?
                    WHERE id=1
                    """
                    : """
                    UPDATE blackboard_calendar_subscription_state SET status=?, stale=?, etag=?, last_modified=?,
                        last_checked_at=?, last_verified_at=?, safe_error_code=?, updated_at=? WHERE id=1
                    """;
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                // Positions depend on the statement: keeping validators gives six placeholders
                // (status, stale, checked, verified, error, updated); replacing them puts etag and
                // last_modified at 3 and 4 and updated_at at 8.
                int index = 1;
                statement.setString(index++, status);
                statement.setInt(index++, stale ? 1 : 0);
                if (!preserveValidators) {
                    statement.setString(index++, etag);
                    statement.setString(index++, lastModified);
                }
                statement.setString(index++, checkedAt == null ? null : checkedAt.toString());
                statement.setString(index++, verifiedAt == null ? null : verifiedAt.toString());
                statement.setString(index++, error == null ? "" : error);
                statement.setString(index, updatedAt.toString());
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Blank input becomes null; otherwise the value is stripped and cut to 512 characters, so a
     * 600-character etag keeps its first 512.
     */
    private static String bounded(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String stripped = value.strip();
        return stripped.length() <= 512 ? stripped : stripped.substring(0, 512);
    }

    /**
     * A NULL or blank column reads as empty; Instant.parse throws on any other text that is not an
     * ISO-8601 instant.
     */
    private static Optional<Instant> instant(String value) {
        return value == null || value.isBlank()
                ? Optional.empty() : Optional.of(Instant.parse(value));
    }
}
