/*
 * Tests TerminologyRepository on a library seeded with three entries: listing, searching by text,
 * category and status, editing, status changes and counting term hits in text. The same tests
 * check that invalid terms are refused, unknown statuses are ignored and re-seeding never
 * overwrites an existing source term.
 */
package cn.norlator.store;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TerminologyRepositoryTest {
    @TempDir
    Path folder;
    private LocalDatabase database;
    private TerminologyRepository terms;

    @BeforeEach
    void open() throws Exception {
        database = TestStore.open(folder);
        terms = new TerminologyRepository(database);
        // The credit entry is seeded without an id; the other two share the FINANCE category and
        // the Bursar label.
        terms.seed(List.of(
                new TerminologyRepository.Entry("t1", "tuition fee", "学费", "FINANCE", "Bursar", "", true, false,
                        Instant.EPOCH),
                new TerminologyRepository.Entry(null, "credit", "学分", "ACADEMIC_ADMIN", "Registry", "", true,
                        false, Instant.EPOCH),
                new TerminologyRepository.Entry("t3", "tuition", "学费总额", "FINANCE", "Bursar", "", true, false,
                        Instant.EPOCH)));
    }

    @AfterEach
    void close() {
        database.close();
    }

    private TerminologyRepository.Entry entry(String source) {
        // Finds an entry by exact source term; orElseThrow fails the test if the entry is missing.
        return terms.list().stream().filter(entry -> entry.sourceTerm().equals(source)).findFirst().orElseThrow();
    }

    @Test
    void aSeededLibraryIsSearchedEditedAndCounted() {
        // Listed alphabetically by source term.
        assertEquals(List.of("credit", "tuition", "tuition fee"), terms.list().stream()
                .map(TerminologyRepository.Entry::sourceTerm).toList());
        // "BURSAR" matches the "Bursar" label regardless of case, and results keep the same order
        // as list().
        assertEquals(List.of("t3", "t1"), terms.search("BURSAR", "FINANCE", null).stream()
                .map(TerminologyRepository.Entry::id).toList());
        // Both tuition entries come back under SUGGESTED, the status the seeded entries have.
        assertEquals(2, terms.search("tuition", null, "SUGGESTED").size());
        assertEquals(List.of(), terms.search("", "CUSTOM", null));

        terms.save(null, "GPA", "绩点", "COURSE_ACADEMIC", "DO_NOT_TRANSLATE", "keep acronym");
        // Saving an existing source term edits that entry whatever id is passed, marks it
        // CONFIRMED and user-modified, and keeps its Registry label.
        terms.save("ignored-id", "credit", "学分（课程）", "ACADEMIC_ADMIN", true);
        TerminologyRepository.Entry credit = entry("credit");
        assertEquals("学分（课程）", credit.targetTerm());
        assertEquals("CONFIRMED", credit.status());
        assertTrue(credit.userModified());
        assertEquals("Registry", credit.sourceLabel());
        // The DO_NOT_TRANSLATE entry maps GPA to itself instead of to its stored target.
        assertEquals(Map.of("tuition fee", "学费", "tuition", "学费总额", "credit", "学分（课程）", "GPA", "GPA"),
                terms.enabledTerms());

        terms.setStatus(List.of("t3"), "DISABLED");
        assertFalse(entry("tuition").active());
        // "tuition fee" appears twice, once upper case, yet counts one hit; the disabled "tuition"
        // entry counts none.
        terms.recordHits("Your TUITION FEE and tuition fee are due; credit too.");
        assertEquals(1, entry("tuition fee").hitCount());
        assertEquals(1, entry("credit").hitCount());
        assertEquals(0, entry("tuition").hitCount());
    }

    @Test
    void invalidTermsAreRefusedAndUnknownStatusesIgnored() {
        // A blank source term, the unknown category SPORTS and the unknown status MAYBE are each
        // rejected before writing.
        assertThrows(IllegalArgumentException.class, () -> terms.save(null, " ", "x", "FINANCE", true));
        assertThrows(IllegalArgumentException.class, () -> terms.save(null, "fee", "费", "SPORTS", true));
        assertThrows(IllegalArgumentException.class,
                () -> terms.save(null, "fee", "费", "FINANCE", "MAYBE", ""));
        // A 121-character source term is refused inside the write.
        assertThrows(CompletionException.class, () -> terms.seed(List.of(new TerminologyRepository.Entry(
                null, "x".repeat(121), "y", "FINANCE", "", "", true, false, Instant.EPOCH))));
        // An unknown status leaves the entry unchanged, still SUGGESTED.
        terms.setStatus(List.of("t1"), "ARCHIVED");
        assertEquals("SUGGESTED", entry("tuition fee").status());
        // Seeding an existing source term under a new id keeps the stored target and adds no row.
        terms.seed(List.of(new TerminologyRepository.Entry("t9", "tuition fee", "学杂费", "FINANCE", "", "", false,
                false, Instant.EPOCH)));
        assertEquals("学费", entry("tuition fee").targetTerm());
        assertEquals(3, terms.list().size());
    }
}
