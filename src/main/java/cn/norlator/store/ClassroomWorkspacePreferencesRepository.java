/*
 * Persists the classroom workspace preferences as separate key/value rows in app_metadata, each
 * under a prefix derived from the product. The stored values cover dock panel expansion and
 * widths, an enabled flag and engine for each of transcription, translation and summary, the plain
 * recording copy flag, the dock modules and the divider. load first runs a one-time migration,
 * then reads every row under the prefix and lays it over hard-coded defaults. save upserts all
 * fourteen fields in one batch. The nested Preferences record normalizes values in its canonical
 * constructor, so loaded, built and saved values are always clamped, and their engines are never
 * OFF.
 */
package cn.norlator.store;

import cn.norlator.core.ProductId;
import cn.norlator.core.student.ClassroomExecutionPolicy;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Dock layout and engine preferences for the classroom workspace, stored in app metadata.
 */
public final class ClassroomWorkspacePreferencesRepository {
    private final LocalDatabase database;
    /**
     * Key namespace shared by load, save and the migration; for a product whose name() is "ABC" it
     * is "appearance.abc.classroom.", and every stored key is this prefix plus a short field name.
     */
    private final String prefix;

    public ClassroomWorkspacePreferencesRepository(LocalDatabase database, ProductId productId) {
        this.database = database;
        prefix = "appearance." + productId.name().toLowerCase() + ".classroom.";
    }

