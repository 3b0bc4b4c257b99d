/*
 * Exercises StudentWorkspaceRepository against a new database for each test, covering connectors,
 * the review inbox, mail normalization and threads, assignments with artifacts, feedback and
 * course policies, and reminders and background state. open() saves course c1 and registers the
 * "mail" and "slack" connectors before any test runs, so every assignment, task and review
 * candidate can point at them. The tests expect argument checks to throw IllegalArgumentException
 * directly, and refused database writes to arrive wrapped in CompletionException.
 */
package cn.norlator.store;

import cn.norlator.core.student.Assignment;
import cn.norlator.core.student.AssignmentArtifact;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.CourseProcessingPolicy;
import cn.norlator.core.student.FeedbackAnnotation;
import cn.norlator.core.student.PageLocator;
import cn.norlator.core.student.StudentTask;
import cn.norlator.core.student.TaskState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StudentWorkspaceRepositoryTest {
    /**
     * One instant is shared by all tests and cut to whole seconds; offsets such as
     * minusSeconds(30) give review candidates a fixed creation order.
     */
    private static final Instant NOW = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    /**
     * A 64-character thread key; the "short" key at the end of mailReviewsAreNormalizedIntoThreads
     * is expected to be refused.
     */
    private static final String THREAD = "c".repeat(64);

    /**
     * JUnit supplies a new directory per test, so each test opens its own database file.
     */
    @TempDir
    Path folder;
    private LocalDatabase database;
    private StudentWorkspaceRepository workspace;

    @BeforeEach
    void open() throws Exception {
        database = TestStore.open(folder);
        // Shares the same database and folder; course c1 must exist before assignments, tasks,
        // study blocks and policies refer to it.
        StudentDataRepository student = new StudentDataRepository(database, folder);
        student.save(new Course("c1", "uni", "CS101", "Programming"));
        workspace = new StudentWorkspaceRepository(database);
        // The display names given here are the ones later calls keep;
        // connectorsKeepProfilesCursorsAndBindings shows a second ensureConnector call does not
        // rename.
        workspace.ensureConnector("mail", ConnectorPort.Kind.GMAIL, "Mail");
        workspace.ensureConnector("slack", ConnectorPort.Kind.SLACK, "Slack");
    }

    @AfterEach
    void close() {
        database.close();
    }

    /**
     * Every assignment belongs to c1 and is CONFIRMED; the source argument is what ties it to a
     * review candidate's stable source id, as "msg-2" does in the review test.
     */
    private static Assignment assignment(String id, String source, Instant due) {
        return new Assignment(id, "c1", source, "Essay " + id, "write", "", due, "", "CONFIRMED", true);
    }

    /**
     * Adds a mail-connector candidate of kind MAIL_CANDIDATE with an empty JSON payload; createdAt
     * sets its place in pending and recent lists.
     */
    private void mail(String id, String source, Instant createdAt) {
        workspace.addReviewCandidate(id, "mail", "MAIL_CANDIDATE", source, "Mail " + id, "{}", createdAt);
    }

    private static StudentWorkspaceRepository.MailReviewMetadata metadata(String reviewId, String providerId,
                                                                          String rfcId, List<String> inReplyTo) {
        return new StudentWorkspaceRepository.MailReviewMetadata(reviewId, "Me@Uni", providerId, null, rfcId,
                "Teacher <T@Uni.edu>", "\"Dr  Teacher\" <t@uni.edu>", null, inReplyTo, List.of());
    }

    /**
     * Checks that profile fields, sync cursors and failure codes are stored per connector and that
     * recording or clearing one piece leaves the others in place.
     */
    @Test
    void connectorsKeepProfilesCursorsAndBindings() throws Exception {
        // Re-ensuring an existing connector under a new name keeps "Mail", as the assertion below
        // shows.
        workspace.ensureConnector("mail", ConnectorPort.Kind.GMAIL, "Renamed");
        workspace.configureConnector("mail", true, "GRANTED", null);
        workspace.configureConnector("slack", true, "GRANTED", "{\"team\":\"t\"}");
        List<StudentWorkspaceRepository.ConnectorProfile> profiles = workspace.connectors();
        assertEquals(List.of("mail", "slack"), profiles.stream().map(StudentWorkspaceRepository.ConnectorProfile::id)
                .toList());
        assertEquals("Mail", profiles.getFirst().displayName());
        assertTrue(profiles.get(1).enabled());

        workspace.recordConnectorSuccess("mail", "cursor-1");
        workspace.recordConnectorSuccess("slack", "slack-cursor");
        assertEquals(Optional.of("cursor-1"), workspace.connectorCursor("mail"));
        assertEquals(Optional.of("slack-cursor"), workspace.connectorCursor("slack"));
        // A failure sets safeErrorCode but, per the next three checks, leaves the permission state
        // and the stored cursor as they were.
        workspace.recordConnectorFailure("mail", "AUTH_EXPIRED", null);
        StudentWorkspaceRepository.ConnectorProfile failed = workspace.connectors().getFirst();
        assertEquals("AUTH_EXPIRED", failed.safeErrorCode());
        assertEquals("GRANTED", failed.permissionState());
        assertEquals(Optional.of("cursor-1"), workspace.connectorCursor("mail"));
        workspace.clearConnectorFailure("mail");
        assertNull(workspace.connectors().getFirst().safeErrorCode());
        workspace.recordConnectorFailure("slack", "RATE_LIMITED", null);
        assertEquals("RATE_LIMITED", workspace.connectors().get(1).safeErrorCode());
        workspace.clearConnectorFailure("slack");
        assertNull(workspace.connectors().get(1).safeErrorCode());
        workspace.clearConnectorCursor("mail");
        assertEquals(Optional.empty(), workspace.connectorCursor("mail"));
        // A blank connector id and an empty error code are both rejected before any write.
        assertThrows(IllegalArgumentException.class, () -> workspace.clearConnectorCursor(" "));
        assertThrows(IllegalArgumentException.class, () -> workspace.recordConnectorFailure("mail", "", null));

        assertEquals(Optional.empty(), workspace.calendarBinding("mail"));
        workspace.saveCalendarBinding("mail", "cal-1", "Study", "calendar.app.created");
        // Saving a second binding for the same connector replaces the first, so cal-2 is read
        // back.
        workspace.saveCalendarBinding("mail", "cal-2", "Study", "calendar.app.created");
        assertEquals("cal-2", workspace.calendarBinding("mail").orElseThrow().remoteCalendarId());
        // A binding with the "calendar.full" provenance value is refused inside the write, not by
        // an up-front check.
        assertThrows(CompletionException.class,
                () -> workspace.saveCalendarBinding("mail", "cal-3", "Study", "calendar.full"));
    }

    /**
     * Walks candidates through pending, snoozed, processed, undone, dismissed and accepted states,
     * then links a study task back to its review.
     */
    @Test
    void reviewInboxItemsAreSnoozedProcessedAndAccepted() throws Exception {
        mail("r1", "msg-1", NOW.minusSeconds(30));
        mail("r2", "msg-2", NOW.minusSeconds(20));
        workspace.addReviewCandidate("r3", "slack", "SLACK_MESSAGE", "slack-1", "Slack", null, NOW.minusSeconds(10));
        workspace.addReviewCandidate("r4", "mail", "BLACKBOARD_ASSIGNMENT", "bb-4", "Quiz", "{}", NOW);
        // Expected oldest first: r1 through r4 were created 30, 20 and 10 seconds before NOW and
        // at NOW.
        List<StudentWorkspaceRepository.ReviewItem> pending = workspace.pendingReview();
        assertEquals(List.of("r1", "r2", "r3", "r4"), pending.stream().map(StudentWorkspaceRepository.ReviewItem::id)
                .toList());
        assertEquals("msg-1", pending.getFirst().stableSourceId());
        assertNull(pending.get(2).connectorId());

        workspace.snoozeReview("r1", NOW.plus(1, ChronoUnit.DAYS));
        // Processing at NOW with a five-minute window lets the action be undone until NOW plus
        // five minutes.
        workspace.processReview("r2", NOW, Duration.ofMinutes(5));
        assertEquals(List.of("r3", "r4"), workspace.pendingReview().stream()
                .map(StudentWorkspaceRepository.ReviewItem::id).toList());
        assertEquals("SNOOZED", workspace.reviewWorkflow("r1").orElseThrow().state());
        // Six minutes is past the window and returns false; exactly five minutes still returns
        // true, so the window end is inclusive.
        assertFalse(workspace.undoReviewAction("r2", NOW.plus(6, ChronoUnit.MINUTES)));
        assertTrue(workspace.undoReviewAction("r2", NOW.plus(5, ChronoUnit.MINUTES)));
        // Undoing the snooze returns r1 to a state in which it can be snoozed again, which makes
        // the past-instant check below a test of the time rule alone.
        assertTrue(workspace.undoReviewAction("r1", NOW));
        assertThrows(IllegalArgumentException.class, () -> workspace.snoozeReview("r1", NOW.minusSeconds(1)));

        workspace.review("r3", false);
        workspace.dismissPendingReviews(List.of("r1"));
        // r2 is pending again after its undo, so it can be accepted as assignment a2; repeating
        // the same acceptance is refused by the write.
        workspace.acceptReviewAsAssignment("r2", assignment("a2", "msg-2", NOW.plus(3, ChronoUnit.DAYS)));
        assertThrows(CompletionException.class, () -> workspace.acceptReviewAsAssignment("r2",
                assignment("a2", "msg-2", NOW.plus(3, ChronoUnit.DAYS))));
        Assignment auto = new Assignment("a4", "c1", "bb-4", "Quiz", "[AUTO_BLACKBOARD] quiz", "",
                NOW.plus(4, ChronoUnit.DAYS), "", "CONFIRMED", true);
        // Both upserts keyed by review kind and source id "bb-4" report true; the second one
        // changes a4's title and due date rather than adding a row.
        assertTrue(workspace.upsertAutoAssignmentFromReview("BLACKBOARD_ASSIGNMENT", "bb-4", auto));
        assertTrue(workspace.upsertAutoAssignmentFromReview("BLACKBOARD_ASSIGNMENT", "bb-4",
                new Assignment("a4", "c1", "bb-4", "Quiz moved", "[AUTO_BLACKBOARD] quiz", "",
                        NOW.plus(5, ChronoUnit.DAYS), "", "CONFIRMED", true)));
        // Ordered by due date: a2 is due in three days and a4, moved, in five; accepting and
        // upserting leave nothing in pending.
        assertEquals(List.of("Essay a2", "Quiz moved"), workspace.assignments().stream().map(Assignment::title)
                .toList());
        assertEquals(List.of(), workspace.pendingReview());

        StudentDataRepository student = new StudentDataRepository(database, folder);
        student.save(new StudentTask("t1", "c1", "Draft", "ASSIGNMENT_PLAN", 60, NOW, 10, false,
                TaskState.CONFIRMED, false));
        // The study block note names assignment a4, whose source bb-4 came from review r4, which
        // is how reviewSourceForTask gets from t1 back to r4.
        student.saveStudyBlock("b1", "t1", NOW, 60, false, "assignment:a4;phase:draft");
        assertEquals("r4", workspace.reviewSourceForTask("t1").orElseThrow().id());
        // A blank task id yields an empty result rather than an exception.
        assertEquals(Optional.empty(), workspace.reviewSourceForTask(""));
    }

    /**
     * Runs a normalization backfill over three mail reviews, then reads threads, aliases, evidence
     * and the academic-thread links to assignments.
     */
    @Test
    void mailReviewsAreNormalizedIntoThreads() throws Exception {
        assertEquals("PENDING", workspace.mailNormalizationBackfillState().status());
        mail("m1", "p1", NOW.minusSeconds(60));
        mail("m2", "p2", NOW.minusSeconds(30));
        mail("m3", "p3", NOW);
        // The value 1 passed here is the same value given to each normalizeMailReview call and to
        // the successful completion below.
        workspace.beginMailNormalizationBackfill(1);
        assertEquals(3, workspace.mailReviewsNeedingNormalization(1, 10).size());
        StudentWorkspaceRepository.MailNormalizationResult first =
                workspace.normalizeMailReview(metadata("m1", "p1", "<First@Uni>", List.of()), 1);
        assertEquals("me@uni", first.accountKey());
        assertEquals("t@uni.edu", first.normalizedFromAddress());
        assertEquals("Dr Teacher", first.normalizedFromName());
        // The reply lists "<first@uni>" in lower case while m1's id was "<First@Uni>", yet both
        // get one thread key, so message ids match without regard to case.
        StudentWorkspaceRepository.MailNormalizationResult reply =
                workspace.normalizeMailReview(metadata("m2", "p2", "<reply@uni>", List.of("<first@uni>")), 1);
        assertEquals(first.threadKey(), reply.threadKey());
        // m3 has no provider id and an unbracketed copy of m1's message id; it is expected to
        // become an alias whose canonical review is m1.
        StudentWorkspaceRepository.MailNormalizationResult copy =
                workspace.normalizeMailReview(metadata("m3", null, "first@uni", List.of()), 1);
        assertTrue(copy.alias());
        assertEquals("m1", copy.canonicalReviewId());
        // Completing with 2, a value that differs from the 1 used to begin, returns false and
        // leaves the backfill open.
        assertFalse(workspace.completeMailNormalizationBackfill(2));
        assertTrue(workspace.completeMailNormalizationBackfill(1));
        StudentWorkspaceRepository.MailBackfillState state = workspace.mailNormalizationBackfillState();
        assertEquals("COMPLETE", state.status());
        assertEquals(3, state.normalizedCount());

        // Newest first, and m3 is left out because it is an alias of m1.
        assertEquals(List.of("m2", "m1"), workspace.recentMailReviews(10).stream()
                .map(StudentWorkspaceRepository.ReviewItem::id).toList());
        // The account key is given as "ME@uni" and still matches "me@uni"; thread members come
        // oldest first.
        assertEquals(List.of("m1", "m2"), workspace.mailThread("ME@uni", first.threadKey(), 10).stream()
                .map(thread -> thread.review().id()).toList());
        assertEquals(2, workspace.mailReviewEvidence("m1").size());
        assertEquals(Optional.of(copy), workspace.mailNormalization("m3"));
        // Renormalizing m1 with neither a provider id nor a message id fails the argument check;
        // with a different account it fails in the write.
        assertThrows(IllegalArgumentException.class,
                () -> workspace.normalizeMailReview(metadata("m1", null, null, List.of()), 1));
        assertThrows(CompletionException.class, () -> workspace.normalizeMailReview(
                new StudentWorkspaceRepository.MailReviewMetadata("m1", "other@uni", "p1", null, null, null, null,
                        null, List.of(), List.of()), 1));

        workspace.recordAcademicMessageThread(THREAD, "m1", "Essay", NOW.plus(3, ChronoUnit.DAYS), NOW);
        // Recording the same thread key again moves latestReviewId to the newer review.
        workspace.recordAcademicMessageThread(THREAD, "m2", "Essay due", NOW.plus(4, ChronoUnit.DAYS), NOW);
        assertEquals("m2", workspace.academicMessageThread(THREAD).orElseThrow().latestReviewId());
        // Accepting with the thread key links assignment a1 to message m2.
        workspace.acceptReviewAsAssignment("m2", assignment("a1", "p2", NOW.plus(4, ChronoUnit.DAYS)), THREAD);
        assertEquals("a1", workspace.linkedMessageAssignment("m2").orElseThrow().assignmentId());
        workspace.addReviewCandidate("m4", "mail", "MAIL_CANDIDATE", "p4", "Mail m4", "{}", NOW);
        workspace.recordAcademicMessageThread(THREAD, "m4", "Essay moved", NOW.plus(6, ChronoUnit.DAYS), NOW);
        // m4 is not linked directly but shares THREAD, and the update reaches a1 with its title
        // trimmed; a1 is the only assignment, hence getFirst.
        workspace.updateLinkedMessageAssignment("m4", " Essay moved ", NOW.plus(6, ChronoUnit.DAYS));
        assertEquals("Essay moved", workspace.assignments().getFirst().title());
        assertThrows(IllegalArgumentException.class, () -> workspace.academicMessageThread("short"));
        assertThrows(CompletionException.class,
                () -> workspace.updateLinkedMessageAssignment("m1", "Essay", NOW));
    }

    /**
     * Covers assignment ordering, artifact versions, feedback locators and per-course processing
     * policies.
     */
    @Test
    void assignmentsKeepArtifactsFeedbackAndPolicies() throws Exception {
        // The artifacts below point at asset "draft", so it is imported into c1 first.
        TestStore.importAsset(database, "draft", "c1", "UPLOAD", 'a', NOW);
        workspace.saveAssignment(assignment("a1", "s1", NOW.plus(2, ChronoUnit.DAYS)));
        workspace.saveAssignment(assignment("a2", "s2", NOW.plus(1, ChronoUnit.DAYS)));
        workspace.saveAssignment(assignment("a3", "s1", NOW.plus(3, ChronoUnit.DAYS)));
        // a3 shares source s1 with a1 and is expected to be missing from the list; the two listed
        // come by due date, a2 at one day before a1 at two.
        assertEquals(List.of("a2", "a1"), workspace.assignments().stream().map(Assignment::id).toList());
        workspace.saveArtifact(new AssignmentArtifact("v1", "a1", "draft", "DRAFT", 1, null, NOW, true));
        workspace.saveArtifact(new AssignmentArtifact("v2", "a1", "draft", "DRAFT", 2, "v1", NOW, true));
        workspace.saveFeedback(new FeedbackAnnotation("f1", "v2", new PageLocator(3), "logic", "why?", NOW, false));
        // The page locator is stored as a kind column and a value column; concatenated they read
        // "PageLocator:p3".
        assertEquals("PageLocator:p3", database.read(connection -> {
            try (var rows = connection.createStatement().executeQuery(
                    "SELECT locator_kind || ':' || locator_value FROM feedback_annotation")) {
                return rows.getString(1);
            }
        }));
        // A second artifact with version 2 for a1 is refused by the write.
        assertThrows(CompletionException.class, () -> workspace.saveArtifact(
                new AssignmentArtifact("v3", "a1", "draft", "DRAFT", 2, null, NOW, true)));

        // With nothing saved, policy() returns the defaults for c1 and no recording decision is
        // reported.
        assertEquals(CourseProcessingPolicy.defaults("c1"), workspace.policy("c1"));
        assertFalse(workspace.hasRecordingAuthorizationDecision("c1"));
        CourseProcessingPolicy allowed = new CourseProcessingPolicy("c1",
                CourseProcessingPolicy.CloudPolicy.CLOUD_ALLOWED, true, true, "lecturer consent");
        workspace.savePolicy(allowed);
        assertEquals(allowed, workspace.policy("c1"));
        assertTrue(workspace.hasRecordingAuthorizationDecision("c1"));
        // A blank course id answers false rather than throwing.
        assertFalse(workspace.hasRecordingAuthorizationDecision(" "));
        // A second, different policy for c1 is expected to be refused inside the write.
        assertThrows(CompletionException.class, () -> workspace.savePolicy(new CourseProcessingPolicy("c1",
                CourseProcessingPolicy.CloudPolicy.LOCAL_ONLY, false, true, null)));
    }

    /**
     * Covers due-date and study-block reminders, mail notifications, notification preferences,
     * background job rows and one-time maintenance markers.
     */
    @Test
    void remindersAreDeliveredOnceAndBackgroundStateIsKept() throws Exception {
        workspace.saveAssignment(assignment("a1", "s1", NOW.plus(2, ChronoUnit.HOURS)));
        workspace.saveAssignment(assignment("a2", "s2", NOW.plus(3, ChronoUnit.HOURS)));
        workspace.saveAssignment(assignment("a3", "s3", NOW.plus(2, ChronoUnit.DAYS)));
        Instant horizon = NOW.plus(1, ChronoUnit.DAYS);
        // Only assignments due between NOW and the one-day horizon are listed: a1 at two hours and
        // a2 at three, not a3 at two days.
        assertEquals(List.of("a1", "a2"), workspace.windowsRemindersDue(NOW, horizon).stream()
                .map(StudentWorkspaceRepository.WindowsReminder::assignmentId).toList());
        workspace.markWindowsReminderDelivered("a1", NOW);
        assertEquals(1, workspace.windowsRemindersDue(NOW, horizon).size());

        StudentDataRepository student = new StudentDataRepository(database, folder);
        student.save(new StudentTask("t1", "c1", "Read", "MANUAL", 30, horizon, 10, false, TaskState.CONFIRMED,
                false));
        // b1 started five minutes ago and b2 starts in ten; with a ten-minute lead both are
        // expected, b1 listed first.
        student.saveStudyBlock("b1", "t1", NOW.minusSeconds(300), 30, true, null);
        student.saveStudyBlock("b2", "t1", NOW.plusSeconds(600), 30, true, null);
        List<StudentWorkspaceRepository.ScheduledWindowsReminder> blocks =
                workspace.scheduledWindowsRemindersDue(NOW, horizon, Duration.ofMinutes(10));
        assertEquals(2, blocks.size());
        // Delivering the first block's reminder leaves only b2, so each block is reminded once.
        workspace.markScheduledWindowsReminderDelivered(blocks.getFirst(), NOW);
        assertEquals(List.of("b2"), workspace.scheduledWindowsRemindersDue(NOW, horizon, Duration.ofMinutes(10))
                .stream().map(StudentWorkspaceRepository.ScheduledWindowsReminder::blockId).toList());
        // A horizon earlier than NOW is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> workspace.scheduledWindowsRemindersDue(NOW, NOW.minusSeconds(1), Duration.ZERO));

        mail("m1", "p1", NOW.minusSeconds(10));
        mail("m2", "p2", NOW);
        // Marking m1 delivered leaves only m2 due.
        workspace.markMailNotificationDelivered("m1", NOW);
        assertEquals(List.of("m2"), workspace.mailNotificationsDue().stream()
                .map(StudentWorkspaceRepository.MailNotification::reviewId).toList());

        StudentWorkspaceRepository.NotificationPreferences defaults = workspace.notificationPreferences();
        assertTrue(defaults.mailSentinelEnabled());
        // A full preferences value saved and read back must compare equal field for field.
        StudentWorkspaceRepository.NotificationPreferences quiet = new StudentWorkspaceRepository
                .NotificationPreferences(false, true, 30, "22:00", "07:00", true);
        workspace.saveNotificationPreferences(quiet, NOW);
        assertEquals(quiet, workspace.notificationPreferences());

        workspace.backgroundJob("sync", "FAILED", NOW, null, NOW.plusSeconds(60), "TIMEOUT", 2, true, NOW);
        workspace.backgroundJob("backup", "IDLE", NOW, NOW, null, null, 0, false, NOW);
        List<StudentWorkspaceRepository.BackgroundJobStatus> jobs = workspace.backgroundJobs();
        // Jobs are listed by id, backup before sync, and a null failure code reads back as an
        // empty string.
        assertEquals(List.of("backup", "sync"), jobs.stream().map(StudentWorkspaceRepository.BackgroundJobStatus::jobId)
                .toList());
        assertEquals("", jobs.getFirst().failureCode());
        // The unrecognized state "BROKEN" is refused by the write.
        assertThrows(CompletionException.class,
                () -> workspace.backgroundJob("sync", "BROKEN", NOW, null, null, null, 0, false, NOW));

        // A marker can be claimed once; the second claim returns false, and the differently
        // formatted name "Vacuum" is rejected outright.
        assertTrue(workspace.claimMaintenanceMarker("vacuum-2026"));
        assertFalse(workspace.claimMaintenanceMarker("vacuum-2026"));
        assertThrows(IllegalArgumentException.class, () -> workspace.claimMaintenanceMarker("Vacuum"));
    }
}
