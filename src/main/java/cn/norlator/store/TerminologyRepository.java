/*
 * Stores a glossary of source-to-target term pairs, unique per source term and domain, with a
 * status, an enabled flag, hit counts and a user_modified flag. seed adds suggested pairs without
 * touching existing ones, the save overloads upsert user edits, and setStatus changes status in
 * bulk. list, search, enabledTerms and recordHits all read the whole table through readAll and
 * filter in memory. An entry is active only when enabled and not DISABLED; enabledTerms turns
 * active entries into a replacement map and recordHits counts which of them occur in a text.
 */
package cn.norlator.store;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** 受限词库、命中计数和手动维护状态的持久层。 */
public final class TerminologyRepository {
    /**
     * Domain values accepted by validate, matched exactly and case-sensitively.
     */
    public static final Set<String> DOMAINS = Set.of(
            "FINANCE", "ACADEMIC_ADMIN", "VISA_IMMIGRATION", "COURSE_ACADEMIC", "CUSTOM");
    public static final Set<String> STATUSES =
            Set.of("SUGGESTED", "CONFIRMED", "DISABLED", "DO_NOT_TRANSLATE");
    private final LocalDatabase database;

    public TerminologyRepository(LocalDatabase database) {
        this.database = database;
    }

    /**
     * Each entry is validated, status included, but is always stored as SUGGESTED and enabled,
     * with no hits and an empty note. A row with the same source term and domain is left as it is,
     * so reseeding never overwrites user edits or counts. A null or blank id gets a generated
     * term- id. An invalid entry throws before executeBatch, so none of the batch is sent.
     */
    public void seed(List<Entry> entries) {
        database.write(connection -> {
                    try (PreparedStatement statement = connection.prepareStatement("""
                            INSERT INTO terminology_entry(id, source_term, target_term, domain, status, source_label,
                                                          source_url, note, hit_count, last_hit_at, enabled,
                                                          user_modified, updated_at)
                            VALUES (?, ?, ?, ?, 'SUGGESTED', ?, ?, '', 0, NULL, 1, 0, ?)
                            ON CONFLICT(source_term, domain) DO NOTHING
                            """)) {
                        for (Entry entry : entries) {
                            validate(entry.sourceTerm(), entry.targetTerm(), entry.domain(), entry.status());
                            statement.setString(
                                    1,
                                    entry.id() == null || entry.id().isBlank()
                                            ? "term-" + UUID.randomUUID()
                                            : entry.id());
                            statement.setString(2, entry.sourceTerm().strip());
                            statement.setString(3, entry.targetTerm().strip());
                            statement.setString(4, entry.domain());
                            statement.setString(5, safe(entry.sourceLabel()));
                            statement.setString(6, safe(entry.sourceUrl()));
                            statement.setString(7, Instant.now().toString());
                            statement.addBatch();
                        }
                        statement.executeBatch();
                    }
                    return null;
                })
                .join();
    }

    public List<Entry> list() {
        return search("", null, null);
    }

    /**
     * A null or blank domain or status means no filter; otherwise the match is exact. The needle
     * is stripped, lowercased with the root locale and matched as a substring of source, target,
     * note and label joined with newlines, so the text " Visa " finds an entry whose note mentions
     * visa.
     */
    public List<Entry> search(String text, String domain, String status) {
        String needle = text == null ? "" : text.strip().toLowerCase(java.util.Locale.ROOT);
        return readAll().stream()
                .filter(entry -> domain == null || domain.isBlank() || domain.equals(entry.domain()))
                .filter(entry -> status == null || status.isBlank() || status.equals(entry.status()))
                .filter(entry -> needle.isBlank()
                        || (entry.sourceTerm() + "\n" + entry.targetTerm() + "\n" + entry.note() + "\n" + entry.sourceLabel())
                                .toLowerCase(java.util.Locale.ROOT)
                                .contains(needle))
                .toList();
    }

    /**
     * Turns any read failure into an unchecked IllegalStateException, so the public query methods
     * need no throws clause. Rows come by domain, then by source term ignoring case; last_hit_at
     * stays null until the first hit.
     */
    private List<Entry> readAll() {
        try {
            return database.read(connection -> {
                        List<Entry> result = new ArrayList<>();
                        try (PreparedStatement statement = connection.prepareStatement("""
                                SELECT id, source_term, target_term, domain, status, source_label, source_url,
                                       note, hit_count, last_hit_at, enabled, user_modified, updated_at
                                FROM terminology_entry ORDER BY domain, source_term COLLATE NOCASE
                                """);
                                ResultSet values = statement.executeQuery()) {
                            while (values.next()) {
                                result.add(new Entry(
                                        values.getString(1), values.getString(2), values.getString(3),
                                        values.getString(4), values.getString(5), values.getString(6),
                                        values.getString(7), values.getString(8), values.getLong(9),
                                        nullableInstant(values.getString(10)), values.getInt(11) == 1,
                                        values.getInt(12) == 1, Instant.parse(values.getString(13))));
                            }
                        }
                        return List.copyOf(result);
                    });
        } catch (Exception failure) {
            throw new IllegalStateException("terminology library unavailable", failure);
        }
    }

    /**
     * Maps each active source term to its target, or to itself for DO_NOT_TRANSLATE. The sort puts
     * the longest source terms first and is stable, so among identical source terms from different
     * domains, putIfAbsent keeps the first in readAll's domain order. Terms that differ only in
     * case stay separate keys, and the result is an unmodifiable copy.
     */
    public Map<String, String> enabledTerms() {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        list().stream()
                .filter(Entry::active)
                .sorted((left, right) -> Integer.compare(
                        right.sourceTerm().length(), left.sourceTerm().length()))
                .forEach(entry -> result.putIfAbsent(
                        entry.sourceTerm(),
                        "DO_NOT_TRANSLATE".equals(entry.status())
                                ? entry.sourceTerm()
                                : entry.targetTerm()));
        return Map.copyOf(result);
    }

