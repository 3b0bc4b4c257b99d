/*
 * Runs the asset catalog against a real database in a temporary folder that is opened fresh for
 * each test and closed after it. Each test imports assets through a helper that stores a blob
 * record and an asset row in one call. It then checks that assets sharing a content hash share one
 * blob, and it checks listing order, search over saved parts and user-added parts. It also covers
 * opening a stored source and what quarantine and failure do to rule sources and processing jobs.
 */
package cn.norlator.store;

import cn.norlator.core.student.AssetBlob;
import cn.norlator.core.student.ContentPart;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.LearningAsset;
import cn.norlator.core.student.PageLocator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AssetCatalogRepositoryTest {
    private static final Instant NOW = Instant.parse("2026-03-02T08:00:00Z");
    /**
     * Lowercase and 64 characters long. importAsset stores it upper-cased, yet the lookups below
     * pass either case and the evidence key comes back lowercase, so the catalog is expected to
     * normalise hash case.
     */
    private static final String SHA = "ab".repeat(32);

    @TempDir
    Path folder;
    private LocalDatabase database;
    private AssetCatalogRepository assets;

    @BeforeEach
    void open() throws Exception {
        // Courses c1 and c2 are saved first because every imported asset names one of them.
        database = TestStore.open(folder);
        StudentDataRepository student = new StudentDataRepository(database, folder);
        student.save(new Course("c1", "uni", "CS101", "Programming"));
        student.save(new Course("c2", "uni", "MA101", "Algebra"));
        assets = new AssetCatalogRepository(database);
    }

    @AfterEach
    void close() {
        database.close();
    }

    /**
     * Each call makes its own blob id but uses the caller's hash and a starting count of 1, so two
     * imports with one hash show the catalog folding them onto a single blob; the asset starts
     * QUEUED.
     */
    private void importAsset(String id, String courseId, String sha, Instant importedAt) {
        assets.saveImported(new AssetBlob("blob-" + id, sha.toUpperCase(), 42, "blobs/" + id + ".enc", "text/plain",
                1, false), new LearningAsset(id, courseId, "MANUAL_IMPORT", "src-" + id, "Notes " + id, "text/plain",
                id + ".txt", importedAt, importedAt.plusSeconds(86_400), "QUEUED", true));
    }

    /**
     * Part ids are the asset id plus the ordinal, and the page is one past the ordinal, so ordinal
     * 0 lands on page 1, the p1 seen in the evidence key below.
     */
    private static ContentPart part(String assetId, int ordinal, String text) {
        return new ContentPart(assetId + "-" + ordinal, assetId, ordinal, "TEXT", "en", text,
                new PageLocator(ordinal + 1), null, 0.9);
    }

    @Test
    void importedAssetsAreExtractedSearchedAndOpened() throws Exception {
        importAsset("a1", "c1", SHA, NOW);
        importAsset("a2", "c2", SHA, NOW.plusSeconds(60));
        AssetBlob blob = assets.findBlob(SHA.toUpperCase()).orElseThrow();
        // Both imports share SHA, so one blob remains: the first import's id, referenced twice.
        assertEquals("blob-a1", blob.id());
        assertEquals(2, blob.referenceCount());
        // Newest import comes first, since a2 was imported sixty seconds after a1.
        assertEquals(List.of("a2", "a1"), assets.listAssets().stream().map(LearningAsset::id).toList());
        assertEquals(2, assets.ruleSourceCandidates().size());

        assets.saveParts("a1", List.of(part("a1", 0, "Binary search halves the range."),
                part("a1", 1, "Merge sort splits and merges.")));
        assets.saveParts("a2", List.of(part("a2", 0, "Matrices and binary operations.")));
        // Saving parts moves an asset to READY; index 1 is a1 because of the newest-first order.
        assertEquals("READY", assets.listAssets().get(1).processingState());
        List<AssetCatalogRepository.SearchHit> hits = assets.searchParts("binary", 10);
        // The term matches a1's first part and a2's only part, across both courses; the course
        // filter below keeps just a1-0.
        assertEquals(2, hits.size());
        AssetCatalogRepository.SearchHit inCourse = assets.searchPartsForCourse("c1", "binary", 10).getFirst();
        assertEquals("a1-0", inCourse.partId());
        // The key joins the lowercase hash, the locator type and the page number.
        assertEquals(SHA + ":PageLocator:p1", inCourse.exactEvidenceKey());
        assertTrue(inCourse.snippet().contains("【"));
        // A blank query gives no hits instead of an error.
        assertEquals(List.of(), assets.searchParts(" ", 10));

        List<AssetCatalogRepository.StoredPart> added = assets.appendUserParts("a1", List.of(
                new AssetCatalogRepository.NewUserPart("NOTE", null, "  my note  ", new PageLocator(2), 1.0),
                new AssetCatalogRepository.NewUserPart("NOTE", "en", "second note", new PageLocator(3), 1.0)));
        // Appended parts continue after ordinals 0 and 1, their text is trimmed, and a null
        // language is stored as und.
        assertEquals(List.of(2, 3), added.stream().map(AssetCatalogRepository.StoredPart::ordinal).toList());
        assertEquals("und", added.getFirst().language());
        assertEquals(4, assets.appendUserPart("a1", "NOTE", "en", "third", new PageLocator(4), 1.0).ordinal());
        assertEquals(List.of("Binary search halves the range.", "Merge sort splits and merges.", "my note",
                "second note", "third"), assets.parts("a1").stream().map(AssetCatalogRepository.StoredPart::text)
                .toList());

        // Opening resolves an asset to its blob's stored path and file name; an unknown id gives
        // an empty result.
        assertEquals(Optional.of(new AssetCatalogRepository.OpenSource("blobs/a1.enc", "a1.txt", false, true)),
                assets.sourceForOpen("a1"));
        assertEquals(Optional.empty(), assets.sourceForOpen("missing"));
    }

    @Test
    void searchFallsBackToSubstringsAndChecksItsInput() throws Exception {
        importAsset("a1", "c1", SHA, NOW);
        assets.saveParts("a1", List.of(part("a1", 0, "An ab test.")));
        assertEquals(1, assets.searchParts("ab", 10).size());
        // Over-long queries and a blank course id are refused directly with
        // IllegalArgumentException, not wrapped like the database failures below.
        assertThrows(IllegalArgumentException.class, () -> assets.searchParts("x".repeat(301), 10));
        assertThrows(IllegalArgumentException.class, () -> assets.searchPartsForCourse(" ", "ab", 10));
        assertThrows(IllegalArgumentException.class, () -> assets.appendUserParts("a1", List.of(
                new AssetCatalogRepository.NewUserPart("NOTE", "en", " ", new PageLocator(1), 1.0))));
        // A part naming another asset fails inside the database task, so it surfaces wrapped in
        // CompletionException, and the count that follows shows a1 keeps its one earlier part.
        assertThrows(CompletionException.class, () -> assets.saveParts("a1", List.of(part("a2", 1, "other"))));
        assertEquals(1, assets.parts("a1").size());
    }

    @Test
    void quarantinedAndFailedAssetsLeaveTheRuleSources() throws Exception {
        importAsset("a1", "c1", SHA, NOW);
        importAsset("a2", "c1", "cd".repeat(32), NOW);
        assets.markQuarantined("a1");
        assets.markProcessingFailed("a2", "OCR_TIMEOUT");
        assertTrue(assets.findBlob(SHA).orElseThrow().quarantined());
        assertTrue(assets.sourceForOpen("a1").orElseThrow().quarantined());
        // Failing leaves a2 a rule source, while quarantine drops a1.
        assertEquals(List.of("a2"), assets.ruleSourceCandidates().stream()
                .map(AssetCatalogRepository.RuleSourceCandidate::assetId).toList());
        assertEquals(List.of("FAILED", "QUARANTINED"), assets.listAssets().stream()
                .map(LearningAsset::processingState).sorted().toList());
        // Failing records one FAILED job for a2; quarantine leaves four of a1's jobs CANCELLED.
        assertEquals(1, TestStore.count(database,
                "SELECT count(*) FROM processing_job WHERE asset_id='a2' AND state='FAILED'"));
        assertEquals(4, TestStore.count(database,
                "SELECT count(*) FROM processing_job WHERE asset_id='a1' AND state='CANCELLED'"));
        assertFalse(assets.findBlob("ef".repeat(32)).isPresent());
    }
}
