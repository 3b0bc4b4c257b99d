/*
 * Records deadline revisions observed from external academic sources and decides, through
 * AcademicSourceChangePolicy, whether each one updates a linked assignment at once or waits for
 * user confirmation. Ingestion checks the input first. Then, inside one database.write callback,
 * it looks up a duplicate and the latest revision, finds the current assignment, asks the policy,
 * and may downgrade the decision. After that it updates the assignment and the review inbox, and
 * finally writes the revision row and the per-source collection state. Read methods return the
 * most relevant pending or auto-applied revision as a ChangeCard or Outcome. Resolution methods
 * accept or dismiss pending revisions, and an accepted change may move the due date of an open
 * source-managed assignment.
 */
package cn.norlator.store;

import cn.norlator.core.student.AcademicSourceChangePolicy;
import cn.norlator.core.student.Assignment;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

public final class AcademicChangeRepository {
    /**
     * Matches the first six characters of an assignment's instructions to mark it as
     * source-managed for cards and resolutions. The SQL in resolveOne compares
     * substr(instructions, 1, 6) against the same literal. The ingest path uses the longer
     * "[AUTO_BLACKBOARD]" marker instead.
     */
    private static final String AUTO_SOURCE_PREFIX = "[AUTO_";

    private final LocalDatabase database;
    /**
     * Holds no state set by this class; only ingest calls its decide method.
     */
    private final AcademicSourceChangePolicy policy = new AcademicSourceChangePolicy();

    public AcademicChangeRepository(LocalDatabase database) {
        if (database == null) {
            throw new IllegalArgumentException("database is required");
        }
        this.database = database;
    }

    /**
     * Runs the whole ingest in one write callback and waits on it with join.
     * proposedAutoAssignment is read only when the policy auto-applies and no open assignment
     * exists; then its stableSourceId must equal the input's, or ingest throws.
     */
    public Outcome ingestRevision(RevisionInput input, Assignment proposedAutoAssignment) {
        // Validation happens before the write is scheduled, so malformed input fails without
        // touching the database.
        requireInput(input);
        return database.write(connection -> ingest(connection, input, proposedAutoAssignment)).join();
    }

    /**
     * Only the three non-complete statuses are accepted, so this can mark a connector degraded but
     * never healthy again. The update touches every collection-state row of the connector across
     * all logical keys. It inserts nothing when the connector has no rows and leaves revision rows
     * unchanged.
     */
    public void markConnectorUnavailable(String connectorId, String collectionStatus, Instant observedAt) {
        // Because && binds tighter than ||, the status test reads "not BLOCKED and not EXPIRED and
        // not PARTIAL". For example, "PARTIAL" passes, while "COMPLETE" or null throws.
        if (connectorId == null || connectorId.isBlank() || observedAt == null
                || !"BLOCKED".equals(collectionStatus) && !"EXPIRED".equals(collectionStatus)
                && !"PARTIAL".equals(collectionStatus)) {
            throw new IllegalArgumentException("connector collection state is invalid");
        }
        database.write(connection -> {
            try (PreparedStatement update = connection.prepareStatement("""
                    UPDATE academic_source_collection_state
                    SET collection_status=?, stale=1, updated_at=? WHERE connector_id=?
                    """)) {
                update.setString(1, collectionStatus);
                update.setString(2, observedAt.toString());
                update.setString(3, connectorId);
                update.executeUpdate();
            }
            // The write callback must produce a value, and this result is discarded.
            return null;
        }).join();
    }

