package cn.norlator.store;

import cn.norlator.core.student.ContentPart;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.PageLocator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RetentionRepositoryTest {
    private static final Instant NOW = Instant.parse("2026-07-01T00:00:00Z");

    @TempDir
    Path folder;
    private LocalDatabase database;
    private RetentionRepository retention;

    @BeforeEach
    void open() throws Exception {
        database = TestStore.open(folder);
        new StudentDataRepository(database, folder).save(new Course("c1", "uni", "CS101", "Programming"));
        TestStore.importAsset(database, "old-slides", "c1", "UPLOAD", 'a', NOW.minusSeconds(60));
        TestStore.importAsset(database, "old-notes", "c1", "UPLOAD", 'b', NOW.minusSeconds(60));
        TestStore.importAsset(database, "receipt", "c1", "UPLOAD", 'c', NOW.minusSeconds(60));
        TestStore.importAsset(database, "fresh", "c1", "UPLOAD", 'd', NOW.plus(30, ChronoUnit.DAYS));
        new AssetCatalogRepository(database).saveParts("old-slides", List.of(new ContentPart("p0", "old-slides", 0,
                "TEXT", "en", "Line \"one\"\nline\ttwo", new PageLocator(1), null, 1)));
        retention = new RetentionRepository(database);
    }

    @AfterEach
    void close() {
        database.close();
    }

    @Test
    void expiredAssetsAreReviewedThenFinalizedUnlessKept() throws Exception {
        retention.holdCompletionEvidence("receipt");
        assertEquals(2, retention.prepareExpiredReviews(NOW));
        assertEquals(0, retention.prepareExpiredReviews(NOW));
        List<RetentionRepository.Review> reviews = retention.pendingReviews();
        assertEquals(List.of("old-notes", "old-slides"), reviews.stream().map(RetentionRepository.Review::assetId)
                .sorted().toList());
        assertTrue(reviews.getFirst().summaryJson().contains("\"excerpt\":\"Line \\\"one\\\"\\nline\\u0009two\""));
        assertEquals(NOW.plus(7, ChronoUnit.DAYS), reviews.getFirst().reviewUntil());

        retention.pin("old-notes", true);
        assertEquals(List.of(), retention.finalizeDue(NOW.plus(6, ChronoUnit.DAYS)));
        Instant due = NOW.plus(7, ChronoUnit.DAYS);
        assertEquals(List.of(new RetentionRepository.PurgeCandidate("blob-old-slides", "blobs/old-slides.bin")),
                retention.finalizeDue(due));
        assertEquals(0, TestStore.count(database, "SELECT count(*) FROM content_part"));
        assertEquals(List.of("old-notes"), retention.pendingReviews().stream()
                .map(RetentionRepository.Review::assetId).toList());

        retention.pin("old-notes", false);
        assertEquals(1, retention.finalizeDue(due.plusSeconds(1)).size());
        assertEquals(2, retention.purgeCandidates().size());
        retention.pin("receipt", false);
        assertEquals(1, TestStore.count(database, "SELECT count(*) FROM asset_retention_hold"
                + " WHERE asset_id='receipt' AND purpose='TASK_COMPLETION_EVIDENCE'"));
    }

    @Test
    void aLaterRunInTheSameYearKeepsTheEarlierEvidence() throws Exception {
        assertEquals(3, retention.prepareExpiredReviews(NOW));
        TestStore.importAsset(database, "late", "c1", "UPLOAD", 'e', NOW.plus(1, ChronoUnit.DAYS));
        assertEquals(1, retention.prepareExpiredReviews(NOW.plus(2, ChronoUnit.DAYS)));
        assertEquals(4, TestStore.count(database, "SELECT json_array_length(summary_json, '$.knowledgeEvidence')"
                + " FROM structured_course_summary WHERE source_asset_count=4"));
    }
}
