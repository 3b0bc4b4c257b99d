/*
 * Stores a student's workspace in SQLite. Every statement runs inside a read or write callback
 * handed to LocalDatabase, and each public mutator joins the write before returning. Connectors
 * live in a general and a Slack table pair, so operations either update both tables by id or first
 * ask isSlackConnector which table owns the id. Candidates land in review_inbox. Mail candidates
 * are then normalized into mail_review_normalization, where duplicates collapse onto a canonical
 * review and messages share a thread key. Accepted candidates become assignment rows, and
 * reminders and mail notifications are deduplicated through idempotency keys in
 * notification_outbox.
 */
package cn.norlator.store;

import cn.norlator.core.student.Assignment;
import cn.norlator.core.student.AssignmentArtifact;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.core.student.CourseProcessingPolicy;
import cn.norlator.core.student.FeedbackAnnotation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/** SQLite-backed student workspace repository. */
public final class StudentWorkspaceRepository {
    /**
     * Every query in this class goes through this object. Writes take a connection callback and
     * return a value that is joined, so callers block until the write has run. Reads return the
     * callback's result directly and may throw checked exceptions.
     */
    private final LocalDatabase database;

    public StudentWorkspaceRepository(LocalDatabase database) {
        this.database = database;
    }

    /**
     * Creates a disabled connector profile if none exists. Because the insert is OR IGNORE, a
     * second call for the same key leaves the existing row as it is, including its display name
     * and enabled flag.
     */
    public void ensureConnector(String id, ConnectorPort.Kind kind, String displayName) {
        database.write(connection -> {
            // The table name is spliced into the SQL text because JDBC parameters cannot bind
            // identifiers. Only these two literal names can reach the format call.
            String table = kind == ConnectorPort.Kind.SLACK
                ? "slack_connector_profile" : "connector_profile";
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT OR IGNORE INTO %s(id, kind, display_name, enabled)
                VALUES (?, ?, ?, 0)
                """.formatted(table))) {
                statement.setString(1, id);
                statement.setString(2, kind.name());
                statement.setString(3, displayName);
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Runs the same UPDATE against both profile tables, so the caller does not need to know the
     * connector kind. An id absent from a table updates zero rows there, and an id absent from
     * both tables changes nothing and raises no error.
     */
    public void configureConnector(
        String id,
        boolean enabled,
        String permissionState,
        String nonSecretConfigJson
    ) {
        database.write(connection -> {
            for (String table : List.of("connector_profile", "slack_connector_profile")) {
                try (PreparedStatement statement = connection.prepareStatement("""
                    UPDATE %s SET enabled=?, permission_state=?, non_secret_config_json=?,
                                  updated_at=CURRENT_TIMESTAMP WHERE id=?
                    """.formatted(table))) {
                    statement.setInt(1, enabled ? 1 : 0);
                    statement.setString(2, permissionState);
                    statement.setString(
                        3,
                        nonSecretConfigJson == null ? "{}" : nonSecretConfigJson
                    );
                    statement.setString(4, id);
                    statement.executeUpdate();
                }
            }
            return null;
        }).join();
    }

    /**
     * Merges both profile tables with UNION ALL. The trailing ORDER BY sorts the combined result
     * by kind and then id, not each table separately.
     */
    public List<ConnectorProfile> connectors() throws Exception {
        return database.read(connection -> {
            ArrayList<ConnectorProfile> profiles = new ArrayList<>();
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT id, kind, display_name, enabled, permission_state, non_secret_config_json,
                       last_success_at, safe_error_code FROM connector_profile
                UNION ALL
                SELECT id, kind, display_name, enabled, permission_state, non_secret_config_json,
                       last_success_at, safe_error_code FROM slack_connector_profile
                ORDER BY kind, id
                """);
                 ResultSet rows = query.executeQuery()) {
                while (rows.next()) {
                    profiles.add(new ConnectorProfile(
                        rows.getString(1),
                        ConnectorPort.Kind.valueOf(rows.getString(2)),
                        rows.getString(3),
                        rows.getInt(4) == 1,
                        rows.getString(5),
                        rows.getString(6),
                        rows.getString(7) == null ? null : Instant.parse(rows.getString(7)),
                        rows.getString(8)
                    ));
                }
            }
            // Returns an unmodifiable copy, so callers cannot alter the list that was built here.
            return List.copyOf(profiles);
        });
    }

    /**
     * Checks the general cursor table first and then the Slack one, returning from the first table
     * that has a row for the id. A row whose cursor column is NULL yields an empty Optional at
     * once, without looking in the second table.
     */
    public Optional<String> connectorCursor(String connectorId) throws Exception {
        return database.read(connection -> {
            for (String table : List.of("connector_cursor", "slack_connector_cursor")) {
                try (PreparedStatement query = connection.prepareStatement(
                    "SELECT opaque_cursor FROM " + table + " WHERE connector_id=?")) {
                    query.setString(1, connectorId);
                    try (ResultSet row = query.executeQuery()) {
                        if (!row.next()) {
                            continue;
                        }
                        return Optional.ofNullable(row.getString(1));
                    }
                }
            }
            return Optional.empty();
        });
    }

    /**
     * Stores the new cursor and marks the profile healthy inside one write callback. The same
     * `now` text is used for the cursor's updated_at and the profile's last_success_at, so the two
     * match exactly.
     */
    public void recordConnectorSuccess(String connectorId, String cursor) {
        database.write(connection -> {
            String now = Instant.now().toString();
            // An id not found in the Slack profile table is routed to the general tables. If the
            // id is missing there as well, the cursor row is still upserted but the profile UPDATE
            // matches nothing.
            boolean slack = isSlackConnector(connection, connectorId);
            String cursorTable = slack ? "slack_connector_cursor" : "connector_cursor";
            String profileTable = slack ? "slack_connector_profile" : "connector_profile";
            // Upserts on connector_id, so repeated successes overwrite the cursor rather than
            // adding rows.
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO %s(connector_id, opaque_cursor, updated_at)
                VALUES (?, ?, ?)
                ON CONFLICT(connector_id) DO UPDATE SET
                    opaque_cursor=excluded.opaque_cursor, updated_at=excluded.updated_at
                """.formatted(cursorTable))) {
                statement.setString(1, connectorId);
                statement.setString(2, cursor);
                statement.setString(3, now);
                statement.executeUpdate();
            }
            // Clearing safe_error_code here is what makes a success end a previously recorded
            // failure. The profile's updated_at uses SQLite CURRENT_TIMESTAMP text, while
            // last_success_at uses Instant text.
            try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE %s SET last_success_at=?, safe_error_code=NULL,
                              updated_at=CURRENT_TIMESTAMP WHERE id=?
                """.formatted(profileTable))) {
                statement.setString(1, now);
                statement.setString(2, connectorId);
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Records a failure against whichever profile table holds the id. A null or blank code is
     * rejected before any write is queued.
     */
    public void recordConnectorFailure(
        String connectorId,
        String safeErrorCode,
        String permissionState
    ) {
        if (safeErrorCode == null || safeErrorCode.isBlank()) {
            throw new IllegalArgumentException("safe error code is required");
        }
        database.write(connection -> {
            for (String table : List.of("connector_profile", "slack_connector_profile")) {
                // COALESCE keeps the stored permission_state when the caller passes null, so a
                // failure can be recorded without touching permissions.
                try (PreparedStatement statement = connection.prepareStatement("""
                    UPDATE %s SET safe_error_code=?,
                                  permission_state=COALESCE(?, permission_state),
                                  updated_at=CURRENT_TIMESTAMP WHERE id=?
                    """.formatted(table))) {
                    statement.setString(1, safeErrorCode);
                    statement.setString(2, permissionState);
                    statement.setString(3, connectorId);
                    statement.executeUpdate();
                }
            }
            return null;
        }).join();
    }

    /**
     * Inserts or refreshes a review candidate keyed by (candidate_kind, stable_source_id). A
     * repeat for the same source updates that row and keeps its id and created_at.
     */
    public void addReviewCandidate(
        String id,
        String connectorId,
        String kind,
        String stableSourceId,
        String title,
        String detailsJson,
        Instant createdAt
    ) {
        database.write(connection -> {
            // Candidates from Slack connectors are stored with a NULL connector_id, which also
            // skips the mail prefixing below.
            String persistedConnectorId = isSlackConnector(connection, connectorId)
                ? null : connectorId;
            String safeDetails = detailsJson == null ? "{}" : detailsJson;
            // Mail candidates from a non-Slack connector get the connector id folded into the
            // source id. For example, connector "gmail-1" with source "abc" is stored as
            // "gmail-1::mail::abc". A source that already has that prefix is kept as is, so
            // replays do not double it. ReviewItem's constructor strips the prefix again on read.
            String persistedStableSourceId = "MAIL_CANDIDATE".equals(kind)
                && persistedConnectorId != null && !persistedConnectorId.isBlank()
                && !stableSourceId.startsWith(persistedConnectorId + "::mail::")
                ? persistedConnectorId + "::mail::" + stableSourceId : stableSourceId;
            // On conflict the title and details are refreshed. A BLACKBOARD_GRADE_PAGE row whose
            // details text changed is reopened as PENDING with reviewed_at cleared. Every other
            // kind, or unchanged details, keeps its state and review time.
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO review_inbox(id, connector_id, candidate_kind, stable_source_id, title, details_json, created_at)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(candidate_kind, stable_source_id) DO UPDATE SET
                    title=excluded.title, details_json=excluded.details_json,
                    state=CASE WHEN review_inbox.candidate_kind='BLACKBOARD_GRADE_PAGE'
                                    AND review_inbox.details_json!=excluded.details_json
                               THEN 'PENDING' ELSE review_inbox.state END,
                    reviewed_at=CASE WHEN review_inbox.candidate_kind='BLACKBOARD_GRADE_PAGE'
                                         AND review_inbox.details_json!=excluded.details_json
                                    THEN NULL ELSE review_inbox.reviewed_at END
                """)) {
                statement.setString(1, id);
                statement.setString(2, persistedConnectorId);
                statement.setString(3, kind);
                statement.setString(4, persistedStableSourceId);
                statement.setString(5, title);
                statement.setString(6, safeDetails);
                // createdAt must be non-null because its text is written directly.
                statement.setString(7, createdAt.toString());
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Reports whether the id has a row in the Slack profile table, reading count(*) as a boolean.
     */
    private static boolean isSlackConnector(Connection connection, String connectorId)
        throws Exception {
        try (PreparedStatement query = connection.prepareStatement(
            "SELECT count(*) FROM slack_connector_profile WHERE id=?")) {
            query.setString(1, connectorId);
            return query.executeQuery().getInt(1) > 0;
        }
    }

    /**
     * Lists reviews awaiting a decision, oldest first. A row must be PENDING and must not be an
     * alias, meaning a normalization row pointing to a different canonical review. Its workflow
     * must be absent, ACTIVE, or SNOOZED with a wake time that has passed; PROCESSED rows are
     * hidden.
     */
    public List<ReviewItem> pendingReview() throws Exception {
        return database.read(connection -> {
            ArrayList<ReviewItem> items = new ArrayList<>();
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT r.id, r.connector_id, r.candidate_kind, r.stable_source_id, r.title, r.details_json, r.created_at
                FROM review_inbox r
                LEFT JOIN mail_review_workflow w ON w.review_id=r.id
                WHERE r.state='PENDING'
                  AND NOT EXISTS (
                      SELECT 1 FROM mail_review_normalization n
                      WHERE n.review_id=r.id AND n.canonical_review_id<>r.id
                  )
                  AND (w.review_id IS NULL OR w.state='ACTIVE'
                       OR (w.state='SNOOZED' AND w.snoozed_until<=?))
                ORDER BY r.created_at, r.id
                """)) {
                // snoozed_until is compared as text against the current Instant's text form, so
                // both sides use the same ISO layout written by snoozeReview.
                query.setString(1, Instant.now().toString());
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) {
                    items.add(new ReviewItem(
                        rows.getString(1),
                        rows.getString(2),
                        rows.getString(3),
                        rows.getString(4),
                        rows.getString(5),
                        rows.getString(6),
                        Instant.parse(rows.getString(7))
                    ));
                    }
                }
            }
            // The returned list is immutable and may be empty.
            return List.copyOf(items);
        });
    }

    /**
     * Deletes the cursor from both cursor tables, so the next sync for this connector starts with
     * no stored position. A null or blank id is rejected before any write.
     */
    public void clearConnectorCursor(String connectorId) {
        if (connectorId == null || connectorId.isBlank()) {
            throw new IllegalArgumentException("connector id is required");
        }
        database.write(connection -> {
            for (String table : List.of("connector_cursor", "slack_connector_cursor")) {
                try (PreparedStatement statement = connection.prepareStatement(
                    "DELETE FROM " + table + " WHERE connector_id=?")) {
                    statement.setString(1, connectorId);
                    statement.executeUpdate();
                }
            }
            return null;
        }).join();
    }

    /**
     * Claims a one-time maintenance step. The row key is "maintenance." plus the marker, so
     * "rebuild-index" becomes "maintenance.rebuild-index". The first call returns true. A later
     * call whose insert is ignored by a constraint, such as an existing row for that key, returns
     * false.
     */
    public boolean claimMaintenanceMarker(String marker) {
        // The marker must be 1 to 80 characters of lowercase letters, digits or hyphens, which
        // keeps the stored key predictable.
        if (marker == null || !marker.matches("[a-z0-9-]{1,80}")) {
            throw new IllegalArgumentException("maintenance marker is invalid");
        }
        return database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT OR IGNORE INTO app_metadata(key, value, updated_at)
                VALUES (?, 'true', CURRENT_TIMESTAMP)
                """)) {
                statement.setString(1, "maintenance." + marker);
                return statement.executeUpdate() == 1;
            }
        }).join();
    }

    /**
     * Returns up to `limit` mail candidates of any state, newest first, with id descending as the
     * tiebreak. Aliases of a canonical review are left out, so one message appears once.
     */
    public List<ReviewItem> recentMailReviews(int limit) throws Exception {
        if (limit < 1 || limit > 1_000) {
            throw new IllegalArgumentException("mail history limit is invalid");
        }
        return database.read(connection -> {
            ArrayList<ReviewItem> items = new ArrayList<>();
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT id, connector_id, candidate_kind, stable_source_id, title, details_json, created_at
                FROM review_inbox r WHERE candidate_kind='MAIL_CANDIDATE'
                  AND NOT EXISTS (
                      SELECT 1 FROM mail_review_normalization n
                      WHERE n.review_id=r.id AND n.canonical_review_id<>r.id
                  )
                ORDER BY created_at DESC, id DESC LIMIT ?
                """)) {
                query.setInt(1, limit);
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) {
                        items.add(new ReviewItem(
                            rows.getString(1), rows.getString(2), rows.getString(3),
                            rows.getString(4), rows.getString(5), rows.getString(6),
                            Instant.parse(rows.getString(7))
                        ));
                    }
                }
            }
            return List.copyOf(items);
        });
    }

    /**
     * Marks the singleton backfill row as RUNNING. MAX keeps a previously larger target version,
     * so the target never goes down. If row id=1 does not exist, nothing changes.
     */
    public void beginMailNormalizationBackfill(int targetVersion) {
        requireIdentityVersion(targetVersion);
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE mail_review_backfill_state
                SET target_version=MAX(target_version, ?), status='RUNNING', updated_at=? WHERE id=1
                """)) {
                statement.setInt(1, targetVersion);
                statement.setString(2, Instant.now().toString());
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Pages mail candidates that have no normalization row yet, or one below the target version,
     * in id order. A review normalized at the target version gets identity_version of at least
     * that target through the upsert's MAX, so it drops out of the next call.
     */
    public List<ReviewItem> mailReviewsNeedingNormalization(
        int targetVersion,
        int limit
    ) throws Exception {
        requireIdentityVersion(targetVersion);
        if (limit < 1 || limit > 1_000) {
            throw new IllegalArgumentException("mail normalization limit is invalid");
        }
        return database.read(connection -> {
            ArrayList<ReviewItem> items = new ArrayList<>();
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT r.id, r.connector_id, r.candidate_kind, r.stable_source_id,
                       r.title, r.details_json, r.created_at
                FROM review_inbox r
                LEFT JOIN mail_review_normalization n ON n.review_id=r.id
                WHERE r.candidate_kind='MAIL_CANDIDATE'
                  AND (n.review_id IS NULL OR n.identity_version<?)
                ORDER BY r.id LIMIT ?
                """)) {
                query.setInt(1, targetVersion);
                query.setInt(2, limit);
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) {
                        items.add(reviewItem(rows));
                    }
                }
            }
            return List.copyOf(items);
        });
    }

    /**
     * Derives and stores a mail review's identity: its canonical review, its thread key and its
     * reference list. Inputs are normalized first, then all database steps run in one write
     * callback. It returns the stored projection re-read from the table, not the input values.
     */
    public MailNormalizationResult normalizeMailReview(
        MailReviewMetadata input,
        int identityVersion
    ) {
        Objects.requireNonNull(input, "mail review metadata");
        requireIdentityVersion(identityVersion);
        // The account key is trimmed and lowercased, so " Me@Host " and "me@host" name the same
        // account.
        String accountKey = requireText(
            input.accountKey(),
            "mail account key"
        ).toLowerCase(Locale.ROOT);
        String providerMessageId = clean(input.providerMessageId());
        String providerThreadId = clean(input.providerThreadId());
        String rfcMessageId = normalizeMessageId(input.rfcMessageId());
        String fromAddress = normalizeMailbox(input.fromAddress());
        String fromName = normalizeDisplayName(input.fromName());
        String rawContentSha256 = normalizeSha256(input.rawContentSha256());
        List<String> inReplyTo = normalizeMessageIds(input.inReplyTo());
        List<String> references = normalizeMessageIds(input.references());
        // At least one identity value is required. A thread id or a sender alone cannot be used to
        // detect duplicates or to seed a thread key.
        if (providerMessageId == null && rfcMessageId == null
            && rawContentSha256 == null) {
            throw new IllegalArgumentException(
                "mail identity needs a provider id, RFC Message-ID, or raw content hash"
            );
        }
        return database.write(connection -> {
            // Throws if the review id is blank, missing, or belongs to a candidate that is not
            // MAIL_CANDIDATE.
            requireMailReview(connection, input.reviewId());
            ExistingIdentity current = identity(connection, input.reviewId());
            // When a newer identity version is already stored, the stored result is returned
            // unchanged. An equal version is reprocessed, so rerunning a backfill at the same
            // version is allowed.
            if (current != null && current.identityVersion() > identityVersion) {
                return result(connection, input.reviewId());
            }
            // A stored identity cannot move to another account, because thread keys and duplicates
            // are scoped by account key.
            if (current != null && !current.accountKey().equals(accountKey)) {
                throw new IllegalArgumentException(
                    "mail review account cannot change during normalization"
                );
            }
            // Looks for another review in the same account that shares a provider id, RFC id or
            // content hash and has no conflicting ids.
            ExistingIdentity duplicate = findCompatibleDuplicate(
                connection,
                input.reviewId(),
                accountKey,
                providerMessageId,
                rfcMessageId,
                rawContentSha256
            );
            // A self conflict means the stored provider or RFC id for this review differs from the
            // incoming one.
            boolean selfConflict = current != null
                && identityConflict(current, providerMessageId, rfcMessageId);
            // The collision check runs only when no compatible duplicate was found. It flags
            // matches whose ids disagree, for example the same content hash under a different RFC
            // id.
            boolean collisionConflict = duplicate == null
                && hasConflictingDuplicate(
                    connection,
                    input.reviewId(),
                    accountKey,
                    providerMessageId,
                    rfcMessageId,
                    rawContentSha256
                );
            boolean conflict = selfConflict || collisionConflict;
            // With a self conflict the existing canonical link is kept. Otherwise the review joins
            // the duplicate's canonical review, or becomes its own canonical review. For example,
            // if B shares an RFC id with canonical A, then B's canonical is A.
            String canonicalReviewId = selfConflict
                ? current.canonicalReviewId()
                : duplicate == null ? input.reviewId() : duplicate.canonicalReviewId();
            String threadKey = resolveThreadKey(
                connection,
                accountKey,
                providerThreadId,
                rfcMessageId,
                inReplyTo,
                references,
                providerMessageId,
                rawContentSha256
            );
            if (current != null && providerThreadId == null
                && inReplyTo.isEmpty() && references.isEmpty()) {
                // Without any thread hints, keep the thread already assigned to this review.
                threadKey = current.threadKey();
            }
            // Writes this review's identity row; see upsertIdentity for which columns may change
            // on a repeat.
            upsertIdentity(
                connection,
                input.reviewId(),
                accountKey,
                providerMessageId,
                providerThreadId,
                rfcMessageId,
                fromAddress,
                fromName,
                rawContentSha256,
                threadKey,
                canonicalReviewId,
                identityVersion,
                conflict
            );
            // References are rewritten after the identity upsert, so adoptThreadForDirectReplies
            // below reads the current reference set.
            replaceReferences(connection, input.reviewId(), inReplyTo, references);
            // For an alias, the canonical row absorbs ids it lacks and inherits the alias's
            // decision, workflow and thread links. These are the rows that pendingReview and
            // mailThread read instead of the alias.
            if (!canonicalReviewId.equals(input.reviewId())) {
                enrichCanonicalIdentity(
                    connection,
                    canonicalReviewId,
                    providerMessageId,
                    providerThreadId,
                    rfcMessageId,
                    fromAddress,
                    fromName,
                    rawContentSha256,
                    threadKey,
                    identityVersion
                );
                preserveReviewDecisionAndLinks(
                    connection,
                    canonicalReviewId,
                    input.reviewId()
                );
            }
            // Pulls replies that were normalized earlier and reference this message into its
            // thread. This lets out-of-order arrival converge on one thread key.
            if (rfcMessageId != null) {
                adoptThreadForDirectReplies(
                    connection,
                    accountKey,
                    rfcMessageId,
                    threadKey
                );
            }
            // normalized_count is recounted from the whole table rather than incremented, so
            // reprocessing a review does not inflate it.
            try (PreparedStatement progress = connection.prepareStatement("""
                UPDATE mail_review_backfill_state
                SET last_review_id=?, normalized_count=(SELECT count(*) FROM mail_review_normalization),
                    status='RUNNING', updated_at=? WHERE id=1
                """)) {
                progress.setString(1, input.reviewId());
                progress.setString(2, Instant.now().toString());
                progress.executeUpdate();
            }
            return result(connection, input.reviewId());
        }).join();
    }

    /**
     * Counts mail candidates still below the target version and sets the status to COMPLETE when
     * none remain, or PENDING otherwise. It returns true only in the COMPLETE case, and raises the
     * stored target the same way beginMailNormalizationBackfill does.
     */
    public boolean completeMailNormalizationBackfill(int targetVersion) {
        requireIdentityVersion(targetVersion);
        return database.write(connection -> {
            int remaining;
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT count(*) FROM review_inbox r
                LEFT JOIN mail_review_normalization n ON n.review_id=r.id
                WHERE r.candidate_kind='MAIL_CANDIDATE'
                  AND (n.review_id IS NULL OR n.identity_version<?)
                """)) {
                query.setInt(1, targetVersion);
                try (ResultSet row = query.executeQuery()) {
                    remaining = row.getInt(1);
                }
            }
            try (PreparedStatement update = connection.prepareStatement("""
                UPDATE mail_review_backfill_state
                SET target_version=MAX(target_version, ?), status=?,
                    normalized_count=(SELECT count(*) FROM mail_review_normalization), updated_at=? WHERE id=1
                """)) {
                update.setInt(1, targetVersion);
                update.setString(2, remaining == 0 ? "COMPLETE" : "PENDING");
                update.setString(3, Instant.now().toString());
                update.executeUpdate();
            }
            return remaining == 0;
        }).join();
    }

    /**
     * Reads the singleton backfill row. A missing row is an error, not an empty result.
     */
    public MailBackfillState mailNormalizationBackfillState() throws Exception {
        return database.read(connection -> {
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT target_version, last_review_id, normalized_count, status, updated_at
                FROM mail_review_backfill_state WHERE id=1
                """);
                 ResultSet row = query.executeQuery()) {
                if (!row.next()) {
                    throw new IllegalStateException("mail normalization state is missing");
                }
                // Migration 18 seeds updated_at with CURRENT_TIMESTAMP, "yyyy-MM-dd HH:mm:ss" in
                // UTC; later writes store Instant text.
                String updatedAt = row.getString(5);
                return new MailBackfillState(
                    row.getInt(1),
                    row.getString(2),
                    row.getInt(3),
                    row.getString(4),
                    Instant.parse(updatedAt.contains("T") ? updatedAt : updatedAt.replace(' ', 'T') + "Z")
                );
            }
        });
    }

    /**
     * Returns the stored identity projection. A blank id, or a review that was never normalized,
     * gives an empty Optional. The existence check and the read happen on one connection.
     */
    public Optional<MailNormalizationResult> mailNormalization(
        String reviewId
    ) throws Exception {
        if (reviewId == null || reviewId.isBlank()) {
            return Optional.empty();
        }
        return database.read(connection -> identity(connection, reviewId) == null
            ? Optional.empty() : Optional.of(result(connection, reviewId)));
    }

    public List<MailThreadReview> mailThread(
        String accountKey,
        String threadKey,
        int limit
    ) throws Exception {
        // Normalizes the account exactly as normalizeMailReview does, so callers can pass the raw
        // account text.
        String normalizedAccount = requireText(
            accountKey,
            "mail account key"
        ).toLowerCase(Locale.ROOT);
        // Thread keys are lowercase hex SHA-256 digests, 64 characters, which is the same shape as
        // correlation keys, so the correlation-key check is reused here.
        requireCorrelationKey(threadKey);
        if (limit < 1 || limit > 1_000) {
            throw new IllegalArgumentException("mail thread limit is invalid");
        }
        return database.read(connection -> {
            ArrayList<MailThreadReview> items = new ArrayList<>();
            // Only canonical rows are listed (canonical_review_id equals review_id), so duplicates
            // of one message appear once. Results come oldest first with the sender fields from
            // normalization.
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT r.id, r.connector_id, r.candidate_kind, r.stable_source_id, r.title,
                       r.details_json, r.created_at, n.normalized_from_address, n.normalized_from_name
                FROM mail_review_normalization n
                JOIN review_inbox r ON r.id=n.review_id
                WHERE n.account_key=? AND n.thread_key=? AND n.canonical_review_id=n.review_id
                ORDER BY r.created_at, r.id LIMIT ?
                """)) {
                query.setString(1, normalizedAccount);
                query.setString(2, threadKey);
                query.setInt(3, limit);
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) {
                        items.add(new MailThreadReview(
                            new ReviewItem(
                                rows.getString(1),
                                rows.getString(2),
                                rows.getString(3),
                                rows.getString(4),
                                rows.getString(5),
                                rows.getString(6),
                                Instant.parse(rows.getString(7))
                            ),
                            rows.getString(8),
                            rows.getString(9)
                        ));
                    }
                }
            }
            return List.copyOf(items);
        });
    }

    /** Returns all reviews normalized onto the given canonical review, most detailed first. */
    public List<ReviewItem> mailReviewEvidence(
        String canonicalReviewId
    ) throws Exception {
        if (canonicalReviewId == null || canonicalReviewId.isBlank()) {
            return List.of();
        }
        // The canonical review is included, because its own row names itself as canonical. Rows
        // are ordered by the length of details_json, then newest first, then id.
        return database.read(connection -> {
            ArrayList<ReviewItem> items = new ArrayList<>();
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT r.id, r.connector_id, r.candidate_kind, r.stable_source_id,
                       r.title, r.details_json, r.created_at
                FROM mail_review_normalization n
                JOIN review_inbox r ON r.id=n.review_id
                WHERE n.canonical_review_id=?
                ORDER BY length(r.details_json) DESC, r.created_at DESC, r.id
                """)) {
                query.setString(1, canonicalReviewId);
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) {
                        items.add(reviewItem(rows));
                    }
                }
            }
            return List.copyOf(items);
        });
    }

    /**
     * Upserts the thread for a correlation key. The linked assignment is set to NULL only when the
     * row is first inserted; later calls replace the latest review, title, due date and time but
     * keep any existing assignment link.
     */
    public void recordAcademicMessageThread(
        String correlationKey,
        String reviewId,
        String title,
        Instant dueAt,
        Instant observedAt
    ) {
        requireCorrelationKey(correlationKey);
        // A null dueAt is allowed and stored as NULL, while a null title or observedAt is
        // rejected.
        if (reviewId == null || reviewId.isBlank()
            || title == null || observedAt == null) {
            throw new IllegalArgumentException(
                "academic message thread input is required"
            );
        }
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO academic_message_thread(correlation_key, latest_review_id, linked_assignment_id,
                                                    last_title, last_due_at, updated_at)
                VALUES (?, ?, NULL, ?, ?, ?)
                ON CONFLICT(correlation_key) DO UPDATE SET latest_review_id=excluded.latest_review_id,
                    last_title=excluded.last_title, last_due_at=excluded.last_due_at,
                    updated_at=excluded.updated_at
                """)) {
                statement.setString(1, correlationKey);
                statement.setString(2, reviewId);
                statement.setString(3, title);
                statement.setString(4, dueAt == null ? null : dueAt.toString());
                statement.setString(5, observedAt.toString());
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Returns the thread for a well-formed correlation key. last_due_at may be NULL and maps to a
     * null Instant.
     */
    public Optional<AcademicMessageThread> academicMessageThread(
        String correlationKey
    ) throws Exception {
        requireCorrelationKey(correlationKey);
        return database.read(connection -> {
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT correlation_key, latest_review_id, linked_assignment_id, last_title, last_due_at, updated_at
                FROM academic_message_thread WHERE correlation_key=?
                """)) {
                query.setString(1, correlationKey);
                try (ResultSet row = query.executeQuery()) {
                    return row.next() ? Optional.of(new AcademicMessageThread(
                        row.getString(1),
                        row.getString(2),
                        row.getString(3),
                        row.getString(4),
                        instant(row.getString(5)),
                        Instant.parse(row.getString(6))
                    )) : Optional.empty();
                }
            }
        });
    }

    /**
     * Finds the assignment linked to the thread whose latest review is this one. The inner join
     * and state filter return nothing for an unlinked thread or an assignment that is dismissed or
     * completed.
     */
    public Optional<LinkedMessageAssignment> linkedMessageAssignment(
        String reviewId
    ) throws Exception {
        if (reviewId == null || reviewId.isBlank()) {
            return Optional.empty();
        }
        return database.read(connection -> {
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT t.linked_assignment_id, a.course_id, a.title, a.due_at, a.graded
                FROM academic_message_thread t
                JOIN assignment a ON a.id=t.linked_assignment_id
                WHERE t.latest_review_id=? AND a.state NOT IN ('DISMISSED','COMPLETED')
                """)) {
                query.setString(1, reviewId);
                try (ResultSet row = query.executeQuery()) {
                    return row.next() ? Optional.of(new LinkedMessageAssignment(
                        row.getString(1),
                        row.getString(2),
                        row.getString(3),
                        Instant.parse(row.getString(4)),
                        row.getInt(5) == 1
                    )) : Optional.empty();
                }
            }
        });
    }

    /**
     * Finds the review that a task's study block was created from. It reads the assignment id out
     * of the block's feedback text, then picks the newest matching review.
     */
    public Optional<ReviewItem> reviewSourceForTask(
        String taskId
    ) throws Exception {
        if (taskId == null || taskId.isBlank()) {
            return Optional.empty();
        }
        return database.read(connection -> {
            String assignmentId;
            // Feedback has the form "assignment:<id>;phase:...". substr starts at position 12,
            // just past the 11-character "assignment:", and instr locates ";phase:". For
            // "assignment:a42;phase:draft", the tail is "a42;phase:draft", instr gives 4, and 3
            // characters yield "a42".
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT substr(feedback, 12, instr(substr(feedback, 12), ';phase:') - 1)
                FROM study_block
                WHERE task_id=? AND feedback LIKE 'assignment:%;phase:%'
                ORDER BY id LIMIT 1
                """)) {
                query.setString(1, taskId);
                try (ResultSet row = query.executeQuery()) {
                    if (!row.next()) {
                        return Optional.empty();
                    }
                    assignmentId = row.getString(1);
                }
            }
            // The first branch takes the latest review of the most recently updated thread linked
            // to the assignment. The second branch matches reviews by the assignment's stable
            // source id, but is used only when no linked thread points to an existing review. The
            // outer ORDER BY keeps the newest row.
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT r.id, r.connector_id, r.candidate_kind, r.stable_source_id,
                       r.title, r.details_json, r.created_at
                FROM review_inbox r
                WHERE r.id=(
                    SELECT latest_review_id FROM academic_message_thread
                    WHERE linked_assignment_id=? AND latest_review_id IS NOT NULL
                    ORDER BY updated_at DESC, correlation_key LIMIT 1
                )
                UNION ALL
                SELECT r.id, r.connector_id, r.candidate_kind, r.stable_source_id,
                       r.title, r.details_json, r.created_at
                FROM assignment a
                JOIN review_inbox r ON r.stable_source_id=a.stable_source_id
                WHERE a.id=? AND NOT EXISTS (
                    SELECT 1 FROM academic_message_thread t
                    JOIN review_inbox latest ON latest.id=t.latest_review_id
                    WHERE t.linked_assignment_id=?
                )
                ORDER BY created_at DESC, id DESC LIMIT 1
                """)) {
                // The assignment id is bound three times, once for each placeholder in the union.
                query.setString(1, assignmentId);
                query.setString(2, assignmentId);
                query.setString(3, assignmentId);
                try (ResultSet row = query.executeQuery()) {
                    return row.next() ? Optional.of(reviewItem(row)) : Optional.empty();
                }
            }
        });
    }

    /**
     * Maps columns 1 to 7 in the fixed order id, connector, kind, source, title, details,
     * created_at. Every query passed here must select in that order.
     */
    private static ReviewItem reviewItem(
        ResultSet row
    ) throws Exception {
        return new ReviewItem(
            row.getString(1), row.getString(2), row.getString(3),
            row.getString(4), row.getString(5), row.getString(6),
            Instant.parse(row.getString(7))
        );
    }

    /**
     * Clears the error code in both profile tables, so the caller does not need the connector
     * kind.
     */
    public void clearConnectorFailure(String connectorId) {
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE connector_profile SET safe_error_code=NULL, updated_at=CURRENT_TIMESTAMP WHERE id=?")) {
                statement.setString(1, connectorId);
                statement.executeUpdate();
            }
            try (PreparedStatement slack = connection.prepareStatement(
                "UPDATE slack_connector_profile SET safe_error_code=NULL, updated_at=CURRENT_TIMESTAMP WHERE id=?")) {
                slack.setString(1, connectorId);
                slack.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Snoozes a review until a strictly future instant. On the first snooze the previous state is
     * recorded as ACTIVE; on later calls it is the state the row held before this update.
     */
    public void snoozeReview(String id, Instant until) {
        if (until == null || !until.isAfter(Instant.now())) {
            throw new IllegalArgumentException("提醒时间必须在未来");
        }
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO mail_review_workflow(review_id, state, snoozed_until, processed_at,
                                                 undo_until, previous_state, updated_at)
                VALUES (?, 'SNOOZED', ?, NULL, NULL, 'ACTIVE', ?)
                ON CONFLICT(review_id) DO UPDATE SET state='SNOOZED', snoozed_until=excluded.snoozed_until,
                    processed_at=NULL, undo_until=NULL, previous_state=mail_review_workflow.state,
                    updated_at=excluded.updated_at
                """)) {
                statement.setString(1, id);
                statement.setString(2, until.toString());
                statement.setString(3, Instant.now().toString());
                // An upsert that affects no row is treated as a failed save and thrown, rather
                // than ignored.
                if (statement.executeUpdate() != 1) {
                    throw new IllegalStateException("邮件状态未保存");
                }
            }
            return null;
        }).join();
    }

    /**
     * Marks a review processed and opens an undo window that defaults to ten minutes. With time T
     * and a null window, undo_until is T plus 10 minutes.
     */
    public void processReview(String id, Instant now, Duration undoWindow) {
        Instant undoUntil = now.plus(undoWindow == null ? Duration.ofMinutes(10) : undoWindow);
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO mail_review_workflow(review_id, state, snoozed_until, processed_at,
                                                 undo_until, previous_state, updated_at)
                VALUES (?, 'PROCESSED', NULL, ?, ?, 'ACTIVE', ?)
                ON CONFLICT(review_id) DO UPDATE SET state='PROCESSED', snoozed_until=NULL,
                    processed_at=excluded.processed_at, undo_until=excluded.undo_until,
                    previous_state=mail_review_workflow.state, updated_at=excluded.updated_at
                """)) {
                statement.setString(1, id);
                statement.setString(2, now.toString());
                statement.setString(3, undoUntil.toString());
                statement.setString(4, now.toString());
                if (statement.executeUpdate() != 1) {
                    throw new IllegalStateException("邮件状态未保存");
                }
            }
            return null;
        }).join();
    }

    /**
     * Returns a review to ACTIVE. A snoozed review can be undone at any time. A processed review
     * can be undone only while undo_until is at or after `now`, compared as text. It returns false
     * when no row matched, for example an expired window or a review that is already active.
     */
    public boolean undoReviewAction(String id, Instant now) {
        return database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE mail_review_workflow
                SET state='ACTIVE', snoozed_until=NULL, processed_at=NULL, undo_until=NULL,
                    previous_state=NULL, updated_at=?
                WHERE review_id=? AND state IN ('PROCESSED','SNOOZED')
                  AND (state='SNOOZED' OR undo_until>=?)
                """)) {
                statement.setString(1, now.toString());
                statement.setString(2, id);
                statement.setString(3, now.toString());
                return statement.executeUpdate() == 1;
            }
        }).join();
    }

    /**
     * Reads a review's workflow row, or returns empty if the review has none. Checked failures are
     * rethrown as IllegalStateException, so callers need no throws clause.
     */
    public Optional<MailReviewWorkflow> reviewWorkflow(String id) {
        try {
            return database.read(connection -> {
                try (PreparedStatement query = connection.prepareStatement("""
                    SELECT state, snoozed_until, processed_at, undo_until, previous_state, updated_at
                    FROM mail_review_workflow WHERE review_id=?
                    """)) {
                    query.setString(1, id);
                    try (ResultSet row = query.executeQuery()) {
                        if (!row.next()) {
                            return Optional.empty();
                        }
                        return Optional.of(new MailReviewWorkflow(
                            id, row.getString(1), instant(row.getString(2)),
                            instant(row.getString(3)), instant(row.getString(4)),
                            row.getString(5), Instant.parse(row.getString(6))
                        ));
                    }
                }
            });
        } catch (Exception failure) {
            throw new IllegalStateException("邮件处理状态不可用", failure);
        }
    }

    /**
     * Parses stored Instant text while letting NULL columns pass through as null.
     */
    private static Instant instant(String value) {
        return value == null ? null : Instant.parse(value);
    }

    /**
     * Decides a pending review. The state filter makes a second call on an already decided review
     * change nothing, with no error.
     */
    public void review(String id, boolean accepted) {
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE review_inbox SET state=?, reviewed_at=? WHERE id=? AND state='PENDING'
                """)) {
                statement.setString(1, accepted ? "ACCEPTED" : "DISMISSED");
                statement.setString(2, Instant.now().toString());
                statement.setString(3, id);
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Dismisses many reviews in one batch with a shared timestamp. A null or empty list returns
     * before any write; ids that are not pending are skipped by the WHERE clause.
     */
    public void dismissPendingReviews(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE review_inbox SET state='DISMISSED', reviewed_at=? WHERE id=? AND state='PENDING'
                """)) {
                String now = Instant.now().toString();
                for (String id : ids) {
                    statement.setString(1, now);
                    statement.setString(2, id);
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            return null;
        }).join();
    }

    /**
     * Accepts a review without linking an academic message thread.
     */
    public void acceptReviewAsAssignment(String reviewId, Assignment assignment) {
        acceptReviewAsAssignment(reviewId, assignment, null);
    }

    /**
     * Accepts a review by creating or updating its assignment. The review must still be PENDING,
     * and its source id with any "::mail::" prefix removed must match the assignment's. Then the
     * assignment is upserted, the review is marked ACCEPTED, and the thread is linked if a key was
     * given; each step throws if the expected row is missing.
     */
    public void acceptReviewAsAssignment(
        String reviewId,
        Assignment assignment,
        String correlationKey
    ) {
        if (correlationKey != null) {
            requireCorrelationKey(correlationKey);
        }
        database.write(connection -> {
            try (PreparedStatement query = connection.prepareStatement(
                "SELECT stable_source_id, state FROM review_inbox WHERE id=?")) {
                query.setString(1, reviewId);
                try (ResultSet row = query.executeQuery()) {
                    if (!row.next() || !"PENDING".equals(row.getString(2))) {
                        throw new IllegalStateException("review candidate is no longer pending");
                    }
                    String persistedSourceId = row.getString(1);
                    // Strips everything up to the first "::mail::", so "gmail-1::mail::abc" is
                    // compared as "abc", the form the assignment carries.
                    String sourceId = persistedSourceId != null
                        && persistedSourceId.contains("::mail::")
                        ? persistedSourceId.substring(
                            persistedSourceId.indexOf("::mail::") + "::mail::".length())
                        : persistedSourceId;
                    if (!assignment.stableSourceId().equals(sourceId)) {
                        throw new IllegalArgumentException(
                            "assignment source does not match review candidate"
                        );
                    }
                }
            }
            // The upsert key (course_id, stable_source_id) means accepting a second review for the
            // same course and source updates the existing assignment rather than adding one.
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO assignment(id, course_id, stable_source_id, title, instructions, rubric,
                                       due_at, submission_requirements, state, graded)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(course_id, stable_source_id) DO UPDATE SET title=excluded.title,
                    instructions=excluded.instructions, rubric=excluded.rubric, due_at=excluded.due_at,
                    submission_requirements=excluded.submission_requirements, state=excluded.state,
                    graded=excluded.graded
                """)) {
                statement.setString(1, assignment.id());
                statement.setString(2, assignment.courseId());
                statement.setString(3, assignment.stableSourceId());
                statement.setString(4, assignment.title());
                statement.setString(5, assignment.instructions());
                statement.setString(6, assignment.rubric());
                statement.setString(7, assignment.dueAt().toString());
                statement.setString(8, assignment.submissionRequirements());
                statement.setString(9, assignment.state());
                statement.setInt(10, assignment.graded() ? 1 : 0);
                statement.executeUpdate();
            }
            try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE review_inbox SET state='ACCEPTED', reviewed_at=? WHERE id=? AND state='PENDING'")) {
                statement.setString(1, Instant.now().toString());
                statement.setString(2, reviewId);
                // The update must hit exactly one row; otherwise another write decided the review
                // after the check above.
                if (statement.executeUpdate() != 1) {
                    throw new IllegalStateException("review candidate changed during acceptance");
                }
            }
            if (correlationKey != null) {
                try (PreparedStatement statement = connection.prepareStatement("""
                    UPDATE academic_message_thread SET linked_assignment_id=?, updated_at=?
                    WHERE correlation_key=?
                    """)) {
                    statement.setString(1, assignment.id());
                    statement.setString(2, Instant.now().toString());
                    statement.setString(3, correlationKey);
                    // A correlation key with no thread row is an error, so the assignment link
                    // cannot silently fail.
                    if (statement.executeUpdate() != 1) {
                        throw new IllegalStateException(
                            "academic message thread is missing"
                        );
                    }
                }
            }
            return null;
        }).join();
    }

    /**
     * Edits the title and due date of the assignment linked to a message's thread, then marks that
     * message's review ACCEPTED. It fails if the thread has no link, if the assignment is
     * dismissed or completed, or if the review is no longer pending.
     */
    public void updateLinkedMessageAssignment(
        String reviewId,
        String title,
        Instant dueAt
    ) {
        if (reviewId == null || reviewId.isBlank()
            || title == null || title.isBlank() || dueAt == null) {
            throw new IllegalArgumentException(
                "linked assignment update is incomplete"
            );
        }
        database.write(connection -> {
            String assignmentId;
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT linked_assignment_id FROM academic_message_thread
                WHERE latest_review_id=?
                """)) {
                query.setString(1, reviewId);
                try (ResultSet row = query.executeQuery()) {
                    if (!row.next() || row.getString(1) == null) {
                        throw new IllegalStateException(
                            "this message is not linked to an active assignment"
                        );
                    }
                    assignmentId = row.getString(1);
                }
            }
            try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE assignment SET title=?, due_at=?
                WHERE id=? AND state NOT IN ('DISMISSED','COMPLETED')
                """)) {
                // The title is stored stripped of surrounding whitespace; the blank check above
                // ran on the unstripped value.
                statement.setString(1, title.strip());
                statement.setString(2, dueAt.toString());
                statement.setString(3, assignmentId);
                if (statement.executeUpdate() != 1) {
                    throw new IllegalStateException(
                        "linked assignment is no longer active"
                    );
                }
            }
            try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE review_inbox SET state='ACCEPTED', reviewed_at=? "
                    + "WHERE id=? AND state='PENDING'")) {
                statement.setString(1, Instant.now().toString());
                statement.setString(2, reviewId);
                if (statement.executeUpdate() != 1) {
                    throw new IllegalStateException(
                        "message review changed during update"
                    );
                }
            }
            return null;
        }).join();
    }

    /**
     * Correlation keys must be exactly 64 lowercase hex characters.
     */
    private static void requireCorrelationKey(String correlationKey) {
        if (correlationKey == null
            || !correlationKey.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException(
                "academic message correlation key is invalid"
            );
        }
    }

    /**
     * Creates or updates an automatically derived assignment for a review
     * candidate. Dismissed candidates are left untouched.
     */
    public boolean upsertAutoAssignmentFromReview(
        String candidateKind,
        String stableSourceId,
        Assignment assignment
    ) {
        // The assignment must carry the same stable source id as the candidate, because the
        // lookups below match on that id.
        if (candidateKind == null || stableSourceId == null
            || assignment == null
            || !stableSourceId.equals(assignment.stableSourceId())) {
            throw new IllegalArgumentException(
                "auto assignment source is invalid"
            );
        }
        return database.write(connection -> {
            String reviewId;
            String reviewState;
            // Exactly one candidate is expected per (kind, source), because addReviewCandidate
            // upserts on that pair. A missing candidate throws.
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT id, state FROM review_inbox
                WHERE candidate_kind=? AND stable_source_id=?
                """)) {
                query.setString(1, candidateKind);
                query.setString(2, stableSourceId);
                try (ResultSet row = query.executeQuery()) {
                    if (!row.next()) {
                        throw new IllegalStateException(
                            "auto assignment review source is missing"
                        );
                    }
                    reviewId = row.getString(1);
                    reviewState = row.getString(2);
                }
            }
            // A dismissed candidate is never turned into an assignment; this returns false.
            if ("DISMISSED".equals(reviewState)) {
                return false;
            }
            String existingAutoId = null;
            // Auto-created assignments are recognized by instructions starting with "[AUTO_", the
            // first 6 characters. The lowest matching id is reused.
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT id FROM assignment WHERE stable_source_id=?
                  AND substr(instructions, 1, 6)='[AUTO_'
                ORDER BY id LIMIT 1
                """)) {
                query.setString(1, stableSourceId);
                try (ResultSet row = query.executeQuery()) {
                    if (row.next()) {
                        existingAutoId = row.getString(1);
                    }
                }
            }
            int changed;
            // An existing auto assignment has its course, title, instructions, due date and graded
            // flag refreshed, while rubric, submission requirements and state keep their stored
            // values.
            if (existingAutoId != null) {
                try (PreparedStatement statement = connection.prepareStatement("""
                    UPDATE assignment SET course_id=?, title=?, instructions=?,
                                       due_at=?, graded=? WHERE id=?
                    """)) {
                    statement.setString(1, assignment.courseId());
                    statement.setString(2, assignment.title());
                    statement.setString(3, assignment.instructions());
                    statement.setString(4, assignment.dueAt().toString());
                    statement.setInt(5, assignment.graded() ? 1 : 0);
                    statement.setString(6, existingAutoId);
                    changed = statement.executeUpdate();
                }
            } else if ("PENDING".equals(reviewState)) {
                try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO assignment(id, course_id, stable_source_id, title,
                                           instructions, rubric, due_at,
                                           submission_requirements, state, graded)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """)) {
                    bindAssignment(statement, assignment);
                    changed = statement.executeUpdate();
                }
            } else {
                changed = 0;
            }
            if (changed == 0) {
                return false;
            }
            // Inserting or updating for a pending candidate also accepts it; the exact-one-row
            // check catches a concurrent decision.
            if ("PENDING".equals(reviewState)) {
                try (PreparedStatement statement = connection.prepareStatement("""
                    UPDATE review_inbox SET state='ACCEPTED', reviewed_at=?
                    WHERE id=? AND state='PENDING'
                    """)) {
                    statement.setString(1, Instant.now().toString());
                    statement.setString(2, reviewId);
                    if (statement.executeUpdate() != 1) {
                        throw new IllegalStateException(
                            "auto assignment review changed"
                        );
                    }
                }
            }
            return true;
        }).join();
    }

    /**
     * Binds the ten assignment columns in the order of the INSERT column list: id, course, source,
     * title, instructions, rubric, due_at, requirements, state, graded.
     */
    private static void bindAssignment(
        PreparedStatement statement,
        Assignment assignment
    ) throws Exception {
        statement.setString(1, assignment.id());
        statement.setString(2, assignment.courseId());
        statement.setString(3, assignment.stableSourceId());
        statement.setString(4, assignment.title());
        statement.setString(5, assignment.instructions());
        statement.setString(6, assignment.rubric());
        statement.setString(7, assignment.dueAt().toString());
        statement.setString(8, assignment.submissionRequirements());
        statement.setString(9, assignment.state());
        statement.setInt(10, assignment.graded() ? 1 : 0);
    }

    /**
     * Lists assignments that are neither dismissed nor completed, by due date and then id; due_at
     * is compared as stored Instant text.
     */
    public List<Assignment> assignments() throws Exception {
        return database.read(connection -> {
            ArrayList<Assignment> assignments = new ArrayList<>();
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT id, course_id, stable_source_id, title, instructions, rubric, due_at,
                       submission_requirements, state, graded FROM assignment
                WHERE state NOT IN ('DISMISSED', 'COMPLETED') ORDER BY due_at, id
                """);
                 ResultSet rows = query.executeQuery()) {
                while (rows.next()) {
                    assignments.add(new Assignment(
                        rows.getString(1),
                        rows.getString(2),
                        rows.getString(3),
                        rows.getString(4),
                        rows.getString(5),
                        rows.getString(6),
                        Instant.parse(rows.getString(7)),
                        rows.getString(8),
                        rows.getString(9),
                        rows.getInt(10) == 1
                    ));
                }
            }
            return List.copyOf(assignments);
        });
    }

    /**
     * Upserts on (course_id, stable_source_id). On conflict the existing row keeps its own id, and
     * the id in the argument is not written.
     */
    public void saveAssignment(Assignment assignment) {
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO assignment(id, course_id, stable_source_id, title, instructions, rubric,
                                       due_at, submission_requirements, state, graded)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(course_id, stable_source_id) DO UPDATE SET title=excluded.title,
                    instructions=excluded.instructions, rubric=excluded.rubric, due_at=excluded.due_at,
                    submission_requirements=excluded.submission_requirements, state=excluded.state,
                    graded=excluded.graded
                """)) {
                statement.setString(1, assignment.id());
                statement.setString(2, assignment.courseId());
                statement.setString(3, assignment.stableSourceId());
                statement.setString(4, assignment.title());
                statement.setString(5, assignment.instructions());
                statement.setString(6, assignment.rubric());
                statement.setString(7, assignment.dueAt().toString());
                statement.setString(8, assignment.submissionRequirements());
                statement.setString(9, assignment.state());
                statement.setInt(10, assignment.graded() ? 1 : 0);
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Plain insert with no conflict clause, so any constraint violation surfaces as an exception
     * from the joined write.
     */
    public void saveArtifact(AssignmentArtifact artifact) {
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO assignment_artifact(id, assignment_id, asset_id, role, version,
                                                parent_artifact_id, created_at, immutable_snapshot)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                """)) {
                statement.setString(1, artifact.id());
                statement.setString(2, artifact.assignmentId());
                statement.setString(3, artifact.assetId());
                statement.setString(4, artifact.role());
                statement.setInt(5, artifact.version());
                statement.setString(6, artifact.parentArtifactId());
                statement.setString(7, artifact.createdAt().toString());
                statement.setInt(8, artifact.immutableSnapshot() ? 1 : 0);
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    public void saveFeedback(FeedbackAnnotation feedback) {
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO feedback_annotation(id, artifact_id, locator_kind, locator_value,
                                                category, comment, created_at, resolved)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                """)) {
                statement.setString(1, feedback.id());
                statement.setString(2, feedback.artifactId());
                // The locator kind is the runtime simple class name of the locator object, and the
                // value is its canonical text. Renaming a locator class changes what new rows
                // store.
                statement.setString(3, feedback.locator().getClass().getSimpleName());
                statement.setString(4, feedback.locator().canonical());
                statement.setString(5, feedback.category());
                statement.setString(6, feedback.comment());
                statement.setString(7, feedback.createdAt().toString());
                statement.setInt(8, feedback.resolved() ? 1 : 0);
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Saves the cloud policy and the recording authorization for a course as two upserts in one
     * write callback.
     */
    public void savePolicy(CourseProcessingPolicy policy) {
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO course_processing_policy(course_id, cloud_policy, trusted_task_rules, updated_at)
                VALUES (?, ?, ?, ?)
                ON CONFLICT(course_id) DO UPDATE SET cloud_policy=excluded.cloud_policy,
                    trusted_task_rules=excluded.trusted_task_rules, updated_at=excluded.updated_at
                """)) {
                statement.setString(1, policy.courseId());
                statement.setString(2, policy.cloudPolicy().name());
                statement.setInt(3, policy.trustedTaskRules() ? 1 : 0);
                statement.setString(4, Instant.now().toString());
                statement.executeUpdate();
            }
            // When authorization is withdrawn, revoked_at is set to now. When it is granted, the
            // CASE has no ELSE, so revoked_at becomes NULL. attested_at is NULL when not
            // authorized.
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO recording_authorization(course_id, authorized, basis, attested_at)
                VALUES (?, ?, ?, ?)
                ON CONFLICT(course_id) DO UPDATE SET authorized=excluded.authorized, basis=excluded.basis,
                    attested_at=excluded.attested_at, revoked_at=CASE WHEN excluded.authorized=0 THEN CURRENT_TIMESTAMP END
                """)) {
                statement.setString(1, policy.courseId());
                statement.setInt(2, policy.recordingAuthorized() ? 1 : 0);
                statement.setString(3, policy.recordingAuthorizationBasis());
                statement.setString(4, policy.recordingAuthorized() ? Instant.now().toString() : null);
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Without a policy row this returns CourseProcessingPolicy.defaults. A policy without an
     * authorization row reads as not authorized with a NULL basis.
     */
    public CourseProcessingPolicy policy(String courseId) throws Exception {
        return database.read(connection -> {
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT p.cloud_policy, p.trusted_task_rules,
                       COALESCE(r.authorized, 0), r.basis
                FROM course_processing_policy p
                LEFT JOIN recording_authorization r ON r.course_id=p.course_id
                WHERE p.course_id=?
                """)) {
                query.setString(1, courseId);
                try (ResultSet row = query.executeQuery()) {
                    if (!row.next()) {
                        return CourseProcessingPolicy.defaults(courseId);
                    }
                    return new CourseProcessingPolicy(
                        courseId,
                        CourseProcessingPolicy.CloudPolicy.valueOf(row.getString(1)),
                        row.getInt(2) == 1,
                        row.getInt(3) == 1,
                        row.getString(4)
                    );
                }
            }
        });
    }

    /**
     * Reports whether an authorization row exists, whatever its value, so a recorded "no" still
     * counts as a decision. Blank ids return false, and read failures become
     * IllegalStateException.
     */
    public boolean hasRecordingAuthorizationDecision(String courseId) {
        if (courseId == null || courseId.isBlank()) {
            return false;
        }
        try {
            return database.read(connection -> {
                try (PreparedStatement query = connection.prepareStatement(
                    "SELECT 1 FROM recording_authorization WHERE course_id=? LIMIT 1")) {
                    query.setString(1, courseId);
                    try (ResultSet row = query.executeQuery()) {
                        return row.next();
                    }
                }
            });
        } catch (Exception failure) {
            throw new IllegalStateException("无法读取课堂录音许可设置", failure);
        }
    }

    /**
     * Lists open assignments due between now and horizon inclusive. Assignments whose
     * "windows:<id>:24h" reminder is already DELIVERED are skipped.
     */
    public List<WindowsReminder> windowsRemindersDue(Instant now, Instant horizon)
        throws Exception {
        return database.read(connection -> {
            ArrayList<WindowsReminder> reminders = new ArrayList<>();
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT a.id, a.title, a.due_at FROM assignment a
                WHERE a.state NOT IN ('DISMISSED','COMPLETED') AND a.due_at>=? AND a.due_at<=?
                  AND NOT EXISTS (SELECT 1 FROM notification_outbox n
                                  WHERE n.idempotency_key='windows:'||a.id||':24h' AND n.state='DELIVERED')
                ORDER BY a.due_at
                """)) {
                query.setString(1, now.toString());
                query.setString(2, horizon.toString());
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) {
                        reminders.add(new WindowsReminder(
                            rows.getString(1), rows.getString(2), Instant.parse(rows.getString(3))));
                    }
                }
            }
            return List.copyOf(reminders);
        });
    }

    /**
     * Records the 24-hour reminder with the same key format the query above checks. A repeat
     * increments attempts, keeps DELIVERED and clears any error code.
     */
    public void markWindowsReminderDelivered(String assignmentId, Instant when) {
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO notification_outbox(id, assignment_id, channel, idempotency_key,
                                                scheduled_at, state, attempts)
                VALUES (?, ?, 'WINDOWS', ?, ?, 'DELIVERED', 1)
                ON CONFLICT(idempotency_key) DO UPDATE SET state='DELIVERED', attempts=attempts+1,
                    safe_error_code=NULL
                """)) {
                statement.setString(1, "notification-windows-" + assignmentId);
                statement.setString(2, assignmentId);
                statement.setString(3, "windows:" + assignmentId + ":24h");
                statement.setString(4, when.toString());
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Lists study blocks starting in [now minus lateGrace, horizon] whose task is not completed or
     * postponed and whose reminder was not delivered. With a 5-minute grace, a block that started
     * 3 minutes ago is still returned.
     */
    public List<ScheduledWindowsReminder> scheduledWindowsRemindersDue(
        Instant now,
        Instant horizon,
        Duration lateGrace
    ) throws Exception {
        // The window must run forward and the grace must not be negative, so the range is never
        // inverted.
        if (horizon.isBefore(now)) {
            throw new IllegalArgumentException("reminder horizon precedes now");
        }
        if (lateGrace.isNegative()) {
            throw new IllegalArgumentException("late grace must not be negative");
        }
        return database.read(connection -> {
            ArrayList<ScheduledWindowsReminder> reminders = new ArrayList<>();
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT b.id, t.title, b.planned_start, t.source_kind
                FROM study_block b
                JOIN task t ON t.id=b.task_id
                WHERE t.state NOT IN ('COMPLETED','POSTPONED')
                  AND b.planned_start>=? AND b.planned_start<=?
                  AND NOT EXISTS (
                      SELECT 1 FROM notification_outbox n
                      WHERE n.idempotency_key='windows:study-block:'||b.id||':'||b.planned_start
                        AND n.state='DELIVERED'
                  )
                ORDER BY b.planned_start, b.id
                """)) {
                query.setString(1, now.minus(lateGrace).toString());
                query.setString(2, horizon.toString());
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) {
                        reminders.add(new ScheduledWindowsReminder(
                            rows.getString(1),
                            rows.getString(2),
                            Instant.parse(rows.getString(3)),
                            rows.getString(4)
                        ));
                    }
                }
            }
            return List.copyOf(reminders);
        });
    }

    /**
     * Marks a study-block reminder delivered using the record's own key; the row id is that key
     * with "notification-" in front.
     */
    public void markScheduledWindowsReminderDelivered(
        ScheduledWindowsReminder reminder,
        Instant when
    ) {
        String idempotencyKey = reminder.idempotencyKey();
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO notification_outbox(id, assignment_id, channel, idempotency_key,
                                                scheduled_at, state, attempts)
                VALUES (?, NULL, 'WINDOWS', ?, ?, 'DELIVERED', 1)
                ON CONFLICT(idempotency_key) DO UPDATE SET state='DELIVERED', attempts=attempts+1,
                    safe_error_code=NULL
                """)) {
                statement.setString(1, "notification-" + idempotencyKey);
                statement.setString(2, idempotencyKey);
                statement.setString(3, when.toString());
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Returns the remote calendar bound to a connector, if any.
     */
    public Optional<CalendarBinding> calendarBinding(String connectorId) throws Exception {
        return database.read(connection -> {
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT remote_calendar_id, calendar_name, scope
                FROM calendar_binding WHERE connector_id=?
                """)) {
                query.setString(1, connectorId);
                try (ResultSet row = query.executeQuery()) {
                    return row.next()
                        ? Optional.of(new CalendarBinding(
                            connectorId, row.getString(1), row.getString(2), row.getString(3)))
                        : Optional.empty();
                }
            }
        });
    }

    /**
     * Keeps one binding per connector; saving again replaces the calendar id, name and scope.
     */
    public void saveCalendarBinding(String connectorId, String remoteCalendarId,
                                    String name, String scope) {
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO calendar_binding(connector_id, remote_calendar_id, calendar_name, scope)
                VALUES (?, ?, ?, ?)
                ON CONFLICT(connector_id) DO UPDATE SET remote_calendar_id=excluded.remote_calendar_id,
                    calendar_name=excluded.calendar_name, scope=excluded.scope
                """)) {
                statement.setString(1, connectorId);
                statement.setString(2, remoteCalendarId);
                statement.setString(3, name);
                statement.setString(4, scope);
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Reads the singleton preference row id=1; its absence throws instead of yielding defaults.
     */
    public NotificationPreferences notificationPreferences() throws Exception {
        return database.read(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                SELECT mail_sentinel_enabled, sync_paused, interval_minutes, quiet_start,
                       quiet_end, startup_prompted FROM notification_preference WHERE id=1
                """);
                 ResultSet row = statement.executeQuery()) {
                if (!row.next()) {
                    throw new IllegalStateException("notification preferences are missing");
                }
                return new NotificationPreferences(
                    row.getInt(1) == 1, row.getInt(2) == 1, row.getInt(3),
                    row.getString(4), row.getString(5), row.getInt(6) == 1
                );
            }
        });
    }

    /**
     * Updates row id=1 in place. If that row is missing, nothing is written and no error is
     * raised.
     */
    public void saveNotificationPreferences(NotificationPreferences value, Instant now) {
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE notification_preference SET mail_sentinel_enabled=?, sync_paused=?, interval_minutes=?,
                    quiet_start=?, quiet_end=?, startup_prompted=?, updated_at=? WHERE id=1
                """)) {
                statement.setInt(1, value.mailSentinelEnabled() ? 1 : 0);
                statement.setInt(2, value.syncPaused() ? 1 : 0);
                statement.setInt(3, value.intervalMinutes());
                statement.setString(4, value.quietStart());
                statement.setString(5, value.quietEnd());
                statement.setInt(6, value.startupPrompted() ? 1 : 0);
                statement.setString(7, now.toString());
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Upserts the full state of one background job, replacing every column on repeat. Null
     * instants are stored as NULL, while a null failure code is written as an empty string.
     */
    public void backgroundJob(String jobId, String state, Instant started, Instant succeeded,
                              Instant next, String failureCode, int failures,
                              boolean notified, Instant now) {
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO background_job_state(job_id, state, last_started_at, last_succeeded_at, next_run_at,
                                                 failure_code, failure_count, notified_failure, updated_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(job_id) DO UPDATE SET state=excluded.state, last_started_at=excluded.last_started_at,
                    last_succeeded_at=excluded.last_succeeded_at, next_run_at=excluded.next_run_at,
                    failure_code=excluded.failure_code, failure_count=excluded.failure_count,
                    notified_failure=excluded.notified_failure, updated_at=excluded.updated_at
                """)) {
                statement.setString(1, jobId);
                statement.setString(2, state);
                statement.setString(3, started == null ? null : started.toString());
                statement.setString(4, succeeded == null ? null : succeeded.toString());
                statement.setString(5, next == null ? null : next.toString());
                statement.setString(6, failureCode == null ? "" : failureCode);
                statement.setInt(7, failures);
                statement.setInt(8, notified ? 1 : 0);
                statement.setString(9, now.toString());
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Returns every job's state ordered by job id; the notified flag is not read back.
     */
    public List<BackgroundJobStatus> backgroundJobs() throws Exception {
        return database.read(connection -> {
            ArrayList<BackgroundJobStatus> result = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement("""
                SELECT job_id, state, last_started_at, last_succeeded_at, next_run_at, failure_code, failure_count
                FROM background_job_state ORDER BY job_id
                """);
                 ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    result.add(new BackgroundJobStatus(
                        rows.getString(1), rows.getString(2), instant(rows.getString(3)),
                        instant(rows.getString(4)), instant(rows.getString(5)),
                        rows.getString(6), rows.getInt(7)));
                }
            }
            return List.copyOf(result);
        });
    }

    /**
     * Lists up to 50 mail candidates, oldest first, that have no workflow or an ACTIVE one.
     * Aliases and reviews whose "windows:mail-review:<id>" notification is DELIVERED are left out.
     * The review's inbox state is not filtered here.
     */
    public List<MailNotification> mailNotificationsDue() throws Exception {
        return database.read(connection -> {
            ArrayList<MailNotification> result = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement("""
                SELECT r.id, r.title, r.details_json, r.created_at FROM review_inbox r
                LEFT JOIN mail_review_workflow w ON w.review_id=r.id
                WHERE r.candidate_kind='MAIL_CANDIDATE' AND COALESCE(w.state, 'ACTIVE')='ACTIVE'
                  AND NOT EXISTS (
                      SELECT 1 FROM mail_review_normalization m
                      WHERE m.review_id=r.id AND m.canonical_review_id<>r.id
                  )
                  AND NOT EXISTS (SELECT 1 FROM notification_outbox n
                                  WHERE n.idempotency_key='windows:mail-review:'||r.id AND n.state='DELIVERED')
                ORDER BY r.created_at LIMIT 50
                """);
                 ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    result.add(new MailNotification(rows.getString(1), rows.getString(2),
                        rows.getString(3), Instant.parse(rows.getString(4))));
                }
            }
            return List.copyOf(result);
        });
    }

    /**
     * Records the mail notification under the key checked above; a repeat bumps attempts and keeps
     * DELIVERED.
     */
    public void markMailNotificationDelivered(String reviewId, Instant when) {
        String key = "windows:mail-review:" + reviewId;
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO notification_outbox(id, assignment_id, channel, idempotency_key, scheduled_at, state, attempts)
                VALUES (?, NULL, 'WINDOWS', ?, ?, 'DELIVERED', 1)
                ON CONFLICT(idempotency_key) DO UPDATE SET state='DELIVERED', attempts=attempts+1
                """)) {
                statement.setString(1, "notification-" + reviewId);
                statement.setString(2, key);
                statement.setString(3, when.toString());
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Throws unless the id is non-blank and names a review_inbox row of kind MAIL_CANDIDATE.
     */
    private static void requireMailReview(
        Connection connection,
        String reviewId
    ) throws Exception {
        if (reviewId == null || reviewId.isBlank()) {
            throw new IllegalArgumentException("mail review id is required");
        }
        try (PreparedStatement query = connection.prepareStatement(
            "SELECT candidate_kind FROM review_inbox WHERE id=?")) {
            query.setString(1, reviewId);
            try (ResultSet row = query.executeQuery()) {
                if (!row.next() || !"MAIL_CANDIDATE".equals(row.getString(1))) {
                    throw new IllegalArgumentException("mail review does not exist");
                }
            }
        }
    }

    /**
     * Returns the stored identity for a review, or null when it has not been normalized.
     */
    private static ExistingIdentity identity(
        Connection connection,
        String reviewId
    ) throws Exception {
        try (PreparedStatement query = connection.prepareStatement("""
            SELECT review_id, account_key, provider_message_id, rfc_message_id,
                   canonical_review_id, thread_key, identity_version
            FROM mail_review_normalization WHERE review_id=?
            """)) {
            query.setString(1, reviewId);
            try (ResultSet row = query.executeQuery()) {
                if (!row.next()) {
                    return null;
                }
                return new ExistingIdentity(
                    row.getString(1), row.getString(2), row.getString(3),
                    row.getString(4), row.getString(5), row.getString(6),
                    row.getInt(7)
                );
            }
        }
    }

    /**
     * Returns the first same-account identity that shares any id with the input and does not
     * conflict with it. Each id is bound twice, once for the IS NOT NULL guard and once for the
     * comparison. Canonical rows are tried first, then older rows. If row X matches provider "p1"
     * but has RFC "r2" against incoming "r1", it is skipped and a later non-conflicting row is
     * taken.
     */
    private static ExistingIdentity findCompatibleDuplicate(
        Connection connection,
        String reviewId,
        String accountKey,
        String providerMessageId,
        String rfcMessageId,
        String rawContentSha256
    ) throws Exception {
        try (PreparedStatement query = connection.prepareStatement("""
            SELECT review_id, account_key, provider_message_id, rfc_message_id,
                   canonical_review_id, thread_key, identity_version
            FROM mail_review_normalization
            WHERE review_id<>? AND account_key=? AND (
                (? IS NOT NULL AND provider_message_id=?) OR
                (? IS NOT NULL AND rfc_message_id=?) OR
                (? IS NOT NULL AND raw_content_sha256=?)
            )
            ORDER BY CASE WHEN review_id=canonical_review_id THEN 0 ELSE 1 END, normalized_at, review_id
            """)) {
            query.setString(1, reviewId);
            query.setString(2, accountKey);
            query.setString(3, providerMessageId);
            query.setString(4, providerMessageId);
            query.setString(5, rfcMessageId);
            query.setString(6, rfcMessageId);
            query.setString(7, rawContentSha256);
            query.setString(8, rawContentSha256);
            try (ResultSet rows = query.executeQuery()) {
                while (rows.next()) {
                    ExistingIdentity candidate = new ExistingIdentity(
                        rows.getString(1), rows.getString(2), rows.getString(3),
                        rows.getString(4), rows.getString(5), rows.getString(6),
                        rows.getInt(7)
                    );
                    if (!identityConflict(
                        candidate,
                        providerMessageId,
                        rfcMessageId
                    )) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Two identities conflict when either the provider id or the RFC id is present on both sides
     * and differs. The content hash is not compared, and a null on either side never counts as a
     * conflict.
     */
    private static boolean identityConflict(
        ExistingIdentity existing,
        String providerMessageId,
        String rfcMessageId
    ) {
        return conflicting(existing.providerMessageId(), providerMessageId)
            || conflicting(existing.rfcMessageId(), rfcMessageId);
    }

    /**
     * Uses the same match as findCompatibleDuplicate but returns true as soon as any matching row
     * conflicts. Each row's two ids are wrapped in an ExistingIdentity so identityConflict can
     * compare them; it reads only those two fields.
     */
    private static boolean hasConflictingDuplicate(
        Connection connection,
        String reviewId,
        String accountKey,
        String providerMessageId,
        String rfcMessageId,
        String rawContentSha256
    ) throws Exception {
        try (PreparedStatement query = connection.prepareStatement("""
            SELECT provider_message_id, rfc_message_id
            FROM mail_review_normalization
            WHERE review_id<>? AND account_key=? AND (
                (? IS NOT NULL AND provider_message_id=?) OR
                (? IS NOT NULL AND rfc_message_id=?) OR
                (? IS NOT NULL AND raw_content_sha256=?)
            )
            """)) {
            query.setString(1, reviewId);
            query.setString(2, accountKey);
            query.setString(3, providerMessageId);
            query.setString(4, providerMessageId);
            query.setString(5, rfcMessageId);
            query.setString(6, rfcMessageId);
            query.setString(7, rawContentSha256);
            query.setString(8, rawContentSha256);
            try (ResultSet rows = query.executeQuery()) {
                while (rows.next()) {
                    ExistingIdentity candidate = new ExistingIdentity(
                        "", accountKey,
                        rows.getString(1), rows.getString(2),
                        "", "", 1
                    );
                    if (identityConflict(
                        candidate,
                        providerMessageId,
                        rfcMessageId
                    )) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean conflicting(String left, String right) {
        return left != null && right != null && !left.equals(right);
    }

    /**
     * Picks a thread key in priority order. First comes the key of the oldest review with the same
     * provider thread id, or a hash of that id. Next comes the key of the first ancestor message
     * already normalized. Last comes a hash of the message's own RFC id, provider id or content
     * hash.
     */
    private static String resolveThreadKey(
        Connection connection,
        String accountKey,
        String providerThreadId,
        String rfcMessageId,
        List<String> inReplyTo,
        List<String> references,
        String providerMessageId,
        String rawContentSha256
    ) throws Exception {
        if (providerThreadId != null) {
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT thread_key FROM mail_review_normalization
                WHERE account_key=? AND provider_thread_id=? ORDER BY normalized_at LIMIT 1
                """)) {
                query.setString(1, accountKey);
                query.setString(2, providerThreadId);
                try (ResultSet row = query.executeQuery()) {
                    if (row.next()) {
                        return row.getString(1);
                    }
                }
            }
            // The account and a type label are hashed with the value, separated by newlines, so
            // equal ids from different accounts or of different types give different keys.
            return sha256(accountKey + "\nprovider-thread\n" + providerThreadId);
        }
        // In-reply-to ids are tried before references; the set drops repeats while keeping that
        // order.
        LinkedHashSet<String> ancestors = new LinkedHashSet<>();
        ancestors.addAll(inReplyTo);
        ancestors.addAll(references);
        try (PreparedStatement query = connection.prepareStatement("""
            SELECT thread_key FROM mail_review_normalization
            WHERE account_key=? AND rfc_message_id=? ORDER BY normalized_at LIMIT 1
            """)) {
            for (String ancestor : ancestors) {
                query.setString(1, accountKey);
                query.setString(2, ancestor);
                try (ResultSet row = query.executeQuery()) {
                    if (row.next()) {
                        return row.getString(1);
                    }
                }
            }
        }
        // normalizeMailReview requires one of the three identity values, so the seed chosen here
        // is non-null. For example, no thread hints and RFC id "abc@x" hash
        // "<account>\nrfc-message\nabc@x".
        String seedType;
        String seed;
        if (rfcMessageId != null) {
            seedType = "rfc-message";
            seed = rfcMessageId;
        } else if (providerMessageId != null) {
            seedType = "provider-message";
            seed = providerMessageId;
        } else {
            seedType = "raw-content";
            seed = rawContentSha256;
        }
        return sha256(accountKey + "\n" + seedType + "\n" + seed);
    }

    /**
     * On a repeat, stored ids and sender fields keep their first non-null value through COALESCE.
     * Thread key, canonical link and account are overwritten. Version and the conflict flag pass
     * through MAX, so they never decrease, and a recorded conflict stays set.
     */
    private static void upsertIdentity(
        Connection connection,
        String reviewId,
        String accountKey,
        String providerMessageId,
        String providerThreadId,
        String rfcMessageId,
        String fromAddress,
        String fromName,
        String rawContentSha256,
        String threadKey,
        String canonicalReviewId,
        int identityVersion,
        boolean conflict
    ) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement("""
            INSERT INTO mail_review_normalization(
                review_id, account_key, provider_message_id, provider_thread_id, rfc_message_id,
                normalized_from_address, normalized_from_name, raw_content_sha256, thread_key,
                canonical_review_id, identity_version, has_identity_conflict, normalized_at
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(review_id) DO UPDATE SET
                account_key=excluded.account_key,
                provider_message_id=COALESCE(mail_review_normalization.provider_message_id, excluded.provider_message_id),
                provider_thread_id=COALESCE(mail_review_normalization.provider_thread_id, excluded.provider_thread_id),
                rfc_message_id=COALESCE(mail_review_normalization.rfc_message_id, excluded.rfc_message_id),
                normalized_from_address=COALESCE(mail_review_normalization.normalized_from_address, excluded.normalized_from_address),
                normalized_from_name=COALESCE(mail_review_normalization.normalized_from_name, excluded.normalized_from_name),
                raw_content_sha256=COALESCE(mail_review_normalization.raw_content_sha256, excluded.raw_content_sha256),
                thread_key=excluded.thread_key, canonical_review_id=excluded.canonical_review_id,
                identity_version=MAX(mail_review_normalization.identity_version, excluded.identity_version),
                has_identity_conflict=MAX(mail_review_normalization.has_identity_conflict, excluded.has_identity_conflict),
                normalized_at=excluded.normalized_at
            """)) {
            int index = 1;
            statement.setString(index++, reviewId);
            statement.setString(index++, accountKey);
            statement.setString(index++, providerMessageId);
            statement.setString(index++, providerThreadId);
            statement.setString(index++, rfcMessageId);
            statement.setString(index++, fromAddress);
            statement.setString(index++, fromName);
            statement.setString(index++, rawContentSha256);
            statement.setString(index++, threadKey);
            statement.setString(index++, canonicalReviewId);
            statement.setInt(index++, identityVersion);
            statement.setInt(index++, conflict ? 1 : 0);
            statement.setString(index, Instant.now().toString());
            statement.executeUpdate();
        }
    }

    /**
     * Fills ids the canonical row lacks from its alias and raises its version. SQLite evaluates
     * every SET expression against the row's values from before the update, so the CASE tests the
     * canonical's previous provider_thread_id; it adopts the alias thread key only when the
     * canonical had none and the alias has one.
     */
    private static void enrichCanonicalIdentity(
        Connection connection,
        String canonicalReviewId,
        String providerMessageId,
        String providerThreadId,
        String rfcMessageId,
        String fromAddress,
        String fromName,
        String rawContentSha256,
        String threadKey,
        int identityVersion
    ) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement("""
            UPDATE mail_review_normalization SET
                provider_message_id=COALESCE(provider_message_id, ?),
                provider_thread_id=COALESCE(provider_thread_id, ?),
                rfc_message_id=COALESCE(rfc_message_id, ?),
                normalized_from_address=COALESCE(normalized_from_address, ?),
                normalized_from_name=COALESCE(normalized_from_name, ?),
                raw_content_sha256=COALESCE(raw_content_sha256, ?),
                thread_key=CASE WHEN provider_thread_id IS NULL AND ? IS NOT NULL THEN ? ELSE thread_key END,
                identity_version=MAX(identity_version, ?), normalized_at=?
            WHERE review_id=?
            """)) {
            statement.setString(1, providerMessageId);
            statement.setString(2, providerThreadId);
            statement.setString(3, rfcMessageId);
            statement.setString(4, fromAddress);
            statement.setString(5, fromName);
            statement.setString(6, rawContentSha256);
            statement.setString(7, providerThreadId);
            statement.setString(8, threadKey);
            statement.setInt(9, identityVersion);
            statement.setString(10, Instant.now().toString());
            statement.setString(11, canonicalReviewId);
            statement.executeUpdate();
        }
    }

    /**
     * Deletes and then reinserts the review's references, so the stored set matches the latest
     * input exactly. OR IGNORE drops rows the table rejects, and empty lists run an empty batch.
     */
    private static void replaceReferences(
        Connection connection,
        String reviewId,
        List<String> inReplyTo,
        List<String> references
    ) throws Exception {
        try (PreparedStatement delete = connection.prepareStatement(
            "DELETE FROM mail_message_reference WHERE review_id=?")) {
            delete.setString(1, reviewId);
            delete.executeUpdate();
        }
        try (PreparedStatement insert = connection.prepareStatement("""
            INSERT OR IGNORE INTO mail_message_reference(review_id, referenced_message_id, relation)
            VALUES (?, ?, ?)
            """)) {
            for (String value : inReplyTo) {
                insert.setString(1, reviewId);
                insert.setString(2, value);
                insert.setString(3, "IN_REPLY_TO");
                insert.addBatch();
            }
            for (String value : references) {
                insert.setString(1, reviewId);
                insert.setString(2, value);
                insert.setString(3, "REFERENCE");
                insert.addBatch();
            }
            insert.executeBatch();
        }
    }

    /**
     * Carries an alias's review outcome onto its canonical review. A pending canonical takes the
     * alias's state, and a missing reviewed_at is filled. For example, an ACCEPTED alias makes a
     * PENDING canonical ACCEPTED, while an already decided canonical keeps its own state.
     */
    private static void preserveReviewDecisionAndLinks(
        Connection connection,
        String canonicalReviewId,
        String aliasReviewId
    ) throws Exception {
        try (PreparedStatement update = connection.prepareStatement("""
            UPDATE review_inbox SET
                state=CASE
                    WHEN state='PENDING' THEN (SELECT state FROM review_inbox WHERE id=?)
                    ELSE state
                END,
                reviewed_at=CASE
                    WHEN reviewed_at IS NULL THEN (SELECT reviewed_at FROM review_inbox WHERE id=?)
                    ELSE reviewed_at
                END
            WHERE id=?
            """)) {
            update.setString(1, aliasReviewId);
            update.setString(2, aliasReviewId);
            update.setString(3, canonicalReviewId);
            update.executeUpdate();
        }
        // Copies the alias workflow only when the canonical has none, because INSERT OR IGNORE
        // leaves an existing canonical workflow in place.
        try (PreparedStatement workflow = connection.prepareStatement("""
            INSERT OR IGNORE INTO mail_review_workflow(review_id, state, snoozed_until, processed_at,
                                                        undo_until, previous_state, updated_at)
            SELECT ?, state, snoozed_until, processed_at, undo_until, previous_state, updated_at
            FROM mail_review_workflow WHERE review_id=?
            """)) {
            workflow.setString(1, canonicalReviewId);
            workflow.setString(2, aliasReviewId);
            workflow.executeUpdate();
        }
        // Thread rows pointing at the alias are repointed at the canonical review, so
        // linkedMessageAssignment finds them through it.
        try (PreparedStatement threads = connection.prepareStatement("""
            UPDATE academic_message_thread SET latest_review_id=? WHERE latest_review_id=?
            """)) {
            threads.setString(1, canonicalReviewId);
            threads.setString(2, aliasReviewId);
            threads.executeUpdate();
        }
    }

    /**
     * Moves reviews in this account that reference the given RFC id onto the thread key. Reviews
     * with a provider thread id keep their provider-derived thread.
     */
    private static void adoptThreadForDirectReplies(
        Connection connection,
        String accountKey,
        String rfcMessageId,
        String threadKey
    ) throws Exception {
        try (PreparedStatement update = connection.prepareStatement("""
            UPDATE mail_review_normalization SET thread_key=?
            WHERE account_key=? AND review_id IN (
                SELECT review_id FROM mail_message_reference WHERE referenced_message_id=?
            ) AND provider_thread_id IS NULL
            """)) {
            update.setString(1, threadKey);
            update.setString(2, accountKey);
            update.setString(3, rfcMessageId);
            update.executeUpdate();
        }
    }

    /**
     * Re-reads the stored identity row and throws if it is missing. Callers get column values
     * after COALESCE and MAX have applied.
     */
    private static MailNormalizationResult result(
        Connection connection,
        String reviewId
    ) throws Exception {
        try (PreparedStatement query = connection.prepareStatement("""
            SELECT review_id, account_key, canonical_review_id, thread_key, provider_message_id,
                   provider_thread_id, rfc_message_id, normalized_from_address, normalized_from_name,
                   raw_content_sha256, identity_version, has_identity_conflict
            FROM mail_review_normalization WHERE review_id=?
            """)) {
            query.setString(1, reviewId);
            try (ResultSet row = query.executeQuery()) {
                if (!row.next()) {
                    throw new IllegalStateException("mail identity projection is missing");
                }
                return new MailNormalizationResult(
                    row.getString(1), row.getString(2), row.getString(3),
                    row.getString(4), row.getString(5), row.getString(6),
                    row.getString(7), row.getString(8), row.getString(9),
                    row.getString(10), row.getInt(11), row.getInt(12) == 1
                );
            }
        }
    }

    /**
     * Identity versions start at 1; zero and negative values are rejected.
     */
    private static void requireIdentityVersion(int version) {
        if (version < 1) {
            throw new IllegalArgumentException(
                "mail identity version must be positive"
            );
        }
    }

    /**
     * Strips the value and throws when nothing is left, naming the field in the message.
     */
    private static String requireText(String value, String description) {
        String cleaned = clean(value);
        if (cleaned == null) {
            throw new IllegalArgumentException(description + " is required");
        }
        return cleaned;
    }

    /**
     * Trims surrounding whitespace and maps null, empty or whitespace-only input to null.
     */
    private static String clean(String value) {
        if (value == null) {
            return null;
        }
        String cleaned = value.strip();
        return cleaned.isEmpty() ? null : cleaned;
    }

    /**
     * Reduces a sender to a lowercase bare address. Text inside the last angle brackets is kept, a
     * leading "mailto:" in any case is removed, and quotes are dropped. For example, Name
     * <MAILTO:X@Y> becomes x@y. A result without '@' becomes null.
     */
    private static String normalizeMailbox(String value) {
        String cleaned = clean(value);
        if (cleaned == null) {
            return null;
        }
        int left = cleaned.lastIndexOf('<');
        int right = cleaned.indexOf('>', left + 1);
        if (left >= 0 && right > left) {
            cleaned = cleaned.substring(left + 1, right).strip();
        }
        if (cleaned.regionMatches(true, 0, "mailto:", 0, 7)) {
            cleaned = cleaned.substring(7);
        }
        cleaned = cleaned.replace("\"", "").strip()
            .toLowerCase(Locale.ROOT);
        return cleaned.contains("@") ? cleaned : null;
    }

    /**
     * Keeps the text before the last '<' when that position is above 0, removes quotes and
     * collapses whitespace runs. For example, "A  B" <x@y> becomes A B. A value starting with '<'
     * is not cut.
     */
    private static String normalizeDisplayName(String value) {
        String cleaned = clean(value);
        if (cleaned == null) {
            return null;
        }
        int address = cleaned.lastIndexOf('<');
        if (address > 0) {
            cleaned = cleaned.substring(0, address);
        }
        cleaned = cleaned.replace("\"", "")
            .strip().replaceAll("\\s+", " ");
        return cleaned.isEmpty() ? null : cleaned;
    }

    /**
     * Removes one pair of enclosing angle brackets and lowercases the result, so <ABC@Host> and
     * abc@host compare equal. Blank input returns null.
     */
    private static String normalizeMessageId(String value) {
        String cleaned = clean(value);
        if (cleaned == null) {
            return null;
        }
        if (cleaned.startsWith("<") && cleaned.endsWith(">")
            && cleaned.length() > 2) {
            cleaned = cleaned.substring(1, cleaned.length() - 1)
                .strip();
        }
        return cleaned.isEmpty() ? null : cleaned.toLowerCase(Locale.ROOT);
    }

    /**
     * Normalizes each id, drops those that come out null, removes repeats in first-seen order, and
     * returns an immutable list. Null input gives an empty list.
     */
    private static List<String> normalizeMessageIds(List<String> values) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String value : values) {
            String normalized = normalizeMessageId(value);
            if (normalized != null) {
                result.add(normalized);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Lowercases the hash and requires exactly 64 hex characters. Malformed input throws rather
     * than being treated as absent.
     */
    private static String normalizeSha256(String value) {
        String cleaned = clean(value);
        if (cleaned == null) {
            return null;
        }
        cleaned = cleaned.toLowerCase(Locale.ROOT);
        if (!cleaned.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException(
                "raw mail content hash is invalid"
            );
        }
        return cleaned;
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters, the format that
     * mailThread checks thread keys against.
     */
    private static String sha256(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception impossible) {
            throw new IllegalStateException(
                "SHA-256 is unavailable",
                impossible
            );
        }
    }

    /**
     * Holds the normalization columns used for duplicate and conflict checks.
     */
    private record ExistingIdentity(
        String reviewId,
        String accountKey,
        String providerMessageId,
        String rfcMessageId,
        String canonicalReviewId,
        String threadKey,
        int identityVersion
    ) {}

    /**
     * Row shape shared by both connector profile tables; lastSuccessAt and safeErrorCode may be
     * null.
     */
    public record ConnectorProfile(
        String id,
        ConnectorPort.Kind kind,
        String displayName,
        boolean enabled,
        String permissionState,
        String nonSecretConfigJson,
        Instant lastSuccessAt,
        String safeErrorCode
    ) {}

    /**
     * One review_inbox row. For non-Slack mail candidates, the stored source id carries the
     * connector prefix added by addReviewCandidate.
     */
    public record ReviewItem(
        String id,
        String connectorId,
        String kind,
        String stableSourceId,
        String title,
        String detailsJson,
        Instant createdAt
    ) {
        /**
         * Strips the "<connectorId>::mail::" prefix from mail candidates, so "gmail-1::mail::abc"
         * is exposed as "abc". Rows with a null connector id keep their source id as stored.
         */
        public ReviewItem {
            String prefix = connectorId == null ? "" : connectorId + "::mail::";
            if ("MAIL_CANDIDATE".equals(kind) && !prefix.isBlank()
                && stableSourceId != null
                && stableSourceId.startsWith(prefix)) {
                stableSourceId = stableSourceId.substring(prefix.length());
            }
        }
    }

    /**
     * Raw header data for one mail review; normalizeMailReview cleans every field, and the list
     * fields may be null.
     */
    public record MailReviewMetadata(
        String reviewId,
        String accountKey,
        String providerMessageId,
        String providerThreadId,
        String rfcMessageId,
        String fromAddress,
        String fromName,
        String rawContentSha256,
        List<String> inReplyTo,
        List<String> references
    ) {}

    /**
     * Stored identity of one mail review after normalization.
     */
    public record MailNormalizationResult(
        String reviewId,
        String accountKey,
        String canonicalReviewId,
        String threadKey,
        String providerMessageId,
        String providerThreadId,
        String rfcMessageId,
        String normalizedFromAddress,
        String normalizedFromName,
        String rawContentSha256,
        int identityVersion,
        boolean identityConflict
    ) {
        /**
         * True when this review is a duplicate that points to a different canonical review.
         */
        public boolean alias() {
            return !reviewId.equals(canonicalReviewId);
        }
    }

    /**
     * Snapshot of the singleton backfill row; status is RUNNING, PENDING or COMPLETE as written by
     * the methods above.
     */
    public record MailBackfillState(
        int targetVersion,
        String lastReviewId,
        int normalizedCount,
        String status,
        Instant updatedAt
    ) {}

    /**
     * A canonical thread member together with the sender fields from its normalization row.
     */
    public record MailThreadReview(
        ReviewItem review,
        String normalizedFromAddress,
        String normalizedFromName
    ) {}

    /**
     * Workflow row of a review; the instant fields are null when the column is NULL.
     */
    public record MailReviewWorkflow(String reviewId, String state, Instant snoozedUntil, Instant processedAt,
                                     Instant undoUntil, String previousState, Instant updatedAt) {}

    /**
     * An open assignment due inside the reminder window.
     */
    public record WindowsReminder(String assignmentId, String title, Instant dueAt) {}

    /**
     * A study block due for a start reminder, with its task's title and source kind.
     */
    public record ScheduledWindowsReminder(
        String blockId,
        String title,
        Instant startsAt,
        String sourceKind
    ) {
        /**
         * Forms the deduplication key "windows:study-block:<blockId>:<startsAt>", so a rescheduled
         * block gets a new key.
         */
        public String idempotencyKey() {
            return "windows:study-block:" + blockId + ":" + startsAt;
        }
    }

    /**
     * Remote calendar bound to one connector.
     */
    public record CalendarBinding(String connectorId, String remoteCalendarId, String name, String scope) {}

    /**
     * Values of the singleton notification preference row.
     */
    public record NotificationPreferences(boolean mailSentinelEnabled, boolean syncPaused, int intervalMinutes,
                                          String quietStart, String quietEnd, boolean startupPrompted) {}

    /**
     * Read view of one background job; failureCode holds the stored text, which may be empty.
     */
    public record BackgroundJobStatus(String jobId, String state, Instant lastStartedAt, Instant lastSucceededAt,
                                      Instant nextRunAt, String failureCode, int failureCount) {}

    /**
     * A mail review due for a desktop notification.
     */
    public record MailNotification(String reviewId, String title, String detailsJson, Instant createdAt) {}

    /**
     * Thread state for one correlation key; linkedAssignmentId and lastDueAt may be null.
     */
    public record AcademicMessageThread(
        String correlationKey,
        String latestReviewId,
        String linkedAssignmentId,
        String lastTitle,
        Instant lastDueAt,
        Instant updatedAt
    ) {}

    /**
     * An active assignment reached through a message's thread.
     */
    public record LinkedMessageAssignment(
        String assignmentId,
        String courseId,
        String title,
        Instant dueAt,
        boolean graded
    ) {}
}
