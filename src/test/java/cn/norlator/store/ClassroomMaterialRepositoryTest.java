/*
 * Tests which course assets a classroom session may use. Setup imports five assets with distinct
 * hashes: two classroom kinds with parts, a manual import, a classroom screenshot with no parts,
 * and a material in the other course. The tests then attach, move and clear them per session and
 * course, and they check which requests are refused and that a refused batch changes nothing.
 */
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
import java.util.List;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClassroomMaterialRepositoryTest {
    private static final Instant LATER = Instant.parse("2027-01-01T00:00:00Z");

    @TempDir
    Path folder;
    private LocalDatabase database;
    private ClassroomMaterialRepository classroom;

    @BeforeEach
    void open() throws Exception {
        database = TestStore.open(folder);
        StudentDataRepository student = new StudentDataRepository(database, folder);
        student.save(new Course("c1", "uni", "CS101", "Programming"));
        student.save(new Course("c2", "uni", "MA101", "Algebra"));
        asset("slides", "c1", "CLASSROOM_MATERIAL", 'a', true);
        asset("board", "c1", "CLASSROOM_BOARD_PHOTO", 'b', true);
        asset("notes", "c1", "MANUAL_IMPORT", 'c', true);
        asset("pending", "c1", "CLASSROOM_SCREENSHOT", 'd', false);
        asset("algebra", "c2", "CLASSROOM_MATERIAL", 'e', true);
        classroom = new ClassroomMaterialRepository(database);
    }

    @AfterEach
    void close() {
        database.close();
    }

    /**
     * Giving an asset one saved part is what makes it ready; pending is imported without parts and
     * so stays unready.
     */
    private void asset(String id, String courseId, String kind, char hash, boolean ready) {
        TestStore.importAsset(database, id, courseId, kind, hash, LATER);
        if (ready) new AssetCatalogRepository(database).saveParts(id, List.of(new ContentPart(id + "-0", id, 0,
                "TEXT", "en", "text", new PageLocator(1), null, 1)));
    }

    @Test
    void sessionsAttachMoveAndClearCourseMaterials() throws Exception {
        classroom.attach("s1", "c1", "slides");
        // Ids are trimmed, and repeats or already attached ids add nothing, so only board joins
        // slides.
        classroom.attachAll("s1", "c1", List.of(" board", "board", "slides"));
        // attachSelectedAll accepts notes, a manual import that attach refuses in the next test.
        classroom.attachSelectedAll("s1", "c1", List.of("notes"));
        assertEquals(List.of("board", "notes", "slides"), classroom.allowedAssetIds("s1", "c1").stream().sorted()
                .toList());

        // Moving to the same session changes nothing.
        classroom.moveAll("s1", "s1", "c1", List.of("notes"));
        assertEquals(3, classroom.allowedAssetIds("s1", "c1").size());
        classroom.moveAll("s1", "s2", "c1", List.of("notes", "slides"));
        // Moving empties s1 entirely, board included, though only notes and slides were named.
        assertEquals(List.of(), classroom.allowedAssetIds("s1", "c1"));
        assertEquals(List.of("notes", "slides"), classroom.allowedAssetIds("s2", "c1").stream().sorted().toList());
        classroom.clear("s2", "c1");
        assertEquals(List.of(), classroom.allowedAssetIds("s2", "c1"));

        // Only board and slides qualify: notes is a manual import, pending has no parts, and
        // algebra belongs to c2.
        classroom.attachReadyCourseMaterials("s3", "c1");
        assertEquals(List.of("board", "slides"), classroom.allowedAssetIds("s3", "c1").stream().sorted().toList());
    }

    @Test
    void onlyReadyMaterialsOfTheSessionsCourseAreAccepted() throws Exception {
        // Each id is refused for a different reason (wrong kind, no parts, other course, unknown),
        // and the id labels any failing assertion.
        for (String refused : List.of("notes", "pending", "algebra", "missing")) {
            assertThrows(CompletionException.class, () -> classroom.attach("s1", "c1", refused), refused);
        }
        assertThrows(IllegalArgumentException.class, () -> classroom.attachAll("s1", "course-inbox",
                List.of("slides")));
        assertThrows(IllegalArgumentException.class, () -> classroom.attachAll("s1", "c1", List.of(" ")));
        classroom.attachAll("s1", "c1", List.of("slides", "board"));
        // s2 has no selection, so moving from it fails with an IllegalArgumentException inside the
        // task.
        CompletionException notSelected = assertThrows(CompletionException.class,
                () -> classroom.moveAll("s2", "s3", "c1", List.of("slides")));
        assertTrue(notSelected.getCause() instanceof IllegalArgumentException);
        assertThrows(CompletionException.class,
                () -> classroom.attachAll("s1", "c1", List.of("slides", "pending")));
        // The refused batch adds nothing, so s1 still holds its two.
        assertEquals(2, classroom.allowedAssetIds("s1", "c1").size());
    }
}
