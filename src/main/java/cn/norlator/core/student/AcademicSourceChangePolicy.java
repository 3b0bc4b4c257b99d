package cn.norlator.core.student;

import java.time.Instant;
import java.util.Optional;

/**
 * Decides what to do with a new revision of a course source, such as an assignment whose deadline
 * moved: record it, apply it to the assignment the source manages, or ask the student first.
 */
public final class AcademicSourceChangePolicy {
    /**
     * Checks run in a fixed order: matching hash, local-edit conflict, record-only, then the trust
     * gates. A matching hash wins even over a conflict.
     */
    public Decision decide(Optional<RevisionSnapshot> earlier, RevisionSnapshot incoming,
                           Optional<ManagedAssignment> managed, boolean allowAutoApply) {
        // Stored hashes are lower case while incoming ones may not be.
        if (earlier.isPresent() && earlier.get().sourceHash().equalsIgnoreCase(incoming.sourceHash())) {
            // The kind is always NEW here; only the UNCHANGED type carries meaning.
            return new Decision(DecisionType.UNCHANGED, ChangeKind.NEW, "SAME_SOURCE_HASH");
        }
        // A source-managed assignment whose due date no longer matches the last trusted revision
        // was edited locally, and a source change must not overwrite that edit. Titles are never
        // applied, so they prove nothing.
        if (earlier.filter(value -> value.authoritative() && !value.degraded()).isPresent()
                && managed.isPresent() && managed.get().autoManaged()
                && !earlier.get().dueAt().equals(Optional.of(managed.get().dueAt()))) {
            // A trusted earlier revision with no due date never equals Optional.of(dueAt), so it
            // also ends here as CONFLICT.
            return new Decision(DecisionType.NEEDS_CONFIRMATION, ChangeKind.CONFLICT, "ASSIGNMENT_EDITED_LOCALLY");
        }
        // The open managed assignment's due date is the baseline; without one, the earlier revision's.
        Optional<Instant> baseline = managed.map(ManagedAssignment::dueAt)
                .or(() -> earlier.flatMap(RevisionSnapshot::dueAt));
        // Example: baseline D1, incoming D2 gives DEADLINE_CHANGED; incoming D1 with a new hash
        // gives REQUIREMENT_CHANGED. An incoming revision with no due date against a dated
        // baseline counts as DEADLINE_CHANGED.
        ChangeKind kind = earlier.isEmpty() && managed.isEmpty() ? ChangeKind.NEW
                : !baseline.equals(incoming.dueAt()) ? ChangeKind.DEADLINE_CHANGED
                : earlier.isPresent() ? ChangeKind.REQUIREMENT_CHANGED : ChangeKind.NEW;
        // Only a first observation creates the assignment; a later one with no open assignment,
        // such as a completed one, is recorded.
        if (earlier.isPresent() && managed.isEmpty()) {
            return new Decision(DecisionType.RECORDED, kind, "RECORDED");
        }
        // Only the first failing gate becomes the reason; null means every gate passed.
        String gate = !allowAutoApply ? "AUTO_APPLY_NOT_ALLOWED"
                : !incoming.authoritative() ? "SOURCE_NOT_AUTHORITATIVE"
                : incoming.degraded() ? "SOURCE_DEGRADED"
                : incoming.dueAt().isEmpty() ? "DUE_DATE_MISSING"
                : managed.isPresent() && !managed.get().autoManaged() ? "ASSIGNMENT_NOT_SOURCE_MANAGED"
                : null;
        // With no managed assignment, applying means creating it; on an existing one only the
        // deadline is ever applied.
        if (gate == null && (managed.isEmpty() || kind == ChangeKind.DEADLINE_CHANGED)) {
            // When managed is empty, earlier is empty too (the other case returned above), so the
            // kind here is NEW.
            return new Decision(DecisionType.AUTO_APPLY, kind, "RECORDED");
        }
        if (kind == ChangeKind.DEADLINE_CHANGED) {
            // gate is never null here: a passing gate with DEADLINE_CHANGED returned above.
            return new Decision(DecisionType.NEEDS_CONFIRMATION, kind, gate);
        }
        if (kind == ChangeKind.REQUIREMENT_CHANGED) {
            // Requirement changes are never applied, even when every gate passes.
            return new Decision(DecisionType.NEEDS_CONFIRMATION, kind, "REQUIREMENT_CHANGED");
        }
        // Reached for NEW that fails a gate, or a managed assignment whose date already matches.
        return new Decision(DecisionType.RECORDED, kind, "RECORDED");
    }

    public record Decision(DecisionType type, ChangeKind kind, String reasonCode) {
    }

    public enum DecisionType {
        RECORDED,
        UNCHANGED,
        AUTO_APPLY,
        NEEDS_CONFIRMATION
    }

    public enum ChangeKind {
        NEW,
        DEADLINE_CHANGED,
        REQUIREMENT_CHANGED,
        CONFLICT
    }

    /** What one observation of a source said, and how far it can be trusted. */
    public record RevisionSnapshot(String sourceHash, String title, Optional<Instant> dueAt, Instant observedAt,
                                   boolean authoritative, boolean degraded) {
    }

    /** The open assignment a source is linked to; autoManaged when the source created it. */
    public record ManagedAssignment(String id, String title, Instant dueAt, boolean autoManaged) {
    }
}
