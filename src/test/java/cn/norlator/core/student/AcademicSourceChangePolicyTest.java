/*
 * Unit-tests AcademicSourceChangePolicy.decide with hand-built revision snapshots and managed
 * assignments. Each case checks the decision type and change kind for matching hashes, first
 * observations, deadline moves, failed auto-apply gates, content changes and local due-date edits.
 * The helpers build snapshots that differ only in hash, title, due date and trust flags, so each
 * case drives one branch of decide.
 */
package cn.norlator.core.student;

import cn.norlator.core.student.AcademicSourceChangePolicy.ChangeKind;
import cn.norlator.core.student.AcademicSourceChangePolicy.Decision;
import cn.norlator.core.student.AcademicSourceChangePolicy.DecisionType;
import cn.norlator.core.student.AcademicSourceChangePolicy.ManagedAssignment;
import cn.norlator.core.student.AcademicSourceChangePolicy.RevisionSnapshot;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class AcademicSourceChangePolicyTest {
    /**
     * Two distinct deadlines; decide only asks whether due dates are equal.
     */
    private static final Instant D1 = Instant.parse("2026-03-01T23:59:00Z");
    private static final Instant D2 = Instant.parse("2026-03-08T23:59:00Z");
    private final AcademicSourceChangePolicy policy = new AcademicSourceChangePolicy();

    /**
     * observedAt is fixed at D1 because decide never reads it, and a null due becomes an empty
     * Optional.
     */
    private static RevisionSnapshot snapshot(String hash, String title, Instant due, boolean authoritative,
                                             boolean degraded) {
        return new RevisionSnapshot(hash, title, Optional.ofNullable(due), D1, authoritative, degraded);
    }

    /**
     * Authoritative and not degraded, so it passes both trust gates in decide.
     */
    private static RevisionSnapshot trusted(String hash, Instant due) {
        return snapshot(hash, "Essay", due, true, false);
    }

    private static Optional<ManagedAssignment> managed(String title, Instant due, boolean autoManaged) {
        return Optional.of(new ManagedAssignment("a1", title, due, autoManaged));
    }

    /**
     * Every NEEDS_CONFIRMATION path in decide carries a reason code, so a null one fails the test.
     */
    private void assertDecision(DecisionType type, ChangeKind kind, Decision decision) {
        assertEquals(type, decision.type());
        assertEquals(kind, decision.kind());
        if (type == DecisionType.NEEDS_CONFIRMATION) assertNotNull(decision.reasonCode());
    }

    @Test
    void sameHashIgnoringCaseIsUnchanged() {
        // The hash check runs before everything else, so the differing due dates are never looked
        // at.
        assertEquals(DecisionType.UNCHANGED, policy.decide(Optional.of(trusted("abc", D1)), trusted("ABC", D2),
                managed("Essay", D1, true), true).type());
    }

    @Test
    void theOpenManagedDueDateIsTheBaseline() {
        // No earlier revision and an open assignment already at D1: the kind falls through to NEW,
        // and with nothing to apply to an existing assignment the result is RECORDED.
        assertDecision(DecisionType.RECORDED, ChangeKind.NEW,
                policy.decide(Optional.empty(), trusted("b", D1), managed("Essay", D1, true), true));
        // A degraded earlier revision that was never applied is neither the baseline nor a sign of an edit.
        assertDecision(DecisionType.AUTO_APPLY, ChangeKind.DEADLINE_CHANGED, policy.decide(
                Optional.of(snapshot("a", "Essay", D2, true, true)), trusted("b", D2), managed("Essay", D1, true), true));
    }

    @Test
    void aFirstObservationIsAppliedOnlyWhenTrustedAndDated() {
        // Nothing earlier and nothing managed with every gate passed, so AUTO_APPLY means creating
        // the assignment.
        assertDecision(DecisionType.AUTO_APPLY, ChangeKind.NEW,
                policy.decide(Optional.empty(), trusted("a", D1), Optional.empty(), true));
        // allowAutoApply false fails the first gate, so a NEW change is only recorded.
        assertDecision(DecisionType.RECORDED, ChangeKind.NEW,
                policy.decide(Optional.empty(), trusted("a", D1), Optional.empty(), false));
        // A null due date gives an empty Optional and the DUE_DATE_MISSING gate.
        assertDecision(DecisionType.RECORDED, ChangeKind.NEW,
                policy.decide(Optional.empty(), trusted("a", null), Optional.empty(), true));
        // A later revision with no open assignment, such as a completed one, creates none.
        assertDecision(DecisionType.RECORDED, ChangeKind.DEADLINE_CHANGED,
                policy.decide(Optional.of(trusted("a", D1)), trusted("b", D2), Optional.empty(), true));
    }

    @Test
    void aDeadlineChangeThatFailsAGateNeedsConfirmation() {
        // Earlier and managed both sit at D1, so an incoming D2 is a DEADLINE_CHANGED against the
        // managed baseline.
        Optional<RevisionSnapshot> earlier = Optional.of(trusted("a", D1));
        Optional<ManagedAssignment> auto = managed("Essay", D1, true);
        assertDecision(DecisionType.AUTO_APPLY, ChangeKind.DEADLINE_CHANGED,
                policy.decide(earlier, trusted("b", D2), auto, true));
        // From here each case breaks one gate in turn: auto-apply disallowed, not authoritative,
        // degraded, no due date, not source-managed.
        assertDecision(DecisionType.NEEDS_CONFIRMATION, ChangeKind.DEADLINE_CHANGED,
                policy.decide(earlier, trusted("b", D2), auto, false));
        assertDecision(DecisionType.NEEDS_CONFIRMATION, ChangeKind.DEADLINE_CHANGED,
                policy.decide(earlier, snapshot("b", "Essay", D2, false, false), auto, true));
        assertDecision(DecisionType.NEEDS_CONFIRMATION, ChangeKind.DEADLINE_CHANGED,
                policy.decide(earlier, snapshot("b", "Essay", D2, true, true), auto, true));
        // An empty incoming due date differs from the D1 baseline, so the kind stays
        // DEADLINE_CHANGED.
        assertDecision(DecisionType.NEEDS_CONFIRMATION, ChangeKind.DEADLINE_CHANGED,
                policy.decide(earlier, trusted("b", null), auto, true));
        // The local-edit check needs autoManaged, so an assignment the source did not create
        // reaches the gates instead of CONFLICT.
        assertDecision(DecisionType.NEEDS_CONFIRMATION, ChangeKind.DEADLINE_CHANGED,
                policy.decide(earlier, trusted("b", D2), managed("Essay", D1, false), true));
    }

    @Test
    void contentChangesAndLocalDueDateEditsAreNeverApplied() {
        Optional<RevisionSnapshot> earlier = Optional.of(trusted("a", D1));
        // Same due date with a new title means baseline equals incoming while an earlier revision
        // exists, giving REQUIREMENT_CHANGED, which is never applied to an existing assignment.
        assertDecision(DecisionType.NEEDS_CONFIRMATION, ChangeKind.REQUIREMENT_CHANGED,
                policy.decide(earlier, snapshot("b", "Essay v2", D1, true, false), managed("Essay", D1, true), true));
        // A local title edit is no conflict, since titles are never applied.
        assertDecision(DecisionType.AUTO_APPLY, ChangeKind.DEADLINE_CHANGED,
                policy.decide(earlier, trusted("b", D2), managed("My essay", D1, true), true));
        // The assignment sits at D2 while the trusted earlier revision said D1, so decide reports
        // a local edit before comparing the incoming D2.
        assertDecision(DecisionType.NEEDS_CONFIRMATION, ChangeKind.CONFLICT,
                policy.decide(earlier, trusted("b", D2), managed("Essay", D2, true), true));
    }
}
