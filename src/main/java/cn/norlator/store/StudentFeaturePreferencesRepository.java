/*
 * Persists the student's translation and mail feature switches as "true"/"false" text rows in
 * app_metadata. load reads all three keys in one query and falls back per flag: the mail flag uses
 * the current key, then the legacy email key, then the default. save upserts only the two current
 * keys, so a legacy row is never rewritten but stops mattering once the current mail key exists.
 */
package cn.norlator.store;

import cn.norlator.core.StudentFeaturePreferences;
import cn.norlator.core.student.StudentPreferencesPort;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public final class StudentFeaturePreferencesRepository implements StudentPreferencesPort {
    private static final String TRANSLATION_KEY = "student.feature.translation.enabled";
    private static final String MAIL_KEY = "student.feature.mail.enabled";
    /**
     * Read only as the second fallback for the mail flag; save never writes it.
     */
    private static final String LEGACY_EMAIL_KEY = "student.feature.email.enabled";
    private final LocalDatabase database;
    public StudentFeaturePreferencesRepository(LocalDatabase database) { this.database = database; }
    public StudentFeaturePreferences load() throws Exception {
        return database.read(connection -> {
            Map<String, String> values = new HashMap<>();
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT key, value FROM app_metadata WHERE key IN (?, ?, ?)")) {
                statement.setString(1, TRANSLATION_KEY);
                statement.setString(2, MAIL_KEY);
                statement.setString(3, LEGACY_EMAIL_KEY);
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) values.put(rows.getString("key"), rows.getString("value"));
                }
            }
            StudentFeaturePreferences defaults = StudentFeaturePreferences.defaults();
            return new StudentFeaturePreferences(
                    readBoolean(values, TRANSLATION_KEY, defaults.translationEnabled()),
                    readBoolean(values, MAIL_KEY, readBoolean(values, LEGACY_EMAIL_KEY, defaults.mailEnabled()))); });
    }
    public void save(StudentFeaturePreferences preferences) {
        database.write(connection -> {
                    try (PreparedStatement statement = connection.prepareStatement("""
                            INSERT INTO app_metadata(key, value, updated_at)
                            VALUES (?, ?, CURRENT_TIMESTAMP)
                            ON CONFLICT(key) DO UPDATE SET
                                value = excluded.value,
                                updated_at = CURRENT_TIMESTAMP
                            """)) {
                        // Both upserts reuse one statement; writeBoolean sets both parameters
                        // before each execute, so no value carries over.
                        writeBoolean(statement, TRANSLATION_KEY, preferences.translationEnabled());
                        writeBoolean(statement, MAIL_KEY, preferences.mailEnabled());
                    }
                    return null; })
                .join();
    }
    /**
     * A missing key gives the fallback, but any stored text other than true in some letter case
     * parses as false rather than falling back.
     */
    private static boolean readBoolean(Map<String, String> values, String key, boolean fallback) {
        String value = values.get(key);
        return value == null ? fallback : Boolean.parseBoolean(value);
    }
    private static void writeBoolean(PreparedStatement statement, String key, boolean value) throws Exception {
        statement.setString(1, key);
        statement.setString(2, Boolean.toString(value));
        statement.executeUpdate();
    }
}
