/*
 * Keeps a heard-to-canonical alias map for each course in one app_metadata row. The row key is a
 * product prefix plus the URL-safe Base64 form of the course id. save validates the entries,
 * flattens them to one single-line entry per line, joined with a tab, and upserts the text. load
 * splits that text back into an unmodifiable map.
 */
package cn.norlator.store;

import cn.norlator.core.ProductId;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Local per-course terminology aliases, persisted through app metadata.
 */
public final class CourseTerminologyRepository {

    /**
     * The limit is checked against the caller's map size before invalid entries are filtered out,
     * so 201 entries are rejected even if some would be dropped.
     */
    private static final int MAX_TERMS = 200;
    private final LocalDatabase database;
    private final String prefix;

    public CourseTerminologyRepository(LocalDatabase database, ProductId productId) {
        this.database = database;
        prefix = "classroom.terms." + productId.name().toLowerCase() + ".";
    }

    /**
     * A missing row yields an empty map. Lines with no tab, with a leading tab or with a trailing
     * tab are skipped, a later duplicate key overwrites an earlier one, and Map.copyOf gives no
     * guaranteed iteration order.
     */
    public Map<String, String> load(String courseId) throws Exception {
        String key = key(courseId);
        return database.read(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT value FROM app_metadata WHERE key=?")) {
                statement.setString(1, key);
                try (ResultSet rows = statement.executeQuery()) {
                    if (!rows.next()) return Map.of();
                    LinkedHashMap<String, String> values = new LinkedHashMap<>();
                    // \R matches any line break, including \r\n, and only the first tab on a line
                    // splits key from value.
                    for (String line : rows.getString(1).split("\\R")) {
                        int separator = line.indexOf('\t');
                        // separator > 0 rejects an empty heard part, and the second test rejects
                        // an empty canonical part; "abc\tx" splits at index 3 into "abc" and "x".
                        if (separator > 0 && separator != line.length() - 1) {
                            values.put(line.substring(0, separator),
                                    line.substring(separator + 1));
                        }
                    }
                    return Map.copyOf(values);
                }
            }
        });
    }

    /**
     * Rejects a null map or one with more than MAX_TERMS entries. Otherwise it silently drops any
     * entry whose cleaned heard text is shorter than 3 or longer than 100 characters, or whose
     * canonical text is blank or longer than 100. An empty result is stored as an empty string,
     * which load reads back as an empty map.
     */
    public void save(String courseId, Map<String, String> aliases) {
        if (aliases == null || aliases.size() > MAX_TERMS) {
            throw new IllegalArgumentException("课程术语不能超过 " + MAX_TERMS + " 条");
        }
        LinkedHashMap<String, String> clean = new LinkedHashMap<>();
        aliases.forEach((heardValue, canonicalValue) -> {
            String heard = oneLine(heardValue);
            String canonical = oneLine(canonicalValue);
            if (heard.length() < 3 || heard.length() > 100
                    || canonical.isBlank() || canonical.length() > 100) {
                return;
            }
            clean.put(heard, canonical);
        });
        String value = clean.entrySet().stream()
                .map(entry -> entry.getKey() + '\t' + entry.getValue())
                .collect(Collectors.joining("\n"));
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO app_metadata(key, value, updated_at) VALUES (?, ?, CURRENT_TIMESTAMP)
                    ON CONFLICT(key) DO UPDATE SET value=excluded.value, updated_at=CURRENT_TIMESTAMP
                    """)) {
                // The course id is validated here, inside the write callback, so a blank id fails
                // during the write rather than before it.
                statement.setString(1, key(courseId));
                statement.setString(2, value);
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Encoding keeps any characters of the id out of the key's structure; "ab" encodes to "YWI",
     * giving the prefix plus "YWI".
     */
    private String key(String courseId) {
        if (courseId == null || courseId.isBlank()) {
            throw new IllegalArgumentException("course id is required");
        }
        String encoded = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(courseId.getBytes(StandardCharsets.UTF_8));
        return prefix + encoded;
    }

    /**
     * Replaces tabs and line breaks with spaces so a value cannot break the tab/newline format,
     * then strips it; null becomes "".
     */
    private static String oneLine(String value) {
        return value == null ? "" : value.replace('\t', ' ').replace('\r', ' ')
                .replace('\n', ' ').strip();
    }
}
