/*
 * Drives AcademicChangeRepository against a real store in a temporary folder. Each test feeds
 * successive revisions of one essay source from connector bb. It then checks the returned
 * outcomes, the latest change card and the due date of the stored assignment. Revisions differ
 * only in hash letter, due date, trust and staleness, and each gets a later observation time.
 * Setup saves course c1 and registers connector bb, the ids that the proposal and every input
 * refer to.
 */
package cn.norlator.store;

import cn.norlator.core.student.AcademicSourceChangePolicy.ChangeKind;
import cn.norlator.core.student.AcademicSourceChangePolicy.DecisionType;
import cn.norlator.core.student.Assignment;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.core.student.Course;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AcademicChangeRepositoryTest {
    /**
     * Three deadlines a week apart in rising order; SEEN comes before all of them and seeds the
     * observation times.
     */
    private static final Instant D1 = Instant.parse("2026-03-01T23:59:00Z");
    private static final Instant D2 = Instant.parse("2026-03-08T23:59:00Z");
    private static final Instant D3 = Instant.parse("2026-03-15T23:59:00Z");
    private static final Instant SEEN = Instant.parse("2026-02-01T10:00:00Z");

    @TempDir
    Path folder;
    private LocalDatabase database;
    private AcademicChangeRepository changes;
    private StudentWorkspaceRepository workspace;
    /**
     * Counts inputs built in the current test so each revision is observed strictly later than the
     * last; JUnit makes a fresh instance per test, which resets it.
     */
    private int observations;

    @BeforeEach
    void open() throws Exception {
        // Opens a fresh database in this test's own temporary folder.
        database = TestStore.open(folder);
        new StudentDataRepository(database, folder).save(new Course("c1", "uni", "CS101", "Programming"));
        workspace = new StudentWorkspaceRepository(database);
        workspace.ensureConnector("bb", ConnectorPort.Kind.BLACKBOARD, "Blackboard");
        changes = new AcademicChangeRepository(database);
    }

    @AfterEach
    void close() {
        database.close();
    }

    /**
     * The letter repeated 64 times is the source hash, and the source ids stay fixed, so every
     * input is a revision of the same source.
     */
    private AcademicChangeRepository.RevisionInput input(char hash, Instant due, boolean authoritative,
                                                         boolean stale) {
        return new AcademicChangeRepository.RevisionInput("bb", "bb:essay", "src-essay",
                String.valueOf(hash).repeat(64), "ASSIGNMENT", "Essay", null, Optional.ofNullable(due),
                SEEN.plusSeconds(++observations), authoritative, false, true, "COMPLETE", stale);
    }

    /**
     * Offered when a revision may create the assignment; its stable source id matches the inputs'
     * and its due date is D1.
     */
    private static Assignment proposal() {
        return new Assignment("a1", "c1", "src-essay", "Essay", "[AUTO_BLACKBOARD] essay", "", D1, "", "CONFIRMED",
                true);
    }

    /**
     * getFirst throws when no assignment is listed, so this relies on the essay still being open.
     */
    private Instant dueOfAssignment() throws Exception {
        return workspace.assignments().getFirst().dueAt();
    }

    @Test
    void trustedRevisionsApplyAndUntrustedOnesWaitForTheStudent() throws Exception {
        // The first trusted, dated revision with a proposal is applied as NEW, and the latest card
        // reports the plan adjusted.
        AcademicChangeRepository.Outcome created = changes.ingestRevision(input('a', D1, true, false), proposal());
        assertEquals(DecisionType.AUTO_APPLY, created.decision());
        assertEquals(ChangeKind.NEW, created.changeKind());
        assertTrue(created.assignmentChanged());
        assertTrue(changes.latestCard().orElseThrow().planAdjusted());

        // A null proposal is enough once the assignment exists; the trusted D2 revision moves its
        // due date from D1.
        AcademicChangeRepository.Outcome moved = changes.ingestRevision(input('b', D2, true, false), null);
        assertEquals(DecisionType.AUTO_APPLY, moved.decision());
        assertEquals(ChangeKind.DEADLINE_CHANGED, moved.changeKind());
        assertEquals(D2, dueOfAssignment());

        // A stale revision is held: the due date must stay D2 while a pending card offers D3.
        AcademicChangeRepository.Outcome held = changes.ingestRevision(input('c', D3, true, true), null);
        assertEquals(DecisionType.NEEDS_CONFIRMATION, held.decision());
        assertEquals(D2, dueOfAssignment());
        AcademicChangeRepository.ChangeCard card = changes.latestCard().orElseThrow();
        assertTrue(card.pending());
        assertEquals(Optional.of(D3), card.newDueAt());

        // Accepting the held card applies its D3 due date to the assignment.
        AcademicChangeRepository.ResolutionResult accepted =
                changes.resolveRevision(card.revisionId(), "ACCEPTED", SEEN.plusSeconds(600));
        assertEquals(AcademicChangeRepository.ResolutionStatus.APPLIED, accepted.status());
        assertEquals(D3, dueOfAssignment());
    }

    @Test
    void aHeldStaleRevisionIsNoLocalEditAndAClosedAssignmentIsNotCreatedAgain() throws Exception {
        changes.ingestRevision(input('a', D1, true, false), proposal());
        // Holding the stale D2 revision leaves the assignment at D1.
        assertEquals(DecisionType.NEEDS_CONFIRMATION, changes.ingestRevision(input('b', D2, true, true), null).decision());
        // A fresh D2 revision is weighed against the assignment's D1, so it is applied rather than
        // treated as unchanged or as a local-edit conflict.
        AcademicChangeRepository.Outcome fresh = changes.ingestRevision(input('c', D2, true, false), null);
        assertEquals(DecisionType.AUTO_APPLY, fresh.decision());
        assertEquals(ChangeKind.DEADLINE_CHANGED, fresh.changeKind());
        assertEquals(D2, dueOfAssignment());

        // Closes the only assignment by saving it back with state COMPLETED.
        Assignment open = workspace.assignments().getFirst();
        workspace.saveAssignment(new Assignment(open.id(), "c1", "src-essay", open.title(), open.instructions(),
                "", open.dueAt(), "", "COMPLETED", true));
        // With the assignment closed, a new revision is only recorded even though a proposal is
        // offered, and no assignment is listed afterwards.
        AcademicChangeRepository.Outcome afterClose = changes.ingestRevision(input('d', D3, true, false), proposal());
        assertEquals(DecisionType.RECORDED, afterClose.decision());
        assertTrue(workspace.assignments().isEmpty());
        // Repeating hash d right after it was recorded is UNCHANGED.
        assertEquals(DecisionType.UNCHANGED, changes.ingestRevision(input('d', D3, true, false), null).decision());
    }

    @Test
    void aRevertToAnEarlierRevisionIsDecidedAgainAndThenUnchanged() throws Exception {
        changes.ingestRevision(input('a', D1, true, false), proposal());
        changes.ingestRevision(input('b', D2, true, false), null);
        // Returning to hash a is compared with the latest revision b, not with the first a, so the
        // due date moves back to D1.
        AcademicChangeRepository.Outcome revert = changes.ingestRevision(input('a', D1, true, false), null);
        assertEquals(DecisionType.AUTO_APPLY, revert.decision());
        assertEquals(ChangeKind.DEADLINE_CHANGED, revert.changeKind());
        assertEquals(D1, dueOfAssignment());
        // Only now, with a the latest revision, does a repeat count as UNCHANGED.
        assertEquals(DecisionType.UNCHANGED, changes.ingestRevision(input('a', D1, true, false), null).decision());
    }

    @Test
    void anUntrustedFirstObservationIsOnlyRecordedAndARepeatIsUnchanged() {
        // An untrusted first observation is only recorded, so no assignment id comes back and a
        // null proposal is accepted.
        AcademicChangeRepository.Outcome recorded = changes.ingestRevision(input('a', D1, false, false), null);
        assertEquals(DecisionType.RECORDED, recorded.decision());
        assertEquals(ChangeKind.NEW, recorded.changeKind());
        assertTrue(recorded.assignmentId().isEmpty());

        AcademicChangeRepository.Outcome repeat = changes.ingestRevision(input('a', D1, false, false), null);
        assertEquals(DecisionType.UNCHANGED, repeat.decision());
        // The repeat carries the policy's SAME_SOURCE_HASH reason code through the outcome.
        assertEquals("SAME_SOURCE_HASH", repeat.reasonCode());
    }

    @Test
    void invalidInputUnknownRevisionsAndSecondResolutionsAreRefused() {
        // Unlike a to d, g is not a hexadecimal digit, and the hash is refused straight away with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> changes.ingestRevision(input('g', D1, true, false), null));
        // An unknown resolution status is refused even for a revision id that does not exist.
        assertThrows(IllegalArgumentException.class, () -> changes.resolveRevision("r", "MAYBE", SEEN));
        // A revision that would create the assignment but comes with no proposal fails wrapped in
        // CompletionException, so the cause is checked separately.
        CompletionException noProposal = assertThrows(CompletionException.class,
                () -> changes.ingestRevision(input('a', D1, true, false), null));
        assertTrue(noProposal.getCause() instanceof IllegalArgumentException);

        // An unknown revision id gives the NOT_FOUND status instead of an exception.
        assertEquals(AcademicChangeRepository.ResolutionStatus.NOT_FOUND,
                changes.resolveRevision("source-revision-missing", "ACCEPTED", SEEN).status());

        changes.ingestRevision(input('a', D1, true, false), proposal());
        // An untrusted D2 revision against the D1 assignment waits for the student, leaving a
        // pending card.
        changes.ingestRevision(input('b', D2, false, false), null);
        String pending = changes.latestCard().orElseThrow().revisionId();
        assertEquals(AcademicChangeRepository.ResolutionStatus.DISMISSED,
                changes.resolveRevision(pending, "DISMISSED", SEEN).status());
        // A card resolves only once; a second resolution comes back as STALE_CARD and is not
        // recorded.
        AcademicChangeRepository.ResolutionResult again = changes.resolveRevision(pending, "ACCEPTED", SEEN);
        assertEquals(AcademicChangeRepository.ResolutionStatus.STALE_CARD, again.status());
        assertFalse(again.recorded());
    }
}
