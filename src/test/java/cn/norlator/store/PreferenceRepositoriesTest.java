/*
 * Round-trip tests for the per-product preference repositories, each run on a fresh LocalDatabase
 * in a temporary folder. Most tests save through one repository instance and read through a new
 * one, so values must come from the database and not from instance state. Other tests write raw
 * key/value rows with TestStore.put to simulate missing, legacy, out-of-range or malformed stored
 * values. They then check how each load falls back, clamps or drops entries. The fallback record
 * passed to a load comes back whole when the stored record cannot be read.
 */
package cn.norlator.store;

import cn.norlator.core.ProductId;
import cn.norlator.core.StudentFeaturePreferences;
import cn.norlator.core.appearance.AppearancePreferences;
import cn.norlator.core.appearance.DensityMode;
import cn.norlator.core.appearance.ThemeMode;
import cn.norlator.core.student.AcademicProfile;
import cn.norlator.core.student.ClassroomExecutionPolicy.Engine;
import cn.norlator.core.student.PlanningPreferences;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PreferenceRepositoriesTest {
    /**
     * Fallback passed to load; tests compare against it by equality, so a stored record that
     * cannot be fully read must come back as exactly this value.
     */
    private static final PlanningPreferences PLANNING_FALLBACK =
            new PlanningPreferences(ZoneId.of("UTC"), LocalTime.of(7, 0), LocalTime.of(23, 0));
    private static final AcademicProfile PROFILE_FALLBACK =
            new AcademicProfile("", "", "", new BigDecimal("3.0"), ZoneId.of("UTC"), false);

    /**
     * JUnit creates a new directory for each test, so every test starts with an empty database.
     */
    @TempDir
    Path folder;
    private LocalDatabase database;

    @BeforeEach
    void open() throws Exception {
        database = TestStore.open(folder);
    }

    @AfterEach
    void close() {
        database.close();
    }

    /**
     * Writes a raw row under a storage key, bypassing the repositories, to simulate values a save
     * would never produce.
     */
    private void put(String key, String value) {
        TestStore.put(database, key, value);
    }

    @Test
    void appearanceIsSavedPerProduct() throws Exception {
        AppearancePreferences chosen = new AppearancePreferences(ThemeMode.LIGHT, DensityMode.COMPACT, true);
        new AppearancePreferencesRepository(database, ProductId.STUDENT).save(chosen);
        // The load arguments are the fallback density and flag; the saved COMPACT and true must
        // win over COMFORTABLE and false.
        assertEquals(chosen, new AppearancePreferencesRepository(database, ProductId.STUDENT)
                .load(DensityMode.COMFORTABLE, false));
    }

    @Test
    void planningPreferencesAreSaved() throws Exception {
        // An end time earlier than the start time (00:15 after 08:30) must still round-trip
        // unchanged.
        PlanningPreferences chosen = new PlanningPreferences(ZoneId.of("Asia/Shanghai"), LocalTime.of(8, 30),
                LocalTime.of(0, 15));
        new PlanningPreferencesRepository(database, ProductId.STUDENT).save(chosen);
        assertEquals(chosen, new PlanningPreferencesRepository(database, ProductId.STUDENT).load(PLANNING_FALLBACK));
    }

    @Test
    void academicProfileIsSaved() throws Exception {
        AcademicProfile chosen = new AcademicProfile("uni-1", "City University", "Computing", new BigDecimal("3.70"),
                ZoneId.of("Europe/London"), true);
        new AcademicProfileRepository(database, ProductId.STUDENT).save(chosen);
        assertEquals(chosen, new AcademicProfileRepository(database, ProductId.STUDENT).load(PROFILE_FALLBACK));
    }

    @Test
    void featurePreferencesAreSaved() throws Exception {
        new StudentFeaturePreferencesRepository(database).save(new StudentFeaturePreferences(false, true));
        assertEquals(new StudentFeaturePreferences(false, true), new StudentFeaturePreferencesRepository(database)
                .load());
    }

    @Test
    void classroomWorkspaceIsSaved() throws Exception {
        // Each with... call changes one group of settings, so the reload checks engines, dock
        // layout, left width and recording copy together.
        ClassroomWorkspacePreferencesRepository.Preferences chosen =
                new ClassroomWorkspacePreferencesRepository.Preferences(false, 400, true)
                        .withEngines(true, Engine.CLOUD, false, Engine.LOCAL, true, Engine.LOCAL)
                        .withDockLayout("notes", "glossary", 0.5).withLeftWidth(200).withPlainRecordingCopy(false);
        ClassroomWorkspacePreferencesRepository first = new ClassroomWorkspacePreferencesRepository(database,
                ProductId.STUDENT);
        // The first load runs the one-time migration that turns the plain recording copy on.
        assertTrue(first.load().keepPlainRecordingCopy());
        first.save(chosen);
        // A second instance reads what the first wrote, including the plain recording copy turned
        // off after the migration ran.
        assertEquals(chosen, new ClassroomWorkspacePreferencesRepository(database, ProductId.STUDENT).load());
    }

    @Test
    void courseTermsAreSavedPerCourse() throws Exception {
        // The course key holds non-ASCII characters and a space, and one canonical term contains a
        // tab, the separator of the stored line format.
        new CourseTerminologyRepository(database, ProductId.STUDENT).save("计算机 101",
                Map.of("eigen value", "eigenvalue", "big oh", "big O\tnotation"));
        CourseTerminologyRepository reopened = new CourseTerminologyRepository(database, ProductId.STUDENT);
        // The tab comes back as a space, so it cannot split the stored line; an unknown course
        // reads as an empty map.
        assertEquals(Map.of("eigen value", "eigenvalue", "big oh", "big O notation"), reopened.load("计算机 101"));
        assertEquals(Map.of(), reopened.load("other"));
    }

    @Test
    void missingAndMalformedValuesFallBack() throws Exception {
        // With nothing stored, the theme comes back DARK while density and the flag come from the
        // arguments.
        assertEquals(new AppearancePreferences(ThemeMode.DARK, DensityMode.COMPACT, true),
                new AppearancePreferencesRepository(database, ProductId.STUDENT).load(DensityMode.COMPACT, true));
        assertEquals(PLANNING_FALLBACK, new PlanningPreferencesRepository(database, ProductId.STUDENT)
                .load(PLANNING_FALLBACK));
        assertEquals(PROFILE_FALLBACK, new AcademicProfileRepository(database, ProductId.STUDENT)
                .load(PROFILE_FALLBACK));
        assertEquals(StudentFeaturePreferences.defaults(), new StudentFeaturePreferencesRepository(database).load());

        // Whether the lower-case "dark" is parsed or ignored, DARK results either way, since it is
        // also the default.
        put("appearance.student.theme", "dark");
        put("appearance.student.density", "COMPACT");
        assertEquals(new AppearancePreferences(ThemeMode.DARK, DensityMode.COMPACT, false),
                new AppearancePreferencesRepository(database, ProductId.STUDENT).load(DensityMode.COMFORTABLE, false));
        // One unreadable field discards the whole record: the valid 06:00 start is lost along with
        // the bad zone, and PLANNING_FALLBACK is returned.
        put("planning-preferences.student.awake-start", "06:00");
        put("planning-preferences.student.living-zone", "Mars/Base");
        assertEquals(PLANNING_FALLBACK, new PlanningPreferencesRepository(database, ProductId.STUDENT)
                .load(PLANNING_FALLBACK));
        // A single valid field overrides only its own part of the fallback.
        put("academic-profile.student.program-name", "Law");
        assertEquals("Law", new AcademicProfileRepository(database, ProductId.STUDENT).load(PROFILE_FALLBACK)
                .programName());
        // Once target-gpa fails to parse, the whole fallback returns, dropping the stored "Law" as
        // well.
        put("academic-profile.student.target-gpa", "high");
        assertEquals(PROFILE_FALLBACK, new AcademicProfileRepository(database, ProductId.STUDENT)
                .load(PROFILE_FALLBACK));
    }

    @Test
    void theLegacyEmailKeyIsReadUntilTheMailKeyExists() throws Exception {
        StudentFeaturePreferencesRepository features = new StudentFeaturePreferencesRepository(database);
        // Only the legacy email key is present, so its "false" decides mailEnabled.
        put("student.feature.email.enabled", "false");
        assertFalse(features.load().mailEnabled());
        put("student.feature.email.enabled", "TRUE");
        put("student.feature.translation.enabled", "yes");
        assertEquals(new StudentFeaturePreferences(false, true), features.load());
        // Save writes the current mail key; from then on load no longer follows the legacy key's
        // TRUE.
        features.save(new StudentFeaturePreferences(true, false));
        assertFalse(features.load().mailEnabled());
    }

    @Test
    void classroomValuesAreKeptInRangeAndLegacyOffMeansDisabled() throws Exception {
        ClassroomWorkspacePreferencesRepository classroom =
                new ClassroomWorkspacePreferencesRepository(database, ProductId.STUDENT);
        ClassroomWorkspacePreferencesRepository.Preferences defaults = classroom.load();
        // An empty store yields these defaults, and the clamped values below are checked against
        // them.
        assertEquals(new ClassroomWorkspacePreferencesRepository.Preferences(true, 320, false), defaults);
        String prefix = "appearance.student.classroom.";
        // 9000 is clamped to 620 and 0.1 to 0.28, while the unparsable "wide" yields 190 and the
        // blank module yields "live".
        put(prefix + "right-width", "9000");
        put(prefix + "left-width", "wide");
        put(prefix + "divider-position", "0.1");
        // The legacy OFF is read as the feature switched off with the engine reset to CLOUD; the
        // unknown QUANTUM keeps its feature on and also uses CLOUD.
        put(prefix + "translation-engine", "OFF");
        put(prefix + "summary-engine", "QUANTUM");
        // The one-time migration already ran in the load above, so this stored false is not turned
        // back on.
        put(prefix + "keep-plain-recording-copy", "false");
        put(prefix + "left-module", "  ");
        ClassroomWorkspacePreferencesRepository.Preferences loaded = classroom.load();
        assertEquals(620, loaded.rightWidth());
        assertEquals(190, loaded.leftWidth());
        assertEquals(0.28, loaded.dividerPosition());
        assertFalse(loaded.translationEnabled());
        assertEquals(Engine.CLOUD, loaded.translationEngine());
        assertTrue(loaded.summaryEnabled());
        assertEquals(Engine.CLOUD, loaded.summaryEngine());
        assertFalse(loaded.keepPlainRecordingCopy());
        assertEquals("live", loaded.leftModule());
    }

    @Test
    void courseTermsDropMalformedEntriesAndRefuseOversizedMaps() throws Exception {
        CourseTerminologyRepository terms = new CourseTerminologyRepository(database, ProductId.STUDENT);
        // "ab" is dropped as too short a heard term and "valid term" for its blank canonical text;
        // only "kept term" is stored.
        terms.save("c1", Map.of("ab", "too short", "valid term", " ", "kept term", "canonical"));
        assertEquals(Map.of("kept term", "canonical"), terms.load("c1"));
        java.util.HashMap<String, String> many = new java.util.HashMap<>();
        // A map of 201 entries is refused with IllegalArgumentException, as is a blank course id
        // on load.
        for (int i = 0; i < 201; i++) many.put("term " + i, "t" + i);
        assertThrows(IllegalArgumentException.class, () -> terms.save("c1", many));
        assertThrows(IllegalArgumentException.class, () -> terms.load(" "));
        // Rows under this raw key are what load("c2") reads. Lines without a tab, with an empty
        // heard part or with an empty canonical part are dropped, leaving only "good one" to
        // "fine".
        String key = "classroom.terms.student.YzI";
        put(key, "no tab here\n\tmissing heard\nheard\t\ngood one\tfine");
        assertEquals(Map.of("good one", "fine"), terms.load("c2"));
    }
}