    /**
     * The migration runs on every call and blocks until its write finishes, but its marker row
     * makes it change data only once per prefix. After that, the read starts from defaults that
     * match the record's own fallbacks.
     */
    public Preferences load() throws Exception {
        applyDefaultOnMigration();
        return database.read(connection -> {
            boolean right = true;
            boolean advanced = false;
            double leftWidth = 190;
            boolean transcriptionEnabled = true;
            // Each *Stored flag records whether an explicit enabled row was found, so that a
            // missing row can be told apart from a stored true.
            boolean transcriptionEnabledStored = false;
            double width = 320;
            ClassroomExecutionPolicy.Engine transcription = ClassroomExecutionPolicy.Engine.LOCAL;
            boolean translationEnabled = true;
            boolean translationEnabledStored = false;
            ClassroomExecutionPolicy.Engine translation = ClassroomExecutionPolicy.Engine.CLOUD;
            boolean summaryEnabled = true;
            boolean summaryEnabledStored = false;
            ClassroomExecutionPolicy.Engine summary = ClassroomExecutionPolicy.Engine.CLOUD;
            boolean keepPlainRecordingCopy = true;
            String leftModule = "live";
            String rightModule = "insights";
            double dividerPosition = 0.66;
            // Fetches all rows whose key starts with the prefix in one query. Fields with no row
            // keep the defaults above.
            try (PreparedStatement query = connection.prepareStatement(
                    "SELECT key, value FROM app_metadata WHERE key LIKE ?")) {
                query.setString(1, prefix + "%");
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) {
                        // Strips the prefix so the switch sees short names; for example
                        // "appearance.abc.classroom.left-width" becomes "left-width".
                        String key = rows.getString(1).substring(prefix.length());
                        String value = rows.getString(2);
                        switch (key) {
                            // Boolean.parseBoolean yields true only for "true" in any letter case;
                            // any other text, or null, yields false.
                            case "right-expanded" -> right = Boolean.parseBoolean(value);
                            case "advanced-expanded" -> advanced = Boolean.parseBoolean(value);
                            // An unparsable number is ignored and the default is kept; the range
                            // is enforced later by clamping, not here.
                            case "left-width" -> {
                                try {
                                    leftWidth = Double.parseDouble(value);
                                } catch (NumberFormatException ignored) {
                                }
                            }
                            case "right-width" -> {
                                try {
                                    width = Double.parseDouble(value);
                                } catch (NumberFormatException ignored) {
                                }
                            }
                            case "transcription-enabled" -> {
                                transcriptionEnabled = Boolean.parseBoolean(value);
                                transcriptionEnabledStored = true;
                            }
                            // engine() falls back to the current value, which is the default, when
                            // the name is unknown. A stored "OFF" parses successfully and reaches
                            // the checks below.
                            case "transcription-engine" -> transcription = engine(value, transcription);
                            case "translation-enabled" -> {
                                translationEnabled = Boolean.parseBoolean(value);
                                translationEnabledStored = true;
                            }
                            case "translation-engine" -> translation = engine(value, translation);
                            case "summary-enabled" -> {
                                summaryEnabled = Boolean.parseBoolean(value);
                                summaryEnabledStored = true;
                            }
                            case "summary-engine" -> summary = engine(value, summary);
                            case "keep-plain-recording-copy" ->
                                    keepPlainRecordingCopy = Boolean.parseBoolean(value);
                            case "left-module" -> leftModule = value;
                            case "right-module" -> rightModule = value;
                            case "divider-position" -> {
                                try {
                                    dividerPosition = Double.parseDouble(value);
                                } catch (NumberFormatException ignored) {
                                }
                            }
                            // Unknown keys are skipped, including the migration marker row that
                            // shares this prefix.
                            default -> {
                            }
                        }
                    }
                }
            }
            // When a stage's off state exists only as an OFF engine with no enabled row, that
            // stage is treated as disabled. For example, if only translation-engine=OFF is stored,
            // translationEnabled becomes false and the record then replaces OFF with CLOUD.
            if (!translationEnabledStored
                    && translation == ClassroomExecutionPolicy.Engine.OFF) {
                translationEnabled = false;
            }
            if (!transcriptionEnabledStored
                    && transcription == ClassroomExecutionPolicy.Engine.OFF) {
                transcriptionEnabled = false;
            }
            if (!summaryEnabledStored
                    && summary == ClassroomExecutionPolicy.Engine.OFF) {
                summaryEnabled = false;
            }
            // The canonical constructor clamps the widths and divider again and replaces OFF
            // engines, so the result obeys the same rules as any other Preferences.
            return new Preferences(
                    right,
                    clampRightWidth(width),
                    advanced,
                    transcriptionEnabled,
                    transcription,
                    translationEnabled,
                    translation,
                    summaryEnabled,
                    summary,
                    keepPlainRecordingCopy,
                    leftModule,
                    rightModule,
                    Math.max(0.28, Math.min(dividerPosition, 0.78)),
                    clampLeftWidth(leftWidth));
        });
    }

    /**
     * Blocks on join until the write callback has run, so callers can rely on the values being
     * stored once this returns.
     */
    public void save(Preferences preferences) {
        database.write(connection -> {
            // Upsert: a new key is inserted, and an existing key has its value and updated_at
            // replaced. The same statement is reused for every field through batching.
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO app_metadata(key, value, updated_at) VALUES (?, ?, CURRENT_TIMESTAMP)
                    ON CONFLICT(key) DO UPDATE SET value=excluded.value, updated_at=CURRENT_TIMESTAMP
                    """)) {
                put(statement, "right-expanded", Boolean.toString(preferences.rightExpanded()));
                put(statement, "left-width", Double.toString(preferences.leftWidth()));
                put(statement, "right-width", Double.toString(preferences.rightWidth()));
                put(statement, "advanced-expanded", Boolean.toString(preferences.advancedExpanded()));
                put(statement, "transcription-enabled", Boolean.toString(preferences.transcriptionEnabled()));
                put(statement, "transcription-engine", preferences.transcriptionEngine().name());
                put(statement, "translation-enabled", Boolean.toString(preferences.translationEnabled()));
                put(statement, "translation-engine", preferences.translationEngine().name());
                put(statement, "summary-enabled", Boolean.toString(preferences.summaryEnabled()));
                put(statement, "summary-engine", preferences.summaryEngine().name());
                put(statement, "keep-plain-recording-copy",
                        Boolean.toString(preferences.keepPlainRecordingCopy()));
                put(statement, "left-module", preferences.leftModule());
                put(statement, "right-module", preferences.rightModule());
                put(statement, "divider-position", Double.toString(preferences.dividerPosition()));
                // Sends all fourteen queued upserts together; each field name here must match a
                // case label in load, or the value will not read back.
                statement.executeBatch();
            }
            return null;
        }).join();
    }

    /**
     * Binds one prefixed key and its value and queues the row; nothing is sent until executeBatch.
     */
    private void put(PreparedStatement statement, String key, String value) throws Exception {
        statement.setString(1, prefix + key);
        statement.setString(2, value);
        statement.addBatch();
    }

    /**
     * valueOf is case-sensitive and throws for an unknown or null name. Both are caught, so
     * "cloud" or a missing value returns the fallback.
     */
    private static ClassroomExecutionPolicy.Engine engine(
            String value, ClassroomExecutionPolicy.Engine fallback) {
        try {
            return ClassroomExecutionPolicy.Engine.valueOf(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * One-time migration that forces keep-plain-recording-copy to true, overwriting a stored
     * false, and then writes a marker row. Both steps run in one write callback, and once the
     * marker exists every later call returns early without changes.
     */
    private void applyDefaultOnMigration() {
        database.write(connection -> {
            String marker = prefix + "plain-recording-copy-default-on-v1";
            try (PreparedStatement query = connection.prepareStatement(
                    "SELECT 1 FROM app_metadata WHERE key=? LIMIT 1")) {
                query.setString(1, marker);
                try (ResultSet row = query.executeQuery()) {
                    if (row.next()) {
                        return null;
                    }
                }
            }
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO app_metadata(key, value, updated_at) VALUES (?, ?, CURRENT_TIMESTAMP)
                    ON CONFLICT(key) DO UPDATE SET value=excluded.value, updated_at=CURRENT_TIMESTAMP
                    """)) {
                // The setting is written before the marker, so if the marker insert fails the next
                // load repeats the migration.
                statement.setString(1, prefix + "keep-plain-recording-copy");
                statement.setString(2, "true");
                statement.executeUpdate();
                statement.setString(1, marker);
                statement.setString(2, "true");
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Immutable snapshot of the preferences. OFF is never held as an engine, so a disabled stage
     * is expressed only through its enabled boolean while its engine keeps a usable value.
     */
    public record Preferences(
            boolean rightExpanded,
            double rightWidth,
            boolean advancedExpanded,
            boolean transcriptionEnabled,
            ClassroomExecutionPolicy.Engine transcriptionEngine,
            boolean translationEnabled,
            ClassroomExecutionPolicy.Engine translationEngine,
            boolean summaryEnabled,
            ClassroomExecutionPolicy.Engine summaryEngine,
            boolean keepPlainRecordingCopy,
            String leftModule,
            String rightModule,
            double dividerPosition,
            double leftWidth
    ) {
        /**
         * Normalizes every construction path. Right width is clamped to 280..620 and left width to
         * 150..320. Null or OFF engines become LOCAL for transcription or CLOUD for the others.
         * Blank modules become "live" or "insights", and the divider is clamped to 0.28..0.78. For
         * example, a right width of 1000 becomes 620 and a divider of 0.9 becomes 0.78.
         */
        public Preferences {
            rightWidth = clampRightWidth(rightWidth);
            leftWidth = clampLeftWidth(leftWidth);
            transcriptionEngine = usable(transcriptionEngine, ClassroomExecutionPolicy.Engine.LOCAL);
            translationEngine = usable(translationEngine, ClassroomExecutionPolicy.Engine.CLOUD);
            summaryEngine = usable(summaryEngine, ClassroomExecutionPolicy.Engine.CLOUD);
            leftModule = text(leftModule, "live");
            rightModule = text(rightModule, "insights");
            dividerPosition = Math.max(0.28, Math.min(dividerPosition, 0.78));
        }

        /**
         * Keeps the given engine settings and fills the recording copy, dock modules, divider and
         * left width with the same defaults that load uses.
         */
        public Preferences(
                boolean rightExpanded,
                double rightWidth,
                boolean advancedExpanded,
                boolean transcriptionEnabled,
                ClassroomExecutionPolicy.Engine transcriptionEngine,
                boolean translationEnabled,
                ClassroomExecutionPolicy.Engine translationEngine,
                boolean summaryEnabled,
                ClassroomExecutionPolicy.Engine summaryEngine
        ) {
            this(
                    rightExpanded,
                    rightWidth,
                    advancedExpanded,
                    transcriptionEnabled,
                    transcriptionEngine,
                    translationEnabled,
                    translationEngine,
                    summaryEnabled,
                    summaryEngine,
                    true,
                    "live",
                    "insights",
                    0.66,
                    190);
        }

        /**
         * Same defaults as above, with transcription and summary forced to enabled.
         */
        public Preferences(
                boolean rightExpanded,
                double rightWidth,
                boolean advancedExpanded,
                ClassroomExecutionPolicy.Engine transcriptionEngine,
                boolean translationEnabled,
                ClassroomExecutionPolicy.Engine translationEngine,
                ClassroomExecutionPolicy.Engine summaryEngine
        ) {
            this(
                    rightExpanded,
                    rightWidth,
                    advancedExpanded,
                    true,
                    transcriptionEngine,
                    translationEnabled,
                    translationEngine,
                    true,
                    summaryEngine,
                    true,
                    "live",
                    "insights",
                    0.66,
                    190);
        }

        /**
         * Derives the translation and summary enabled flags from their engines: OFF becomes
         * disabled with a CLOUD engine. Transcription stays enabled regardless, and an OFF
         * transcription engine becomes LOCAL through the canonical constructor.
         */
        public Preferences(
                boolean rightExpanded,
                double rightWidth,
                boolean advancedExpanded,
                ClassroomExecutionPolicy.Engine transcriptionEngine,
                ClassroomExecutionPolicy.Engine translationEngine,
                ClassroomExecutionPolicy.Engine summaryEngine
        ) {
            this(
                    rightExpanded,
                    rightWidth,
                    advancedExpanded,
                    true,
                    transcriptionEngine,
                    translationEngine != ClassroomExecutionPolicy.Engine.OFF,
                    translationEngine == ClassroomExecutionPolicy.Engine.OFF
                            ? ClassroomExecutionPolicy.Engine.CLOUD
                            : translationEngine,
                    summaryEngine != ClassroomExecutionPolicy.Engine.OFF,
                    summaryEngine == ClassroomExecutionPolicy.Engine.OFF
                            ? ClassroomExecutionPolicy.Engine.CLOUD
                            : summaryEngine,
                    true,
                    "live",
                    "insights",
                    0.66,
                    190);
        }

        /**
         * Layout-only form; all engine settings take the defaults that load starts from.
         */
        public Preferences(boolean rightExpanded, double rightWidth, boolean advancedExpanded) {
            this(rightExpanded,
                    rightWidth,
                    advancedExpanded,
                    true,
                    ClassroomExecutionPolicy.Engine.LOCAL,
                    true,
                    ClassroomExecutionPolicy.Engine.CLOUD,
                    true,
                    ClassroomExecutionPolicy.Engine.CLOUD,
                    true,
                    "live",
                    "insights",
                    0.66,
                    190);
        }

        /**
         * Each with* method copies every other component into a new record, so normalization runs
         * again on the changed value.
         */
        public Preferences withRightExpanded(boolean value) {
            return new Preferences(value,
                    rightWidth,
                    advancedExpanded,
                    transcriptionEnabled,
                    transcriptionEngine,
                    translationEnabled,
                    translationEngine,
                    summaryEnabled,
                    summaryEngine,
                    keepPlainRecordingCopy,
                    leftModule,
                    rightModule,
                    dividerPosition,
                    leftWidth);
        }

        public Preferences withRightWidth(double value) {
            return new Preferences(rightExpanded,
                    value,
                    advancedExpanded,
                    transcriptionEnabled,
                    transcriptionEngine,
                    translationEnabled,
                    translationEngine,
                    summaryEnabled,
                    summaryEngine,
                    keepPlainRecordingCopy,
                    leftModule,
                    rightModule,
                    dividerPosition,
                    leftWidth);
        }

        public Preferences withLeftWidth(double value) {
            return new Preferences(rightExpanded,
                    rightWidth,
                    advancedExpanded,
                    transcriptionEnabled,
                    transcriptionEngine,
                    translationEnabled,
                    translationEngine,
                    summaryEnabled,
                    summaryEngine,
                    keepPlainRecordingCopy,
                    leftModule,
                    rightModule,
                    dividerPosition,
                    value);
        }

        public Preferences withAdvancedExpanded(boolean value) {
            return new Preferences(rightExpanded,
                    rightWidth,
                    value,
                    transcriptionEnabled,
                    transcriptionEngine,
                    translationEnabled,
                    translationEngine,
                    summaryEnabled,
                    summaryEngine,
                    keepPlainRecordingCopy,
                    leftModule,
                    rightModule,
                    dividerPosition,
                    leftWidth);
        }

        /**
         * Passing OFF as an engine stores the fallback engine instead, so turning a stage off must
         * be done through its boolean.
         */
        public Preferences withEngines(
                boolean transcriptionOn,
                ClassroomExecutionPolicy.Engine transcription,
                boolean translationOn,
                ClassroomExecutionPolicy.Engine translation,
                boolean summaryOn,
                ClassroomExecutionPolicy.Engine summary
        ) {
            return new Preferences(rightExpanded,
                    rightWidth,
                    advancedExpanded,
                    transcriptionOn,
                    transcription,
                    translationOn,
                    translation,
                    summaryOn,
                    summary,
                    keepPlainRecordingCopy,
                    leftModule,
                    rightModule,
                    dividerPosition,
                    leftWidth);
        }

        /** Shorthand that keeps transcription and summary enabled. */
        public Preferences withEngines(
                ClassroomExecutionPolicy.Engine transcription,
                boolean translationOn,
                ClassroomExecutionPolicy.Engine translation,
                ClassroomExecutionPolicy.Engine summary
        ) {
            return withEngines(true, transcription, translationOn, translation, true, summary);
        }

        /**
         * Blank or null module names fall back to "live" and "insights", and the divider is
         * clamped, so a divider of 0.1 becomes 0.28.
         */
        public Preferences withDockLayout(String left, String right, double divider) {
            return new Preferences(rightExpanded,
                    rightWidth,
                    advancedExpanded,
                    transcriptionEnabled,
                    transcriptionEngine,
                    translationEnabled,
                    translationEngine,
                    summaryEnabled,
                    summaryEngine,
                    keepPlainRecordingCopy,
                    left,
                    right,
                    divider,
                    leftWidth);
        }

        public Preferences withPlainRecordingCopy(boolean value) {
            return new Preferences(rightExpanded,
                    rightWidth,
                    advancedExpanded,
                    transcriptionEnabled,
                    transcriptionEngine,
                    translationEnabled,
                    translationEngine,
                    summaryEnabled,
                    summaryEngine,
                    value,
                    leftModule,
                    rightModule,
                    dividerPosition,
                    leftWidth);
        }

        /**
         * Maps null and OFF to the fallback and returns every other engine unchanged.
         */
        private static ClassroomExecutionPolicy.Engine usable(
                ClassroomExecutionPolicy.Engine value,
                ClassroomExecutionPolicy.Engine fallback
        ) {
            return value == null || value == ClassroomExecutionPolicy.Engine.OFF ? fallback : value;
        }

        /**
         * Null or whitespace-only text takes the fallback, and anything else is stripped, so "
         * live " becomes "live".
         */
        private static String text(String value, String fallback) {
            return value == null || value.isBlank() ? fallback : value.strip();
        }
    }

    /**
     * Used by both load and the record; for example, 100 becomes 280 and 700 becomes 620.
     */
    private static double clampRightWidth(double value) {
        return Math.max(280, Math.min(value, 620));
    }

    /**
     * Range 150..320, so 400 becomes 320 and 120 becomes 150.
     */
    private static double clampLeftWidth(double value) {
        return Math.max(150, Math.min(value, 320));
    }

}