    /**
     * Closes every unresolved NEEDS_CONFIRMATION revision of the assignment in one statement,
     * across all connectors. It does not touch the assignment's due date and reports nothing, so
     * zero matching rows pass silently. Rows that already have resolved_at keep their first
     * resolution.
     */
    public void resolvePendingForAssignment(String assignmentId, String resolution, Instant resolvedAt) {
        if (assignmentId == null || assignmentId.isBlank() || resolvedAt == null
                || !"ACCEPTED".equals(resolution) && !"DISMISSED".equals(resolution)) {
            throw new IllegalArgumentException("academic change resolution is invalid");
        }
        database.write(connection -> {
            try (PreparedStatement update = connection.prepareStatement("""
                    UPDATE academic_source_revision SET resolution=?, resolved_at=?
                    WHERE assignment_id=? AND decision='NEEDS_CONFIRMATION' AND resolved_at IS NULL
                    """)) {
                update.setString(1, resolution);
                update.setString(2, resolvedAt.toString());
                update.setString(3, assignmentId);
                update.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * The predicate has no placeholder, so the parameter passed is null. Because card orders
     * pending rows first, an unresolved confirmation is returned even when a newer auto-apply
     * exists. Any failure from the read is rethrown as IllegalStateException.
     */
    public Optional<ChangeCard> latestCard() {
        try {
            return database.read(connection -> card(connection, "r.decision='AUTO_APPLY' OR "
                            + "(r.decision='NEEDS_CONFIRMATION' AND r.resolved_at IS NULL)", null));
        } catch (Exception failure) {
            throw new IllegalStateException("academic change evidence unavailable", failure);
        }
    }

    /**
     * The predicate matches the id regardless of decision or resolution, so a card for an already
     * resolved or auto-applied revision is still returned. The result is empty only when no row
     * has that id.
     */
    public Optional<ChangeCard> cardForRevision(String revisionId) {
        if (revisionId == null || revisionId.isBlank()) {
            throw new IllegalArgumentException("revision id is required");
        }
        try {
            return database.read(connection -> card(connection, "r.id=?", revisionId));
        } catch (Exception failure) {
            throw new IllegalStateException("academic change evidence unavailable", failure);
        }
    }

    /**
     * Checks the arguments like resolvePendingForAssignment, but resolves exactly one revision and
     * reports in a ResolutionResult what happened to it and to its assignment.
     */
    public ResolutionResult resolveRevision(String revisionId, String resolution, Instant resolvedAt) {
        if (revisionId == null || revisionId.isBlank() || resolvedAt == null
                || !"ACCEPTED".equals(resolution) && !"DISMISSED".equals(resolution)) {
            throw new IllegalArgumentException("academic change resolution is invalid");
        }
        return database.write(connection -> resolveOne(connection, revisionId, resolution, resolvedAt)).join();
    }

    /**
     * The steps run in order: read the revision, reject missing, non-pending or already resolved
     * rows, optionally move the assignment's due date, then mark the revision resolved. A failed
     * due-date guard returns before the revision is marked, so the card stays pending and can be
     * retried.
     */
    private static ResolutionResult resolveOne(Connection connection, String revisionId,
                                               String resolution, Instant resolvedAt) throws Exception {
        String decision;
        String resolvedBefore;
        Optional<String> assignmentId;
        Optional<Instant> newDue;
        try (PreparedStatement query = connection.prepareStatement("""
                SELECT decision, resolved_at, assignment_id, new_due_at
                FROM academic_source_revision WHERE id=?
                """)) {
            query.setString(1, revisionId);
            try (ResultSet row = query.executeQuery()) {
                if (!row.next()) {
                    // An unknown id reports NOT_FOUND with zero affected rows and no assignment.
                    return new ResolutionResult(ResolutionStatus.NOT_FOUND, 0, revisionId, Optional.empty(),
                            false, Optional.empty());
                }
                decision = row.getString(1);
                resolvedBefore = row.getString(2);
                assignmentId = Optional.ofNullable(row.getString(3));
                newDue = optionalInstant(row.getString(4));
            }
        }
        // AUTO_APPLY, or any other recorded decision, was never waiting for the user, so it cannot
        // be confirmed or dismissed here.
        if (!"NEEDS_CONFIRMATION".equals(decision)) {
            return new ResolutionResult(ResolutionStatus.NOT_PENDING, 0, revisionId, assignmentId,
                    false, Optional.empty());
        }
        // Someone already resolved this revision, so the card the caller acted on is out of date.
        if (resolvedBefore != null) {
            return new ResolutionResult(ResolutionStatus.STALE_CARD, 0, revisionId, assignmentId,
                    false, Optional.empty());
        }
        boolean dueAtChanged = false;
        Optional<Instant> assignmentDueAt = Optional.empty();
        // Only an acceptance looks at the assignment; a dismissal goes straight to recording the
        // resolution.
        if ("ACCEPTED".equals(resolution) && assignmentId.isPresent()) {
            Optional<LinkedAssignment> linked = linkedAssignment(connection, assignmentId.get());
            // For an open assignment, its current due date is reported even when nothing is
            // changed.
            if (linked.isPresent() && linked.get().open()) {
                LinkedAssignment current = linked.get();
                assignmentDueAt = Optional.of(current.dueAt());
                // The due date moves only for a source-managed assignment when the revision
                // carries a new due date that differs from the current one. If the dates are
                // equal, nothing is written and the result becomes RECORDED_ONLY.
                if (current.sourceManaged() && newDue.isPresent()
                        && !newDue.get().equals(current.dueAt())) {
                    // Compare-and-set: the row must still have the due date read above, still be
                    // open and still start with the source prefix. A concurrent edit makes the
                    // update match zero rows.
                    try (PreparedStatement update = connection.prepareStatement("""
                            UPDATE assignment SET due_at=?
                            WHERE id=? AND due_at=? AND state NOT IN ('COMPLETED','DISMISSED')
                              AND substr(instructions, 1, 6)='[AUTO_'
                            """)) {
                        update.setString(1, newDue.get().toString());
                        update.setString(2, current.id());
                        update.setString(3, current.dueAt().toString());
                        // On zero rows the revision is left unresolved and STALE_CARD is returned,
                        // with the due date as read before the attempt.
                        if (update.executeUpdate() != 1) {
                            return new ResolutionResult(ResolutionStatus.STALE_CARD, 0,
                                    revisionId, assignmentId, false, assignmentDueAt);
                        }
                    }
                    dueAtChanged = true;
                    assignmentDueAt = newDue;
                }
            } else if (linked.isPresent()) {
                assignmentDueAt = Optional.of(linked.get().dueAt());
            }
        }
        int rows;
        // The same unresolved-pending guard as the earlier checks means a concurrent resolver
        // between the read and this update produces zero rows.
        try (PreparedStatement update = connection.prepareStatement("""
                UPDATE academic_source_revision SET resolution=?, resolved_at=?
                WHERE id=? AND decision='NEEDS_CONFIRMATION' AND resolved_at IS NULL
                """)) {
            update.setString(1, resolution);
            update.setString(2, resolvedAt.toString());
            update.setString(3, revisionId);
            rows = update.executeUpdate();
        }
        // Zero rows means another resolver finished first (STALE_CARD). More than one row means
        // the id matched several rows (ROWS_MISMATCH). Neither case counts as recorded.
        if (rows != 1) {
            return new ResolutionResult(rows == 0 ? ResolutionStatus.STALE_CARD : ResolutionStatus.ROWS_MISMATCH,
                    0, revisionId, assignmentId, false, assignmentDueAt);
        }
        // A dismissal gives DISMISSED, an acceptance that moved the due date gives APPLIED, and an
        // acceptance without a move gives RECORDED_ONLY. Here affectedRows is always 1.
        ResolutionStatus status = "DISMISSED".equals(resolution) ? ResolutionStatus.DISMISSED
                : dueAtChanged ? ResolutionStatus.APPLIED : ResolutionStatus.RECORDED_ONLY;
        return new ResolutionResult(status, rows, revisionId, assignmentId, dueAtChanged, assignmentDueAt);
    }

    /**
     * Returns the assignment whatever its state, so the caller decides with open(). due_at must
     * hold an ISO-8601 instant, because Instant.parse rejects anything else.
     */
    private static Optional<LinkedAssignment> linkedAssignment(Connection connection,
                                                               String assignmentId) throws Exception {
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT id, due_at, instructions, state FROM assignment WHERE id=?")) {
            query.setString(1, assignmentId);
            try (ResultSet row = query.executeQuery()) {
                if (!row.next()) {
                    return Optional.empty();
                }
                String instructions = row.getString(3);
                return Optional.of(new LinkedAssignment(row.getString(1), Instant.parse(row.getString(2)),
                        instructions != null && instructions.startsWith(AUTO_SOURCE_PREFIX), row.getString(4)));
            }
        }
    }

    /**
     * The predicate is spliced into the SQL text, and the callers in this class pass only fixed
     * literals. It may hold at most one placeholder, which is bound to parameter. The left join
     * keeps revisions whose assignment is gone or was never set.
     */
    private static Optional<ChangeCard> card(Connection connection, String predicate,
                                             String parameter) throws Exception {
        // The \s escape keeps the space after WHERE, because a text block would otherwise strip
        // trailing whitespace and run WHERE into the predicate.
        try (PreparedStatement query = connection.prepareStatement(
                """
                SELECT r.id, r.connector_id, r.title, r.change_kind, r.decision, r.conflict_code,
                       r.old_due_at, r.new_due_at, r.assignment_id, r.collection_status, r.stale, r.observed_at,
                       r.resolution, a.title, a.due_at, a.instructions, a.state
                FROM academic_source_revision r
                LEFT JOIN assignment a ON a.id = r.assignment_id
                WHERE\s
                """
                + predicate
                + """
                ORDER BY CASE WHEN r.decision='NEEDS_CONFIRMATION' THEN 0 ELSE 1 END,
                         r.recorded_at DESC, r.id DESC LIMIT 1
                """)) {
            // latestCard passes null because its predicate has no placeholder; binding index 1
            // there would fail.
            if (parameter != null) {
                query.setString(1, parameter);
            }
            try (ResultSet row = query.executeQuery()) {
                if (!row.next()) {
                    return Optional.empty();
                }
                String instructions = row.getString(16);
                String assignmentTitle = row.getString(14);
                String state = row.getString(17);
                // A joined row counts as linked when it exists (non-null title) and is not
                // completed or dismissed. A null state counts as open here, whereas
                // LinkedAssignment.open treats a null state as closed.
                boolean linked = assignmentTitle != null
                        && (state == null || !"COMPLETED".equals(state) && !"DISMISSED".equals(state));
                // The column indexes follow the SELECT list above. assignmentSourceManaged is
                // computed from instructions even when the assignment is closed and its title and
                // due date are hidden.
                return Optional.of(new ChangeCard(row.getString(1), row.getString(2), row.getString(3),
                        row.getString(4), row.getString(5), row.getString(6),
                        optionalInstant(row.getString(7)), optionalInstant(row.getString(8)),
                        Optional.ofNullable(row.getString(9)),
                        linked ? Optional.of(assignmentTitle) : Optional.empty(),
                        linked ? optionalInstant(row.getString(15)) : Optional.empty(),
                        instructions != null && instructions.startsWith(AUTO_SOURCE_PREFIX),
                        row.getString(10), row.getInt(11) == 1, Instant.parse(row.getString(12)),
                        Optional.ofNullable(row.getString(13))));
            }
        }
    }

    /**
     * Uses the same filter as latestCard but orders only by recording time, so a newer auto-apply
     * beats an older pending one. assignmentChanged is always false, because the revision row does
     * not store it.
     */
    public Optional<Outcome> latestOutcome() {
        try {
            return database.read(connection -> {
                try (PreparedStatement query = connection.prepareStatement("""
                        SELECT decision, change_kind, conflict_code, title, old_due_at, new_due_at,
                               assignment_id, observed_at
                        FROM academic_source_revision
                        WHERE decision='AUTO_APPLY'
                           OR (decision='NEEDS_CONFIRMATION' AND resolved_at IS NULL)
                        ORDER BY recorded_at DESC, id DESC LIMIT 1
                        """);
                     ResultSet row = query.executeQuery()) {
                    return row.next() ? Optional.of(outcome(row, false)) : Optional.empty();
                }
            });
        } catch (Exception failure) {
            throw new IllegalStateException("academic change evidence unavailable", failure);
        }
    }

    private Outcome ingest(Connection connection, RevisionInput input, Assignment proposal) throws Exception {
        // When the latest revision has the same connector, key, hash, collection status and
        // stale flag, the input is reported as UNCHANGED and nothing is written. An older match
        // is a revert: it is decided against the latest revision and its row is replaced. The
        // hash is compared lowercased because it is stored lowercased.
        Optional<StoredRevision> duplicate = revisionByHash(connection, input);
        // The latest revision is the one with the highest observed_at, with ties broken by
        // recorded_at and then id. The policy compares the input against this row.
        Optional<StoredRevision> previous = latestRevision(connection, input);
        // The ids are compared through Optional.map, so when there is no latest revision the
        // comparison is false and the input is processed normally.
        if (duplicate.isPresent() && duplicate.map(StoredRevision::id).equals(previous.map(StoredRevision::id))) {
            StoredRevision stored = duplicate.get();
            return new Outcome(AcademicSourceChangePolicy.DecisionType.UNCHANGED, stored.changeKind(),
                    "SAME_SOURCE_HASH", stored.title(), stored.oldDueAt(), stored.dueAt(),
                    stored.assignmentId(), false, stored.observedAt());
        }
        // This lookup uses the previous revision's assignment link, so it must run after
        // latestRevision.
        Optional<StoredAssignment> current = currentAssignment(connection, input, previous);
        AcademicSourceChangePolicy.RevisionSnapshot incoming = snapshot(input);
        // Same hash as the latest revision, with the status moving from non-COMPLETE to COMPLETE.
        // For example, PARTIAL then COMPLETE with an identical hash hides the earlier snapshot, so
        // the policy judges the complete data as a first observation.
        boolean completenessUpgrade = previous
                .filter(value -> value.sourceHash().equalsIgnoreCase(input.sourceHash())
                        && !"COMPLETE".equals(value.collectionStatus()) && "COMPLETE".equals(input.collectionStatus()))
                .isPresent();
        Optional<AcademicSourceChangePolicy.RevisionSnapshot> earlier = completenessUpgrade
                ? Optional.empty() : previous.map(StoredRevision::snapshot);
        Optional<AcademicSourceChangePolicy.ManagedAssignment> managed = current.map(StoredAssignment::managed);
        AcademicSourceChangePolicy.Decision decision = policy.decide(
                earlier, incoming, managed, input.allowAutoApply());
        String assignmentId = current.map(StoredAssignment::id).orElse(null);
        // An auto-apply is held for confirmation while another connector has an unresolved,
        // different deadline pending for the same assignment.
        if (decision.type() == AcademicSourceChangePolicy.DecisionType.AUTO_APPLY && assignmentId != null
                && input.dueAt().isPresent()
                && hasCrossSourceDeadlineConflict(connection, assignmentId, input.connectorId(), input.dueAt().get())) {
            decision = new AcademicSourceChangePolicy.Decision(
                    AcademicSourceChangePolicy.DecisionType.NEEDS_CONFIRMATION,
                    AcademicSourceChangePolicy.ChangeKind.CONFLICT, "CROSS_SOURCE_DEADLINE_CONFLICT");
        }

        boolean assignmentChanged = false;
        if (decision.type() == AcademicSourceChangePolicy.DecisionType.AUTO_APPLY) {
            if (current.isEmpty()) {
                // Auto-apply with no open assignment creates one from the proposal. A missing or
                // mismatched proposal aborts the whole ingest with IllegalArgumentException.
                if (proposal == null || !proposal.stableSourceId().equals(input.stableSourceId())) {
                    throw new IllegalArgumentException("trusted source creation requires a matching assignment");
                }
                insertAssignment(connection, proposal);
                assignmentId = proposal.id();
            } else {
                // An auto-apply against an existing assignment needs a due date in the input;
                // orElseThrow raises NoSuchElementException if it is empty.
                Instant newDue = input.dueAt().orElseThrow();
                // Compare-and-set on the due date and title read earlier plus the marker. If the
                // assignment was edited since the read, zero rows change, and the decision is
                // downgraded to a conflict that needs confirmation.
                try (PreparedStatement update = connection.prepareStatement("""
                        UPDATE assignment SET due_at=?
                        WHERE id=? AND due_at=? AND title=? AND substr(instructions, 1, 17)='[AUTO_BLACKBOARD]'
                        """)) {
                    update.setString(1, newDue.toString());
                    update.setString(2, current.get().id());
                    update.setString(3, current.get().dueAt().toString());
                    update.setString(4, current.get().title());
                    if (update.executeUpdate() != 1) {
                        decision = new AcademicSourceChangePolicy.Decision(
                                AcademicSourceChangePolicy.DecisionType.NEEDS_CONFIRMATION,
                                AcademicSourceChangePolicy.ChangeKind.CONFLICT,
                                "ASSIGNMENT_CHANGED_DURING_UPDATE");
                    } else {
                        assignmentChanged = true;
                    }
                }
            }
            // Checked again because the guarded update above may have downgraded the decision.
            // Both creation and a successful due-date move end here with the review entry accepted
            // and assignmentChanged true.
            if (decision.type() == AcademicSourceChangePolicy.DecisionType.AUTO_APPLY) {
                markReviewAccepted(connection, input);
                assignmentChanged = true;
            }
        }
        // Covers pending decisions from the policy, the cross-source downgrade and the
        // concurrent-edit downgrade.
        if (decision.type() == AcademicSourceChangePolicy.DecisionType.NEEDS_CONFIRMATION) {
            markReviewPending(connection, input);
        }

        // The revision id is a name-based UUID over connector, logical key, lowercased-or-not
        // hash, collection status and stale flag, so the same observation always maps to the same
        // id. Changing the fields or their newline-separated order changes every future id. A
        // revert keeps the id of the row it replaces, so references to that row stay valid.
        String revisionId = duplicate.map(StoredRevision::id).orElse("source-revision-" + UUID.nameUUIDFromBytes(
                (input.connectorId() + '\n' + input.logicalSourceKey() + '\n' + input.sourceHash()
                        + '\n' + input.collectionStatus() + '\n' + input.stale())
                        .getBytes(StandardCharsets.UTF_8)));
        // Recording time is taken after the decision, and readers use it to order revisions.
        Instant recordedAt = Instant.now();
        // The old due date comes from the previous revision of this source, not from the
        // assignment row.
        Instant oldDue = previous.flatMap(StoredRevision::dueAt).orElse(null);
        Instant newDue = input.dueAt().orElse(null);
        // INSERT OR REPLACE overwrites a row with the same id. A replaced revert gets a fresh
        // recorded_at and decision, and its previous_revision_id now points at the latest
        // revision.
        try (PreparedStatement insert = connection.prepareStatement("""
                INSERT OR REPLACE INTO academic_source_revision(
                    id, connector_id, logical_source_key, stable_source_id, source_hash, candidate_kind,
                    title, safe_details_json, due_at, previous_revision_id, assignment_id, decision,
                    change_kind, conflict_code, old_due_at, new_due_at, collection_status, stale,
                    observed_at, recorded_at
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """)) {
            int index = 1;
            insert.setString(index++, revisionId);
            insert.setString(index++, input.connectorId());
            insert.setString(index++, input.logicalSourceKey());
            insert.setString(index++, input.stableSourceId());
            // Stored lowercased so that revisionByHash, which lowercases its lookup value, finds
            // it.
            insert.setString(index++, input.sourceHash().toLowerCase());
            insert.setString(index++, input.candidateKind());
            insert.setString(index++, input.title());
            insert.setString(index++, input.safeDetailsJson());
            insert.setString(index++, newDue == null ? null : newDue.toString());
            insert.setString(index++, previous.map(StoredRevision::id).orElse(null));
            insert.setString(index++, assignmentId);
            insert.setString(index++, decision.type().name());
            insert.setString(index++, decision.kind().name());
            // A conflict code is stored only for pending decisions, and other reason codes appear
            // only in the returned Outcome. latestOutcome reads a missing code back as "RECORDED".
            insert.setString(index++, decision.type() == AcademicSourceChangePolicy.DecisionType.NEEDS_CONFIRMATION
                    ? decision.reasonCode() : null);
            insert.setString(index++, oldDue == null ? null : oldDue.toString());
            insert.setString(index++, newDue == null ? null : newDue.toString());
            insert.setString(index++, input.collectionStatus());
            insert.setInt(index++, input.stale() ? 1 : 0);
            insert.setString(index++, input.observedAt().toString());
            insert.setString(index, recordedAt.toString());
            insert.executeUpdate();
        }
        // Keeps one row per connector and logical key, pointing at the revision just written. An
        // ingest with stale false clears the stale flag that markConnectorUnavailable set.
        try (PreparedStatement state = connection.prepareStatement("""
                INSERT INTO academic_source_collection_state(
                    connector_id, logical_source_key, last_revision_id, collection_status, stale, updated_at
                ) VALUES (?, ?, ?, ?, ?, ?)
                ON CONFLICT(connector_id, logical_source_key) DO UPDATE SET
                    last_revision_id=excluded.last_revision_id,
                    collection_status=excluded.collection_status,
                    stale=excluded.stale,
                    updated_at=excluded.updated_at
                """)) {
            state.setString(1, input.connectorId());
            state.setString(2, input.logicalSourceKey());
            state.setString(3, revisionId);
            state.setString(4, input.collectionStatus());
            state.setInt(5, input.stale() ? 1 : 0);
            state.setString(6, recordedAt.toString());
            state.executeUpdate();
        }
        return new Outcome(decision.type(), decision.kind(), decision.reasonCode(), input.title(),
                Optional.ofNullable(oldDue), Optional.ofNullable(newDue), Optional.ofNullable(assignmentId),
                assignmentChanged, input.observedAt());
    }

    /**
     * Matches any past revision of this source with the same lowercased hash, status and stale
     * flag, not only the latest one. With no ORDER BY, the first row the database yields is used.
     */
    private static Optional<StoredRevision> revisionByHash(Connection connection,
                                                           RevisionInput input) throws Exception {
        try (PreparedStatement query = connection.prepareStatement("""
                SELECT id, title, due_at, assignment_id, decision, change_kind, old_due_at, observed_at,
                       source_hash, safe_details_json, collection_status, stale
                FROM academic_source_revision
                WHERE connector_id=? AND logical_source_key=? AND source_hash=?
                  AND collection_status=? AND stale=?
                """)) {
            query.setString(1, input.connectorId());
            query.setString(2, input.logicalSourceKey());
            query.setString(3, input.sourceHash().toLowerCase());
            query.setString(4, input.collectionStatus());
            query.setInt(5, input.stale() ? 1 : 0);
            try (ResultSet row = query.executeQuery()) {
                return row.next() ? Optional.of(storedRevision(row)) : Optional.empty();
            }
        }
    }

    private static Optional<StoredRevision> latestRevision(Connection connection,
                                                           RevisionInput input) throws Exception {
        try (PreparedStatement query = connection.prepareStatement("""
                SELECT id, title, due_at, assignment_id, decision, change_kind, old_due_at, observed_at,
                       source_hash, safe_details_json, collection_status, stale
                FROM academic_source_revision
                WHERE connector_id=? AND logical_source_key=?
                ORDER BY observed_at DESC, recorded_at DESC, id DESC LIMIT 1
                """)) {
            query.setString(1, input.connectorId());
            query.setString(2, input.logicalSourceKey());
            try (ResultSet row = query.executeQuery()) {
                return row.next() ? Optional.of(storedRevision(row)) : Optional.empty();
            }
        }
    }

    /**
     * Lookup order: the assignment linked to the previous revision, then a message thread whose
     * correlation key equals the logical source key, then the open assignment with this stable
     * source id and the lowest id. Only open assignments are returned. A known id that points to a
     * closed assignment yields empty and does not fall back to the stable id.
     */
    private static Optional<StoredAssignment> currentAssignment(Connection connection, RevisionInput input,
                                                                Optional<StoredRevision> previous) throws Exception {
        String knownId = previous.flatMap(StoredRevision::assignmentId).orElse(null);
        if (knownId == null) {
            try (PreparedStatement linked = connection.prepareStatement("""
                    SELECT linked_assignment_id FROM academic_message_thread
                    WHERE correlation_key=? AND linked_assignment_id IS NOT NULL
                    """)) {
                linked.setString(1, input.logicalSourceKey());
                try (ResultSet row = linked.executeQuery()) {
                    // If several threads match, the first row returned is used.
                    if (row.next()) {
                        knownId = row.getString(1);
                    }
                }
            }
        }
        String sql = knownId == null
                ? """
                        SELECT id, title, due_at, instructions FROM assignment
                        WHERE stable_source_id=? AND state NOT IN ('COMPLETED','DISMISSED') ORDER BY id LIMIT 1
                        """
                : """
                        SELECT id, title, due_at, instructions FROM assignment
                        WHERE id=? AND state NOT IN ('COMPLETED','DISMISSED')
                        """;
        try (PreparedStatement query = connection.prepareStatement(sql)) {
            query.setString(1, knownId == null ? input.stableSourceId() : knownId);
            try (ResultSet row = query.executeQuery()) {
                // autoManaged needs the full "[AUTO_BLACKBOARD]" marker, which is longer than the
                // prefix used for cards and resolutions.
                return row.next()
                        ? Optional.of(new StoredAssignment(row.getString(1), row.getString(2),
                        Instant.parse(row.getString(3)),
                        row.getString(4) != null && row.getString(4).startsWith("[AUTO_BLACKBOARD]")))
                        : Optional.empty();
            }
        }
    }

    /**
     * The dates are compared as text. This works because this class writes every new_due_at with
     * Instant.toString, the same form as the bound value.
     */
    private static boolean hasCrossSourceDeadlineConflict(Connection connection, String assignmentId,
                                                          String connectorId, Instant newDueAt) throws Exception {
        try (PreparedStatement query = connection.prepareStatement("""
                SELECT 1 FROM academic_source_revision
                WHERE assignment_id=? AND connector_id<>? AND new_due_at IS NOT NULL AND new_due_at<>?
                  AND decision='NEEDS_CONFIRMATION' AND resolved_at IS NULL
                LIMIT 1
                """)) {
            query.setString(1, assignmentId);
            query.setString(2, connectorId);
            // Only pending rows from other connectors that carry a different new due date count;
            // an equal date is no conflict.
            query.setString(3, newDueAt.toString());
            try (ResultSet row = query.executeQuery()) {
                return row.next();
            }
        }
    }

    /**
     * Inserts the proposal exactly as given, including its instructions, which decide later
     * whether ingest treats the row as source-managed.
     */
    private static void insertAssignment(Connection connection, Assignment assignment) throws Exception {
        try (PreparedStatement insert = connection.prepareStatement("""
                INSERT INTO assignment(id, course_id, stable_source_id, title, instructions, rubric,
                                       due_at, submission_requirements, state, graded)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """)) {
            insert.setString(1, assignment.id());
            insert.setString(2, assignment.courseId());
            insert.setString(3, assignment.stableSourceId());
            insert.setString(4, assignment.title());
            insert.setString(5, assignment.instructions());
            insert.setString(6, assignment.rubric());
            insert.setString(7, assignment.dueAt().toString());
            insert.setString(8, assignment.submissionRequirements());
            insert.setString(9, assignment.state());
            insert.setInt(10, assignment.graded() ? 1 : 0);
            insert.executeUpdate();
        }
    }

    /**
     * Only entries still PENDING become ACCEPTED; dismissed or already accepted entries keep their
     * state and time.
     */
    private static void markReviewAccepted(Connection connection, RevisionInput input) throws Exception {
        try (PreparedStatement update = connection.prepareStatement("""
                UPDATE review_inbox SET state='ACCEPTED', reviewed_at=?
                WHERE candidate_kind=? AND stable_source_id=? AND state='PENDING'
                """)) {
            update.setString(1, Instant.now().toString());
            update.setString(2, input.candidateKind());
            update.setString(3, input.stableSourceId());
            update.executeUpdate();
        }
    }

    /**
     * Reopens every matching entry except dismissed ones, so an entry accepted earlier becomes
     * PENDING again and loses its reviewed_at.
     */
    private static void markReviewPending(Connection connection, RevisionInput input) throws Exception {
        try (PreparedStatement update = connection.prepareStatement("""
                UPDATE review_inbox SET state='PENDING', reviewed_at=NULL
                WHERE candidate_kind=? AND stable_source_id=? AND state<>'DISMISSED'
                """)) {
            update.setString(1, input.candidateKind());
            update.setString(2, input.stableSourceId());
            update.executeUpdate();
        }
    }

    /**
     * Authoritative requires both the caller's flag and COMPLETE collection. Uncertain is set by
     * the caller's flag, by staleness, or by any non-COMPLETE status. For example, a PARTIAL input
     * is never authoritative and always uncertain.
     */
    private static AcademicSourceChangePolicy.RevisionSnapshot snapshot(RevisionInput input) {
        return new AcademicSourceChangePolicy.RevisionSnapshot(input.sourceHash(), input.title(),
                input.dueAt(), input.observedAt(),
                input.authoritative() && "COMPLETE".equals(input.collectionStatus()),
                input.uncertain() || input.stale() || !"COMPLETE".equals(input.collectionStatus()));
    }

    /**
     * The column indexes must follow the SELECT lists in revisionByHash and latestRevision.
     * valueOf throws on decision or change-kind names that the enums do not define.
     */
    private static StoredRevision storedRevision(ResultSet row) throws Exception {
        return new StoredRevision(row.getString(1), row.getString(2), optionalInstant(row.getString(3)),
                Optional.ofNullable(row.getString(4)),
                AcademicSourceChangePolicy.DecisionType.valueOf(row.getString(5)),
                AcademicSourceChangePolicy.ChangeKind.valueOf(row.getString(6)),
                optionalInstant(row.getString(7)), Instant.parse(row.getString(8)),
                row.getString(9), row.getString(10), row.getString(11), row.getInt(12) == 1);
    }

    /**
     * Maps a null conflict code to "RECORDED" so the Outcome always has a reason; the changed flag
     * is taken from the caller.
     */
    private static Outcome outcome(ResultSet row, boolean changed) throws Exception {
        return new Outcome(AcademicSourceChangePolicy.DecisionType.valueOf(row.getString(1)),
                AcademicSourceChangePolicy.ChangeKind.valueOf(row.getString(2)),
                row.getString(3) == null ? "RECORDED" : row.getString(3), row.getString(4),
                optionalInstant(row.getString(5)), optionalInstant(row.getString(6)),
                Optional.ofNullable(row.getString(7)), changed, Instant.parse(row.getString(8)));
    }

    /**
     * Both null and blank columns count as no date; any other text must be an ISO-8601 instant.
     */
    private static Optional<Instant> optionalInstant(String value) {
        return value == null || value.isBlank() ? Optional.empty() : Optional.of(Instant.parse(value));
    }

    /**
     * The hash must be exactly 64 hexadecimal characters in either case; for example, a
     * 63-character value is rejected. safeDetailsJson and the boolean flags are not checked.
     */
    private static void requireInput(RevisionInput input) {
        if (input == null || input.connectorId() == null || input.connectorId().isBlank()
                || input.logicalSourceKey() == null || input.logicalSourceKey().isBlank()
                || input.stableSourceId() == null || input.stableSourceId().isBlank()
                || input.sourceHash() == null || !input.sourceHash().matches("[a-fA-F0-9]{64}")
                || input.candidateKind() == null || input.candidateKind().isBlank()
                || input.title() == null || input.title().isBlank()
                || input.dueAt() == null || input.observedAt() == null
                || input.collectionStatus() == null
                || !"COMPLETE".equals(input.collectionStatus()) && !"PARTIAL".equals(input.collectionStatus())
                && !"BLOCKED".equals(input.collectionStatus()) && !"EXPIRED".equals(input.collectionStatus())) {
            throw new IllegalArgumentException("source revision input is invalid");
        }
    }

    /**
     * Source observation as received; the collection status must be COMPLETE, PARTIAL, BLOCKED or
     * EXPIRED to pass requireInput.
     */
    public record RevisionInput(String connectorId, String logicalSourceKey, String stableSourceId, String sourceHash,
                                String candidateKind, String title, String safeDetailsJson, Optional<Instant> dueAt,
                                Instant observedAt, boolean authoritative, boolean uncertain, boolean allowAutoApply,
                                String collectionStatus, boolean stale) {
        /**
         * Blank details become "{}" and a null due date becomes empty, so later code can call
         * dueAt() methods without null checks.
         */
        public RevisionInput {
            safeDetailsJson = safeDetailsJson == null || safeDetailsJson.isBlank()
                    ? "{}" : safeDetailsJson;
            dueAt = dueAt == null ? Optional.empty() : dueAt;
        }
    }

    /**
     * Result of an ingest. The optional fields are normalised from null to empty so callers never
     * see null.
     */
    public record Outcome(AcademicSourceChangePolicy.DecisionType decision,
                          AcademicSourceChangePolicy.ChangeKind changeKind, String reasonCode, String title,
                          Optional<Instant> oldDueAt, Optional<Instant> newDueAt, Optional<String> assignmentId,
                          boolean assignmentChanged, Instant observedAt) {
        public Outcome {
            oldDueAt = oldDueAt == null ? Optional.empty() : oldDueAt;
            newDueAt = newDueAt == null ? Optional.empty() : newDueAt;
            assignmentId = assignmentId == null ? Optional.empty() : assignmentId;
        }
    }

    /**
     * Open assignment as the policy sees it; autoManaged reflects the "[AUTO_BLACKBOARD]" marker.
     */
    private record StoredAssignment(String id, String title, Instant dueAt, boolean autoManaged) {
        AcademicSourceChangePolicy.ManagedAssignment managed() {
            return new AcademicSourceChangePolicy.ManagedAssignment(id, title, dueAt, autoManaged);
        }
    }

    /**
     * Columns of a stored revision as needed for duplicate detection and the policy's earlier
     * snapshot.
     */
    private record StoredRevision(String id, String title, Optional<Instant> dueAt, Optional<String> assignmentId,
                                  AcademicSourceChangePolicy.DecisionType decision,
                                  AcademicSourceChangePolicy.ChangeKind changeKind, Optional<Instant> oldDueAt,
                                  Instant observedAt, String sourceHash, String safeDetailsJson,
                                  String collectionStatus, boolean stale) {
        /**
         * The input's authoritative and uncertain flags are not stored, so a stored revision
         * counts as authoritative whenever it was COMPLETE, and as uncertain only when it was
         * stale or incomplete.
         */
        AcademicSourceChangePolicy.RevisionSnapshot snapshot() {
            return new AcademicSourceChangePolicy.RevisionSnapshot(sourceHash, title, dueAt, observedAt,
                    "COMPLETE".equals(collectionStatus), stale || !"COMPLETE".equals(collectionStatus));
        }
    }

    private record LinkedAssignment(String id, Instant dueAt, boolean sourceManaged, String state) {
        /**
         * A null state counts as closed, so resolveOne will not move the due date of such an
         * assignment.
         */
        boolean open() {
            return state != null && !"COMPLETED".equals(state) && !"DISMISSED".equals(state);
        }
    }

    /**
     * STALE_CARD covers a revision already resolved, a concurrent resolver, and an assignment
     * edited during acceptance.
     */
    public enum ResolutionStatus {
        APPLIED, RECORDED_ONLY, DISMISSED, STALE_CARD, NOT_PENDING, NOT_FOUND, ROWS_MISMATCH
    }

    /**
     * affectedRows is 1 only when the revision row was resolved, and 0 otherwise.
     */
    public record ResolutionResult(ResolutionStatus status, int affectedRows, String revisionId,
                                   Optional<String> assignmentId, boolean dueAtChanged,
                                   Optional<Instant> assignmentDueAt) {
        public ResolutionResult {
            assignmentId = assignmentId == null ? Optional.empty() : assignmentId;
            assignmentDueAt = assignmentDueAt == null ? Optional.empty() : assignmentDueAt;
        }

        /**
         * True exactly for the three statuses reached after the revision row was updated.
         */
        public boolean recorded() {
            return status == ResolutionStatus.APPLIED || status == ResolutionStatus.RECORDED_ONLY
                    || status == ResolutionStatus.DISMISSED;
        }
    }

    public record ChangeCard(String revisionId, String connectorId, String title,
                             String changeKind, String decision, String reasonCode,
                             Optional<Instant> oldDueAt, Optional<Instant> newDueAt,
                             Optional<String> assignmentId, Optional<String> assignmentTitle,
                             Optional<Instant> assignmentDueAt, boolean assignmentSourceManaged,
                             String collectionStatus, boolean stale, Instant observedAt,
                             Optional<String> resolution) {
        public ChangeCard {
            oldDueAt = oldDueAt == null ? Optional.empty() : oldDueAt;
            newDueAt = newDueAt == null ? Optional.empty() : newDueAt;
            assignmentId = assignmentId == null ? Optional.empty() : assignmentId;
            assignmentTitle = assignmentTitle == null ? Optional.empty() : assignmentTitle;
            assignmentDueAt = assignmentDueAt == null ? Optional.empty() : assignmentDueAt;
            resolution = resolution == null ? Optional.empty() : resolution;
        }

        // True when an auto-applied, non-degraded change is still reflected in the linked
        // source-managed assignment's current due date.
        public boolean planAdjusted() {
            return "AUTO_APPLY".equals(decision) && !degraded() && assignmentSourceManaged
                    && newDueAt.isPresent() && assignmentDueAt.equals(newDueAt);
        }

        /**
         * Stale or collected from an incomplete source; planAdjusted ignores such cards.
         */
        public boolean degraded() {
            return stale || !"COMPLETE".equals(collectionStatus);
        }

        /**
         * Still waiting for the user: pending decision with no stored resolution.
         */
        public boolean pending() {
            return "NEEDS_CONFIRMATION".equals(decision) && resolution.isEmpty();
        }
    }
}