    /** 启用标志映射为 CONFIRMED 或 DISABLED 状态。 */
    public void save(
            String id, String source, String target, String domain, boolean enabled) {
        // When the term already exists, the empty note replaces any stored note, because the
        // upsert copies note from the new row.
        save(id, source, target, domain, enabled ? "CONFIRMED" : "DISABLED", "");
    }

    /**
     * On a conflict over source term and domain, the stored id, source label, source URL and hit
     * data stay, while target, status, note and enabled are replaced and user_modified is set.
     * enabled is 0 only for DISABLED, so DO_NOT_TRANSLATE entries stay active. Length limits are
     * checked on the unstripped text.
     */
    public void save(
            String id, String source, String target, String domain, String status, String note) {
        validate(source, target, domain, status);
        String resolvedId = id == null || id.isBlank() ? "term-" + UUID.randomUUID() : id;
        boolean enabled = !"DISABLED".equals(status);
        database.write(
                        connection -> {
                            try (PreparedStatement statement = connection.prepareStatement("""
                                    INSERT INTO terminology_entry(id, source_term, target_term, domain, status, source_label,
                                                                  source_url, note, hit_count, last_hit_at, enabled,
                                                                  user_modified, updated_at)
                                    VALUES (?, ?, ?, ?, ?, '用户维护', '', ?, 0, NULL, ?, 1, ?)
                                    ON CONFLICT(source_term, domain) DO UPDATE SET target_term=excluded.target_term,
                                        status=excluded.status, note=excluded.note, enabled=excluded.enabled,
                                        user_modified=1, updated_at=excluded.updated_at
                                    """)) {
                                statement.setString(1, resolvedId);
                                statement.setString(2, source.strip());
                                statement.setString(3, target.strip());
                                statement.setString(4, domain);
                                statement.setString(5, status);
                                statement.setString(6, safe(note));
                                statement.setInt(7, enabled ? 1 : 0);
                                statement.setString(8, Instant.now().toString());
                                statement.executeUpdate();
                            }
                            return null;
                        })
                .join();
    }

    /**
     * Silently does nothing for an unknown status or a null or empty id list, and ids with no row
     * update nothing. enabled follows the status as in save, and every updated row is marked
     * user_modified with one shared timestamp.
     */
    public void setStatus(List<String> ids, String status) {
        if (!STATUSES.contains(status) || ids == null || ids.isEmpty()) {
            return;
        }
        database.write(connection -> {
                    try (PreparedStatement statement = connection.prepareStatement(
                            "UPDATE terminology_entry SET status=?, enabled=?, user_modified=1, updated_at=?"
                                    + " WHERE id=?\n")) {
                        String now = Instant.now().toString();
                        for (String id : ids) {
                            statement.setString(1, status);
                            statement.setInt(2, "DISABLED".equals(status) ? 0 : 1);
                            statement.setString(3, now);
                            statement.setString(4, id);
                            statement.addBatch();
                        }
                        statement.executeBatch();
                    }
                    return null;
                })
                .join();
    }

    /**
     * Adds one hit to each active entry whose source term occurs in the text, ignoring case, once
     * per call however often it occurs. In "Late fee and tuition fee", active entries fee and
     * tuition fee each gain 1. Blank text or no match skips the write.
     */
    public void recordHits(String source) {
        if (source == null || source.isBlank()) return;
        String lower = source.toLowerCase(java.util.Locale.ROOT);
        List<Entry> hits = list().stream().filter(Entry::active)
                .filter(entry -> lower.contains(entry.sourceTerm().toLowerCase(java.util.Locale.ROOT))).toList();
        if (hits.isEmpty()) return;
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE terminology_entry SET hit_count=hit_count+1, last_hit_at=? WHERE id=?\n")) {
                String now = Instant.now().toString();
                for (Entry entry : hits) { statement.setString(1, now); statement.setString(2, entry.id()); statement.addBatch(); }
                statement.executeBatch();
            }
            return null;
        }).join();
    }

    /**
     * Shared by seed and save: both terms must be non-blank and at most 120 characters, and domain
     * and status must come from DOMAINS and STATUSES.
     */
    private static void validate(String source, String target, String domain, String status) {
        if (source == null
                || source.isBlank()
                || source.length() > 120
                || target == null
                || target.isBlank()
                || target.length() > 120
                || ! DOMAINS.contains(domain)
                || ! STATUSES.contains(status)) {
            throw new IllegalArgumentException("术语必须包含有效的英文、中文、分类和状态");
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value.strip();
    }

    private static Instant nullableInstant(String value) {
        return value == null ? null : Instant.parse(value);
    }

    public record Entry(String id, String sourceTerm, String targetTerm, String domain,
                        String status, String sourceLabel, String sourceUrl, String note,
                        long hitCount, Instant lastHitAt, boolean enabled, boolean userModified, Instant updatedAt) {
        /**
         * Derives status from enabled as SUGGESTED or DISABLED, with an empty note, zero hits and
         * no last hit time.
         */
        public Entry(String id, String sourceTerm, String targetTerm, String domain, String sourceLabel, String sourceUrl, boolean enabled, boolean userModified, Instant updatedAt) {
            this(id, sourceTerm, targetTerm, domain, enabled ? "SUGGESTED" : "DISABLED", sourceLabel, sourceUrl, "", 0, null, enabled, userModified, updatedAt); }
        /**
         * Needs both the flag and a non-DISABLED status; every write in this class keeps the two
         * in step, and a row where they disagree counts as inactive.
         */
        public boolean active() { return enabled && ! "DISABLED".equals(status); }
    }
}
