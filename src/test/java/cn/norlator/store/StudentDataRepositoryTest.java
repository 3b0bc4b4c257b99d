/*
 * Tests StudentDataRepository against a fresh database and folder, with two courses saved before
 * each test. Each test walks one area through save, read and rule checks: grading rules and
 * grades, tasks and schedules, completions and daily commitments, tutor sessions and consent,
 * imported materials with search, and course deletion. Some rule checks fail at once with
 * IllegalArgumentException, while others come back wrapped in CompletionException from the
 * database call. Assets are created first through TestStore.importAsset because grades,
 * completions and tutor attachments refer to them by id.
 */
package cn.norlator.store;

import cn.norlator.core.student.AnnualArchive;
import cn.norlator.core.student.Assessment;
import cn.norlator.core.student.Citation;
import cn.norlator.core.student.CitedSentence;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.CourseRuleVersion;
import cn.norlator.core.student.GradeObservation;
import cn.norlator.core.student.HomeworkTutorMode;
import cn.norlator.core.student.MasterySnapshot;
import cn.norlator.core.student.Material;
import cn.norlator.core.student.MaterialChunk;
import cn.norlator.core.student.MaterialSearchHit;
import cn.norlator.core.student.Misconception;
import cn.norlator.core.student.RiskScenario;
import cn.norlator.core.student.SourceRef;
import cn.norlator.core.student.SourceTier;
import cn.norlator.core.student.StudentTask;
import cn.norlator.core.student.StudyBlock;
import cn.norlator.core.student.TaskState;
import cn.norlator.core.student.TutorPhase;
import cn.norlator.core.student.TutorSessionView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StudentDataRepositoryTest {
    /**
     * Fixed clock so due dates, windows and expiry checks are reproducible; every Instant in the
     * tests is derived from it.
     */
    private static final Instant NOW = Instant.parse("2026-03-02T08:00:00Z");
    /**
     * 64 lower-case hex characters, a hash shape the repository accepts; an upper-cased copy must
     * read back as this value.
     */
    private static final String HASH = "ab".repeat(32);

    @TempDir
    Path folder;
    private LocalDatabase database;
    private StudentDataRepository student;

    @BeforeEach
    void open() throws Exception {
        database = TestStore.open(folder);
        // The temporary folder is also the root for managed material copies, which is why a
        // returned relative path is resolved against it.
        student = new StudentDataRepository(database, folder);
        student.save(new Course("c1", "uni", "CS101", "Programming"));
        student.save(new Course("c2", "uni", "MA101", "Algebra"));
    }

    @AfterEach
    void close() {
        database.close();
    }

    /**
     * Builds a c1 rule version for year "2025-26" with an official syllabus source; only the id
     * and the date range vary.
     */
    private static CourseRuleVersion rule(String id, LocalDate from, LocalDate to) {
        return new CourseRuleVersion(id, "c1", "uni", "CS101", "2025-26", from, to, id, new BigDecimal("5"),
                "weighted", new SourceRef("syllabus", SourceTier.INSTITUTION_OR_INSTRUCTOR_OFFICIAL, HASH, "v1",
                "p1", NOW, true));
    }

    /**
     * Every task belongs to course c1; only id, kind, risk, due time and state vary.
     */
    private static StudentTask task(String id, String kind, int risk, Instant due, TaskState state) {
        return new StudentTask(id, "c1", "Task " + id, kind, 60, due, risk, false, state, false);
    }

    @Test
    void coursesRulesAndGradesAreKept() {
        // Titles come back sorted, Algebra before Programming, although c2 was saved second.
        assertEquals(List.of("Algebra", "Programming"), student.courses().stream().map(Course::title).toList());
        CourseRuleVersion autumn = rule("r1", LocalDate.parse("2025-09-01"), LocalDate.parse("2026-01-31"));
        List<Assessment> parts = List.of(new Assessment("exam", "r1", "Exam", new BigDecimal("0.6"), true),
                new Assessment("lab", "r1", "Lab", new BigDecimal("0.4"), true));
        // saveGradingRule stores the rule with its assessment weights (0.6 + 0.4); save(spring)
        // stores a rule version without assessments.
        student.saveGradingRule(autumn, parts);
        CourseRuleVersion spring = rule("r2", LocalDate.parse("2026-02-01"), LocalDate.parse("2026-06-30"));
        student.save(spring);
        // History lists the versions with the earliest period first.
        assertEquals(List.of(autumn, spring), student.history("c1"));
        // The start date is inclusive, so spring is effective on its first day; after its end date
        // no version applies.
        assertEquals(Optional.of(spring), student.effective("c1", "2025-26", LocalDate.parse("2026-02-01")));
        assertEquals(Optional.empty(), student.effective("c1", "2025-26", LocalDate.parse("2026-07-01")));
        assertEquals(parts, student.assessments("r1"));

        TestStore.importAsset(database, "transcript", "c1", "UPLOAD", 'e', NOW);
        GradeObservation lab = new GradeObservation("g1", "lab", new BigDecimal("8"), new BigDecimal("10"), NOW);
        GradeObservation exam = new GradeObservation("g2", "exam", new BigDecimal("70"), new BigDecimal("100"),
                NOW.plusSeconds(60));
        student.save(lab);
        // The hash arrives upper case and is read back lower case; the source title comes from the
        // imported asset.
        student.saveGradeObservation(exam, "transcript", HASH.toUpperCase(), "p2");
        // Observations come back in time order, lab before exam, whichever save method stored
        // them.
        assertEquals(List.of(lab, exam), student.gradeObservations("r1"));
        List<StudentDataRepository.GradeRecord> records = student.gradeRecords("r1");
        // Only the observation saved with an asset reference counts as sourced.
        assertFalse(records.get(0).sourced());
        assertTrue(records.get(1).sourced());
        assertEquals("Title transcript", records.get(1).sourceTitle());
        assertEquals(HASH, records.get(1).sourceHash());

        RiskScenario risk = new RiskScenario("risk1", "c1", "r1", new BigDecimal("4.8"), new BigDecimal("0.4"),
                new BigDecimal("4.8"), new BigDecimal("10"), List.of("Exam"), List.of("lab stays", "no bonus"),
                "sum(w*s)", "on track", NOW);
        student.save(risk);
        assertEquals(Optional.of(risk), student.latestRiskScenario("c1"));
    }

    @Test
    void gradingInputIsChecked() {
        CourseRuleVersion autumn = rule("r1", LocalDate.parse("2025-09-01"), LocalDate.parse("2026-01-31"));
        // An assessment bound to another rule, or an empty list, is refused.
        assertThrows(IllegalArgumentException.class, () -> student.saveGradingRule(autumn,
                List.of(new Assessment("exam", "other-rule", "Exam", BigDecimal.ONE, true))));
        assertThrows(IllegalArgumentException.class, () -> student.saveGradingRule(autumn, List.of()));
        GradeObservation grade = new GradeObservation("g1", "exam", BigDecimal.ONE, BigDecimal.TEN, NOW);
        // "xyz" is not accepted as a hash, and a blank asset id is not accepted as a source.
        assertThrows(IllegalArgumentException.class, () -> student.saveGradeObservation(grade, "a", "xyz", "p1"));
        assertThrows(IllegalArgumentException.class, () -> student.saveGradeObservation(grade, " ", HASH, "p1"));
        // An id containing a space fails at read time with IllegalStateException, unlike the
        // argument checks above.
        assertThrows(IllegalStateException.class, () -> student.assessments("bad id"));
        RiskScenario empty = new RiskScenario("risk0", "c1", "r1", BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ONE, List.of(), List.of(), "none", "unknown", NOW);
        // Saved with an empty missing-assessment list, the scenario reads back with an empty list.
        student.saveGradingRule(autumn, List.of(new Assessment("exam", "r1", "Exam", BigDecimal.ONE, true)));
        student.save(empty);
        assertEquals(List.of(), student.latestRiskScenario("c1").orElseThrow().missingAssessments());
    }

    @Test
    void tasksAndStudyBlocksArePlanned() throws Exception {
        student.save(task("t1", "MANUAL", 20, NOW.plus(2, ChronoUnit.DAYS), TaskState.PENDING));
        student.save(task("t2", "MANUAL", 80, NOW.plus(3, ChronoUnit.DAYS), TaskState.CONFIRMED));
        // t2 comes first although it is due a day later; it has the higher risk and is already
        // CONFIRMED.
        assertEquals(List.of("t2", "t1"), student.activeTasks().stream().map(StudentTask::id).toList());
        student.saveStudyBlock("b1", "t1", NOW.plusSeconds(3600), 45, true, null);
        student.saveStudyBlock("b2", "t2", NOW.plusSeconds(7200), 30, false, null);
        // Blocks inside the one-day window come back by start time, 09:00 then 10:00.
        assertEquals(List.of("b1", "b2"), student.plannedStudyBlocks(NOW, NOW.plus(1, ChronoUnit.DAYS)).stream()
                .map(StudentDataRepository.PlannedStudyBlock::id).toList());
        assertEquals("b2", student.plannedStudyBlockForTask("t2").orElseThrow().id());

        Instant nine = Instant.parse("2026-03-02T09:00:00Z");
        List<StudentDataRepository.FixedScheduleEntry> lectures = List.of(
                new StudentDataRepository.FixedScheduleEntry("ics-event-1", "c1", "Lecture", nine,
                        nine.plusSeconds(5400)),
                new StudentDataRepository.FixedScheduleEntry("ics-event-2", "c2", "Tutorial",
                        nine.plus(1, ChronoUnit.DAYS), nine.plus(1, ChronoUnit.DAYS).plusSeconds(3600)));
        // The first call returns 2 and the call with the shorter list returns 1; the second call
        // also removes ics-event-2 from the schedule.
        assertEquals(2, student.reconcileFixedSchedule("term1", lectures));
        assertEquals(2, student.fixedScheduleBetween(NOW, NOW.plus(2, ChronoUnit.DAYS)).size());
        assertEquals(1, student.reconcileFixedSchedule("term1", lectures.subList(0, 1)));
        assertEquals(List.of(lectures.getFirst()), student.fixedScheduleBetween(NOW, NOW.plus(2, ChronoUnit.DAYS)));
        // A fixed entry also shows up as a planned block for a task with the event's id, and that
        // block cannot be completed.
        assertFalse(student.plannedStudyBlockForTask("ics-event-1").orElseThrow().completable());

        StudentTask prep = task("prep1", "CLASS_PREP_PLAN", 10, nine, TaskState.CONFIRMED);
        // One routine task with one block yields 1; the 20-minute block from 08:30 ends before the
        // 09:00 class.
        assertEquals(1, student.reconcileClassRoutinePlan(List.of(prep),
                List.of(new StudyBlock("prep-block", "prep1", nine.minusSeconds(1800), 20, false, "read")), NOW));
        StudentTask draft = task("plan1", "ASSIGNMENT_PLAN", 50, nine.plus(5, ChronoUnit.DAYS), TaskState.CONFIRMED);
        StudentTask polish = task("plan2", "ASSIGNMENT_PLAN", 50, nine.plus(5, ChronoUnit.DAYS), TaskState.CONFIRMED);
        student.reconcileAssignmentPlan(List.of(draft, polish), List.of(
                new StudyBlock("plan-block-1", "plan1", nine.plus(1, ChronoUnit.DAYS), 60, true,
                        "assignment:hw1;phase:draft"),
                new StudyBlock("plan-block-2", "plan2", nine.plus(2, ChronoUnit.DAYS), 60, false,
                        "assignment:hw1;phase:polish")));
        // Constraints are ordered by start: prep-block at 08:30, b1 and ics-block-1 both at 09:00,
        // b2 at 10:00, plan-block-1 the next day at 09:00; plan-block-2 is not among them.
        assertEquals(List.of("prep-block", "b1", "ics-block-1", "b2", "plan-block-1"),
                student.schedulingConstraints().stream().map(interval -> interval.blockId()).toList());

        // Reconciling the same assignment with only plan1 removes plan2 from the active tasks.
        student.reconcileAssignmentPlan(List.of(task("plan1", "ASSIGNMENT_PLAN", 50,
                nine.plus(6, ChronoUnit.DAYS), TaskState.CONFIRMED)), List.of(new StudyBlock("plan-block-1", "plan1",
                nine.plus(1, ChronoUnit.DAYS), 60, true, "assignment:hw1;phase:draft")));
        assertFalse(student.activeTasks().stream().anyMatch(task -> task.id().equals("plan2")));
        // The 09:00 lecture ends 90 minutes later, exactly at the given instant, and already
        // counts as elapsed.
        assertEquals(1, student.completeElapsedFixedEvents(nine.plusSeconds(5400)));
    }

    @Test
    void completionsCanBeUndoneAndCommitmentsSwapped() throws Exception {
        TestStore.importAsset(database, "receipt-scan", "c1", "UPLOAD", 'f', NOW);
        student.save(task("t1", "MANUAL", 20, NOW.plus(2, ChronoUnit.DAYS), TaskState.PENDING));
        student.save(task("t2", "MANUAL", 80, NOW.plus(3, ChronoUnit.DAYS), TaskState.CONFIRMED));
        LocalDate today = LocalDate.parse("2026-03-02");
        student.saveDailyCommitment(today, task("t1", "MANUAL", 20, NOW, TaskState.PENDING), NOW);
        assertEquals(Optional.of("t1"), student.dailyCommitmentTaskId(today));
        // The swap only happens when the second argument names the current commitment: "t2" fails
        // because t1 is committed, and "t1" then succeeds.
        assertFalse(student.replaceDailyCommitment(today, "t2", task("t2", "MANUAL", 80, NOW,
                TaskState.CONFIRMED), NOW));
        assertTrue(student.replaceDailyCommitment(today, "t1", task("t2", "MANUAL", 80, NOW,
                TaskState.CONFIRMED), NOW));
        assertEquals(Optional.of("t2"), student.dailyCommitmentTaskId(today));

        // A blank asset id with kind NONE is accepted; " file " is trimmed and upper-cased to
        // FILE, as the recent list shows.
        student.completeTask("t1", NOW, "NONE", " ", null);
        student.completeTask("t2", NOW.plusSeconds(60), " file ", "receipt-scan", null);
        // Completing the committed task t2 clears today's commitment.
        assertEquals(Optional.empty(), student.dailyCommitmentTaskId(today));
        List<StudentDataRepository.RecentCompletion> recent = student.recentCompletions(NOW);
        // The newest completion comes first.
        assertEquals(List.of("t2", "t1"), recent.stream().map(StudentDataRepository.RecentCompletion::taskId).toList());
        assertEquals("FILE", recent.getFirst().evidenceKind());
        assertEquals(List.of("receipt-scan"), student.taskAttachments("t2").stream()
                .map(StudentDataRepository.TaskAttachment::assetId).toList());

        // Undo succeeds once per event: the second attempt returns false, t1 is PENDING again, and
        // its history keeps the event with undoneAt set.
        assertTrue(student.undoCompletion(recent.get(1).eventId(), NOW.plusSeconds(120)));
        assertFalse(student.undoCompletion(recent.get(1).eventId(), NOW.plusSeconds(180)));
        assertEquals(TaskState.PENDING, student.activeTasks().getFirst().state());
        assertTrue(student.completionHistory("t1").getFirst().undoneAt() != null);
    }

    @Test
    void completionEvidenceMustMatchItsKind() {
        student.save(task("t1", "MANUAL", 20, NOW, TaskState.PENDING));
        // Each kind needs its own evidence: PHOTO and FILE need an asset, NONE forbids one, and
        // RECEIPT needs a non-blank note.
        assertThrows(IllegalArgumentException.class, () -> student.completeTask("t1", NOW, "PHOTO", null, null));
        assertThrows(IllegalArgumentException.class, () -> student.completeTask("t1", NOW, "FILE", null, null));
        assertThrows(IllegalArgumentException.class, () -> student.completeTask("t1", NOW, "NONE", "asset", null));
        assertThrows(IllegalArgumentException.class, () -> student.completeTask("t1", NOW, "RECEIPT", null, " "));
        // The two-argument form reports the unknown task id as an IllegalArgumentException wrapped
        // in CompletionException.
        CompletionException unknown = assertThrows(CompletionException.class, () -> student.completeTask("t9", NOW));
        assertTrue(unknown.getCause() instanceof IllegalArgumentException);
        // The kind is matched ignoring case, and the note is trimmed to "paid".
        student.completeTask("t1", NOW, "receipt", null, " paid ");
        // Completing an already completed task adds no second history entry.
        student.completeTask("t1", NOW.plusSeconds(1));
        assertEquals("paid", student.recentCompletions(NOW).getFirst().receiptNote());
        assertEquals(1, student.completionHistory("t1").size());
    }

    @Test
    void planInputIsChecked() {
        Instant nine = Instant.parse("2026-03-02T09:00:00Z");
        // A term id with a space fails at once, while an entry of zero length or of 13 hours is
        // refused wrapped in CompletionException.
        assertThrows(IllegalArgumentException.class, () -> student.reconcileFixedSchedule("term 1", List.of()));
        assertThrows(CompletionException.class, () -> student.reconcileFixedSchedule("term1", List.of(
                new StudentDataRepository.FixedScheduleEntry("ics-event-1", "c1", "Lecture", nine, nine))));
        assertThrows(CompletionException.class, () -> student.reconcileFixedSchedule("term1", List.of(
                new StudentDataRepository.FixedScheduleEntry("ics-event-1", "c1", "Day", nine,
                        nine.plus(13, ChronoUnit.HOURS)))));
        // An empty window, with start equal to end, is refused.
        assertThrows(IllegalArgumentException.class, () -> student.fixedScheduleBetween(nine, nine));
        StudentTask manual = task("t1", "MANUAL", 20, nine, TaskState.CONFIRMED);
        // A class routine plan accepts only CLASS_PREP_PLAN tasks and needs blocks for them; an
        // assignment plan refuses MANUAL tasks.
        assertThrows(IllegalArgumentException.class, () -> student.reconcileClassRoutinePlan(List.of(manual),
                List.of(new StudyBlock("b", "t1", nine, 10, false, "")), NOW));
        StudentTask prep = task("p1", "CLASS_PREP_PLAN", 20, nine, TaskState.CONFIRMED);
        assertThrows(IllegalArgumentException.class, () -> student.reconcileClassRoutinePlan(List.of(prep),
                List.of(), NOW));
        assertThrows(IllegalArgumentException.class, () -> student.reconcileAssignmentPlan(List.of(manual),
                List.of()));
    }

    @Test
    void tutorSessionsKeepTurnsConsentAndCitations() throws Exception {
        TestStore.importAsset(database, "worksheet", "c1", "UPLOAD", 'd', NOW);
        student.save(task("t1", "MANUAL", 20, NOW, TaskState.PENDING));
        // A session saved by this short form is not listed by recentTutorSessions below, which
        // returns only hw2 and hw1.
        student.saveTutorSession("today-1", "c1", "today", NOW);
        student.saveTutorSession(new TutorSessionView("hw1", "c1", HomeworkTutorMode.LEARN, TutorPhase.UNDERSTAND,
                "Loops", null, false, NOW));
        student.saveTutorSession(new TutorSessionView("hw2", "c1", HomeworkTutorMode.VERIFY, TutorPhase.ATTEMPT,
                "Recursion", "t1", false, NOW.plusSeconds(60)));
        List<TutorSessionView> sessions = student.recentTutorSessions(10);
        // Sessions are listed by last update, newest first.
        assertEquals(List.of("hw2", "hw1"), sessions.stream().map(TutorSessionView::id).toList());
        TutorSessionView reread = sessions.get(1);
        // Resaving hw1 with a later time moves it to the top with the new phase and the unlocked
        // flag.
        student.saveTutorSession(new TutorSessionView(reread.id(), reread.courseId(), reread.mode(), TutorPhase.EXPLAIN,
                reread.title(), reread.taskId(), true, NOW.plusSeconds(120)));
        TutorSessionView moved = student.recentTutorSessions(1).getFirst();
        assertEquals(TutorPhase.EXPLAIN, moved.phase());
        assertTrue(moved.solutionUnlocked());
        // A limit of zero is refused.
        assertThrows(IllegalArgumentException.class, () -> student.recentTutorSessions(0));

        student.attachTutorAsset("hw1", "worksheet", true, NOW);
        student.saveTutorTurn("turn1", "hw1", "USER", "QUESTION", "What is a loop?", NOW, false);
        student.saveTutorTurn("turn2", "hw1", "TUTOR", "HINT", "Think of repetition.", NOW.plusSeconds(5), false);
        assertEquals(List.of("What is a loop?", "Think of repetition."), student.tutorTurns("hw1").stream()
                .map(StudentDataRepository.TutorTurnView::content).toList());
        // Turns are kept for a year: 364 days later nothing is deleted, 366 days later both turns
        // are.
        assertEquals(0, student.deleteExpiredTutorTurns(NOW.plus(364, ChronoUnit.DAYS)));
        assertEquals(2, student.deleteExpiredTutorTurns(NOW.plus(366, ChronoUnit.DAYS)));

        student.recordTutorConsent("hw1", NOW);
        // Consent for a tutor session does not grant classroom cloud consent; only
        // recordClassroomConsent does.
        assertFalse(student.classroomCloudConsentGranted());
        student.recordClassroomConsent(NOW);
        assertTrue(student.classroomCloudConsentGranted());

        SourceRef source = new SourceRef("m1", SourceTier.COURSE_MATERIAL, HASH, "v1", "p3", NOW, true);
        // An AI_INFERENCE citation may carry no source, but a COURSE_REQUIREMENT citation without
        // one is refused, wrapped in CompletionException.
        student.saveCitations("TUTOR", "hw1", List.of(
                new CitedSentence("Loops repeat.", new Citation(source, Citation.Label.COURSE_REQUIREMENT, "repeat",
                        false)),
                new CitedSentence("Probably.", new Citation(null, Citation.Label.AI_INFERENCE, "ignored", false))));
        assertThrows(CompletionException.class, () -> student.saveCitations("TUTOR", "hw2", List.of(
                new CitedSentence("Unsourced.", new Citation(null, Citation.Label.COURSE_REQUIREMENT, "x", false)))));
    }

    @Test
    void ownedMaterialsAreSearchableUntilTheirCopyGoes() throws Exception {
        Path source = Files.writeString(folder.resolve("Notes.PDF"), "recursion notes");
        // The copy goes to a relative path under materials/imports named after the material id
        // with a .txt extension, whatever the source file was called; a repeated id or one
        // containing "../" is refused.
        Path managed = student.copyReadOnly(source, "m1");
        assertEquals(Path.of("materials/imports/m1.txt"), managed);
        assertThrows(IllegalArgumentException.class, () -> student.copyReadOnly(source, "m1"));
        assertThrows(IllegalArgumentException.class, () -> student.copyReadOnly(source, "../m2"));

        Instant expires = NOW.plus(365, ChronoUnit.DAYS);
        student.save(new Material("m1", "c1", SourceTier.TRUSTED_EXTERNAL_OFFICIAL, "Guide", "v1", HASH,
                managed.toString(), NOW, expires, true), List.of(
                new MaterialChunk("m1-0", "m1", "v1", 0, "Recursion calls itself.", "p1")));
        student.save(new Material("m2", "c1", SourceTier.COURSE_MATERIAL, "Slides", "v1", HASH,
                "materials/imports/m2.txt", NOW, expires, true), List.of(
                new MaterialChunk("m2-0", "m2", "v1", 0, "Week 3: recursion and loops.", "p1"),
                new MaterialChunk("m2-1", "m2", "v1", 1, "Week 4: sorting.", "p2")));
        // m2 ranks above m1 for "recursion", and the snippet marks the matched word in brackets; a
        // blank query is refused.
        List<MaterialSearchHit> hits = student.search("c1", "recursion", 10);
        assertEquals(List.of("m2", "m1"), hits.stream().map(MaterialSearchHit::materialId).toList());
        assertTrue(hits.getFirst().snippet().contains("[recursion]"));
        assertThrows(IllegalArgumentException.class, () -> student.search("c1", " ", 10));
        // The chunk's version v1 does not match the material's v2, so the save fails.
        assertThrows(CompletionException.class, () -> student.save(new Material("m3", "c1",
                SourceTier.COURSE_MATERIAL, "Bad", "v2", HASH, "materials/imports/m3.txt", NOW, expires, true),
                List.of(new MaterialChunk("m3-0", "m3", "v1", 0, "stale chunk", "p1"))));

        student.saveCitations("MATERIAL", "answer1", List.of(new CitedSentence("Slides say so.",
                new Citation(new SourceRef("m2", SourceTier.COURSE_MATERIAL, HASH, "v1", "p1", NOW, true),
                        Citation.Label.COURSE_REQUIREMENT, "recursion", false))));
        // m2's managed copy was never written, so the first call marks it unavailable; once m1's
        // copy is deleted, the next call marks one more and every hit is unavailable.
        assertEquals(1, student.reconcileMissingMaterialCopies());
        assertTrue(student.search("c1", "recursion", 10).getFirst().unavailable());
        Files.delete(folder.resolve(managed));
        assertEquals(1, student.reconcileMissingMaterialCopies());
        assertTrue(student.search("c1", "recursion", 10).stream().allMatch(MaterialSearchHit::unavailable));
        // The citation pointing at m2 is marked stale once its copy is found missing.
        assertEquals(1, TestStore.count(database, "SELECT count(*) FROM citation WHERE stale=1"));
    }

    @Test
    void progressIsSavedAndDeletedWithItsCourse() throws Exception {
        student.save(new MasterySnapshot("ms1", "c1", "loops", new BigDecimal("0.7"), NOW));
        student.save(new Misconception("mc1", "c1", "loops", "off by one", NOW));
        student.save(new AnnualArchive("ar1", "c1", "2025-26", "first draft", NOW));
        student.save(new AnnualArchive("ar2", "c1", "2025-26", "final", NOW.plusSeconds(60)));
        student.save(task("t1", "MANUAL", 20, NOW, TaskState.PENDING));
        TestStore.importAsset(database, "handout", "c1", "UPLOAD", 'd', NOW);
        student.completeTask("t1", NOW, "FILE", "handout", null);
        // The read yields "final", the summary saved later for the same course and year.
        assertEquals("final", database.read(connection -> {
            try (var rows = connection.createStatement().executeQuery("SELECT summary FROM annual_archive")) {
                return rows.getString(1);
            }
        }));
        // A blank id fails inside the database call; deleting c1 returns 1, and a repeat returns
        // 0.
        assertThrows(CompletionException.class, () -> student.deleteCourseCascade(""));
        assertEquals(1, student.deleteCourseCascade("c1"));
        assertEquals(0, student.deleteCourseCascade("c1"));
        assertEquals(List.of("c2"), student.courses().stream().map(Course::id).toList());
        // The tasks, mastery snapshots, misconceptions and archives of c1 all go with the course.
        assertEquals(0, TestStore.count(database, "SELECT (SELECT count(*) FROM task)"
                + " + (SELECT count(*) FROM mastery_snapshot) + (SELECT count(*) FROM misconception)"
                + " + (SELECT count(*) FROM annual_archive)"));
    }
}
