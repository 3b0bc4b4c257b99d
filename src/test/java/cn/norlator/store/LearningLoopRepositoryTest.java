/*
 * Tests the learning-loop store on a fresh temporary database. It covers artifacts with their
 * source assets, reports and proposals, and review cards whose next due time depends on the rating
 * and the card's streak. It also covers the agent's single thread and its deduplicated memories.
 * Setup saves course c1 and two imported assets, slides and notes, which artifacts list as
 * sources.
 */
package cn.norlator.store;

import cn.norlator.core.student.AgentProposal;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.LearningArtifactType;
import cn.norlator.core.student.LearningArtifactView;
import cn.norlator.core.student.ReviewCardView;
import cn.norlator.core.student.ReviewRating;
import cn.norlator.core.student.StudyReportView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LearningLoopRepositoryTest {
    private static final Instant NOW = Instant.parse("2026-05-01T06:00:00Z");

    @TempDir
    Path folder;
    private LocalDatabase database;
    private LearningLoopRepository loop;

    @BeforeEach
    void open() throws Exception {
        database = TestStore.open(folder);
        new StudentDataRepository(database, folder).save(new Course("c1", "uni", "CS101", "Programming"));
        TestStore.importAsset(database, "slides", "c1", "UPLOAD", 'a', NOW);
        TestStore.importAsset(database, "notes", "c1", "UPLOAD", 'b', NOW);
        loop = new LearningLoopRepository(database);
    }

    @AfterEach
    void close() {
        database.close();
    }

    /**
     * Cards differ only by id, streak and due time; all belong to c1.
     */
    private static ReviewCardView card(String id, int streak, Instant due) {
        return new ReviewCardView(id, "c1", "Why " + id + "?", "", "confused", "", "loops", false, streak, due, NOW);
    }

    /**
     * Reads the stored next review time straight from review_card, bypassing the repository, and
     * parses it as an ISO-8601 instant.
     */
    private Instant dueOf(String id) throws Exception {
        return database.read(connection -> {
            try (var query = connection.prepareStatement("SELECT next_review_at FROM review_card WHERE id=?")) {
                query.setString(1, id);
                try (var rows = query.executeQuery()) {
                    return Instant.parse(rows.getString(1));
                }
            }
        });
    }

    @Test
    void artifactsReportsAndProposalsAreKept() throws Exception {
        loop.saveArtifact(new LearningArtifactView("art1", "c1", LearningArtifactType.SUMMARY, "Week 1", "draft",
                "DRAFT", List.of("slides", "notes"), NOW, NOW));
        loop.saveArtifact(new LearningArtifactView("art2", "c1", LearningArtifactType.SUMMARY, "Week 2", "text",
                "DRAFT", List.of(), NOW, NOW.plusSeconds(10)));
        // Saving art1 again updates it in place: text, status and sources take the new values,
        // while the first timestamp stays at the original NOW rather than NOW plus 99 seconds.
        loop.saveArtifact(new LearningArtifactView("art1", "c1", LearningArtifactType.SUMMARY, "Week 1", "final",
                "CONFIRMED", List.of("notes"), NOW.plusSeconds(99), NOW.plusSeconds(20)));
        List<LearningArtifactView> artifacts = loop.artifacts("c1");
        assertEquals(List.of("art1", "art2"), artifacts.stream().map(LearningArtifactView::id).toList());
        assertEquals(new LearningArtifactView("art1", "c1", LearningArtifactType.SUMMARY, "Week 1", "final",
                "CONFIRMED", List.of("notes"), NOW, NOW.plusSeconds(20)), artifacts.getFirst());
        // A PUBLISHED status is rejected inside the database task and surfaces as
        // CompletionException.
        assertThrows(CompletionException.class, () -> loop.saveArtifact(new LearningArtifactView("art3", "c1",
                LearningArtifactType.SUMMARY, "Bad", "x", "PUBLISHED", List.of(), NOW, NOW)));

        loop.saveReport(new StudyReportView("rep1", "WEEKLY", NOW, NOW.plus(Duration.ofDays(7)), "{}", "good week",
                false, NOW));
        assertEquals(1, TestStore.count(database, "SELECT count(*) FROM study_report"));

        loop.saveProposal(new AgentProposal("p1", AgentProposal.Action.CREATE_TASK, "Plan", "{}", "PENDING", NOW,
                null));
        assertEquals(Optional.of("PENDING"), loop.proposalStatus("p1"));
        // Saving p1 again replaces its status; an unknown id reads back empty.
        loop.saveProposal(new AgentProposal("p1", AgentProposal.Action.CREATE_TASK, "Plan", "{}", "CONFIRMED", NOW,
                NOW.plusSeconds(5)));
        assertEquals(Optional.of("CONFIRMED"), loop.proposalStatus("p1"));
        assertEquals(Optional.empty(), loop.proposalStatus("p2"));
    }

    @Test
    void reviewCardsAreScheduledByRating() throws Exception {
        loop.saveReview(card("due", 2, NOW.minusSeconds(60)), NOW);
        loop.saveReview(card("later", 0, NOW.plus(Duration.ofDays(2))), NOW);
        loop.saveReview(card("again", 5, NOW.minusSeconds(30)), NOW);
        // Only the two past-due cards are returned, earliest first; later is two days out.
        assertEquals(List.of("due", "again"), loop.dueReviews("c1", NOW).stream().map(ReviewCardView::id).toList());

        // The interval grows with the streak. due had streak 2, and MASTERED puts it 30 days out.
        // AGAIN gives 1 day. later, at streak 0, gets 3 days from UNCERTAIN and then 7 from
        // MASTERED.
        loop.rate("due", ReviewRating.MASTERED, NOW);
        assertEquals(NOW.plus(Duration.ofDays(30)), dueOf("due"));
        loop.rate("again", ReviewRating.AGAIN, NOW);
        assertEquals(NOW.plus(Duration.ofDays(1)), dueOf("again"));
        loop.rate("later", ReviewRating.UNCERTAIN, NOW);
        assertEquals(NOW.plus(Duration.ofDays(3)), dueOf("later"));
        loop.rate("later", ReviewRating.MASTERED, NOW);
        assertEquals(NOW.plus(Duration.ofDays(7)), dueOf("later"));
        // Every card now lies in the future, so none is due.
        assertEquals(List.of(), loop.dueReviews("c1", NOW));
        // Each rate call stores one attempt: four calls, four rows.
        assertEquals(4, TestStore.count(database, "SELECT count(*) FROM review_attempt"));
        // Rating an unknown card fails inside the task.
        assertThrows(CompletionException.class, () -> loop.rate("missing", ReviewRating.AGAIN, NOW));
    }

    @Test
    void theAgentKeepsOneThreadAndDeduplicatedMemories() {
        String thread = loop.ensureAgentThread(NOW);
        loop.saveAgentMessage(thread, "USER", "hello", NOW);
        loop.saveAgentMessage(thread, "ASSISTANT", "hi", NOW.plusSeconds(1));
        loop.saveAgentMessage(thread, "USER", "plan my week", NOW.plusSeconds(2));
        // Later calls return the existing thread instead of opening another.
        assertEquals(thread, loop.ensureAgentThread(NOW.plusSeconds(3)));
        // The newest two messages come back oldest first.
        assertEquals(List.of("hi", "plan my week"), loop.recentAgentMessages(thread, 2).stream()
                .map(LearningLoopRepository.AgentMessage::content).toList());
        // A limit of 0 still yields one message.
        assertEquals(1, loop.recentAgentMessages(thread, 0).size());
        // A role such as ROBOT is refused.
        assertThrows(CompletionException.class, () -> loop.saveAgentMessage(thread, "ROBOT", "x", NOW));

        LearningLoopRepository.AgentMemory first = loop.saveAgentMemory("PREFERENCE", " Study at night ", null, NOW);
        LearningLoopRepository.AgentMemory again = loop.saveAgentMemory("EXPLICIT", "study AT night", "m1",
                NOW.plusSeconds(5));
        // Memories match on content regardless of case and surrounding spaces, so the second save
        // returns the first memory despite its different kind.
        assertEquals(first.id(), again.id());
        loop.saveAgentMemory("CONTEXT", "Majors in CS", null, NOW.plusSeconds(6));
        // The first save's trimmed text is the one kept.
        assertEquals(List.of("Majors in CS", "Study at night"), loop.activeAgentMemories(10).stream()
                .map(LearningLoopRepository.AgentMemory::content).toList());
        loop.clearAgentMemories(NOW.plusSeconds(7));
        assertEquals(List.of(), loop.activeAgentMemories(10));
        // Clearing deactivates every memory, so the same text saved afterwards gets a new id.
        assertNotEquals(first.id(), loop.saveAgentMemory("PREFERENCE", "Study at night", null, NOW).id());
    }
}
