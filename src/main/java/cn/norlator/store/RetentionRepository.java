/*
 * Moves expired course assets through a retention review and then hides them.
 * prepareExpiredReviews groups expired, available, unheld assets by course. It folds their titles
 * and text excerpts into one structured summary per course and UTC year, and opens a 7-day review
 * row per asset that points at that summary. pin and holdCompletionEvidence place holds that keep
 * an asset out of both preparation and finalization. finalizeDue closes unpinned, unheld reviews
 * whose window has passed by deleting the asset's content parts and marking the asset unavailable,
 * then reports encrypted blobs no available asset still uses. purgeCandidates reports the same
 * kind of blob across all finalized reviews, and all timestamps are Instant text compared as text.
 */
package cn.norlator.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 生成到期课程资料的结构化汇总并维护随后 7 天复核窗口。
 * 删除操作只隐藏资料并清除明文缓存；加密证据在没有任何可用引用后删除。
 */
public final class RetentionRepository {
    /**
     * Matches code points U+0000 to U+001F; escape applies it after CR and LF are already
     * rewritten, so it catches the remaining ones such as tab.
     */
    private static final Pattern CONTROL = Pattern.compile("[\\x00-\\x1f]");

    private final LocalDatabase database;

    public RetentionRepository(LocalDatabase database) {
        this.database = database;
    }

    /**
     * Returns how many review rows were queued across all courses, or 0 when no asset qualifies.
     */
    public int prepareExpiredReviews(Instant now) {
        return database.write(connection -> {
                    // Keeps courses in the order the query returns them, so each course's evidence
                    // lists its assets oldest import first.
                    Map<String, List<Sample>> byCourse = new LinkedHashMap<>();
                    // Selects assets that are available, have expires_at at or before now, and
                    // have neither a review row nor a hold; the left join with r.asset_id IS NULL
                    // keeps an asset from being reviewed twice across runs. The fourth column is
                    // the asset's extracted text from its content parts, joined with spaces and
                    // cut to the first 1200 characters, or empty when it has none.
                    try (PreparedStatement statement = connection.prepareStatement("""
                            SELECT a.course_id, a.id, a.title,
                                   COALESCE((SELECT substr(group_concat(extracted_text, ' '), 1, 1200)
                                             FROM content_part p WHERE p.asset_id=a.id), '')
                            FROM learning_asset a
                            LEFT JOIN asset_retention_review r ON r.asset_id=a.id
                            WHERE a.available=1 AND a.expires_at<=? AND r.asset_id IS NULL
                              AND NOT EXISTS (SELECT 1 FROM asset_retention_hold h WHERE h.asset_id=a.id)
                            ORDER BY a.course_id, a.imported_at
                            """)) {
                        statement.setString(1, now.toString());
                        try (ResultSet results = statement.executeQuery()) {
                            while (results.next()) {
                                byCourse.computeIfAbsent(results.getString(1), ignored -> new ArrayList<>())
                                        .add(new Sample(results.getString(2), results.getString(3),
                                                results.getString(4)));
                            }
                        }
                    }
                    int prepared = 0;
                    for (Map.Entry<String, List<Sample>> entry : byCourse.entrySet()) {
                        // The period is the UTC year of now, so one summary row exists per course
                        // per calendar year and a later run in the same year adds to it.
                        String period = Integer.toString(now.atZone(ZoneOffset.UTC).getYear());
                        // Used only when the upsert inserts a new row; on conflict the existing id
                        // is kept, which is why the id is read back below.
                        String summaryId = "summary-" + UUID.randomUUID();
                        String payload = summaryJson(entry.getValue());
                        // The upsert appends this run's samples to the stored evidence and adds to
                        // the count, and resets state to READY and clears any error code.
                        try (PreparedStatement summary = connection.prepareStatement("""
                                INSERT INTO structured_course_summary(id, course_id, academic_period, summary_json,
                                                                      source_asset_count, state, created_at)
                                VALUES (?, ?, ?, ?, ?, 'READY', ?)
                                ON CONFLICT(course_id, academic_period) DO UPDATE SET
                                    summary_json=json_set(excluded.summary_json, '$.knowledgeEvidence', json((
                                        SELECT json_group_array(json(value)) FROM (
                                            SELECT value FROM json_each(structured_course_summary.summary_json,
                                                                        '$.knowledgeEvidence')
                                            UNION ALL
                                            SELECT value FROM json_each(excluded.summary_json,
                                                                        '$.knowledgeEvidence'))))),
                                    source_asset_count=source_asset_count+excluded.source_asset_count,
                                    state='READY', safe_error_code=NULL, created_at=excluded.created_at
                                """)) {
                            summary.setString(1, summaryId);
                            summary.setString(2, entry.getKey());
                            summary.setString(3, period);
                            summary.setString(4, payload);
                            // Example: a stored summary with source_asset_count 3 and three
                            // evidence items, hit by a run with two samples for that course, ends
                            // with count 5 and five items, the stored three first; the other keys
                            // come from the new payload.
                            summary.setInt(5, entry.getValue().size());
                            summary.setString(6, now.toString());
                            summary.executeUpdate();
                        }
                        // Reads back the row's real id, since after a conflict summaryId still
                        // holds the unused random value; the row exists because the upsert just
                        // wrote that course and period.
                        try (PreparedStatement find = connection.prepareStatement(
                                "SELECT id FROM structured_course_summary WHERE course_id=? AND academic_period=?")) {
                            find.setString(1, entry.getKey());
                            find.setString(2, period);
                            try (ResultSet result = find.executeQuery()) {
                                result.next();
                                summaryId = result.getString(1);
                            }
                        }
                        // An existing review for the asset is left untouched; each new review
                        // starts unpinned and ends 7 days after now, so a run at instant t gives
                        // review_until t plus 168 hours.
                        try (PreparedStatement review = connection.prepareStatement("""
                                INSERT OR IGNORE INTO asset_retention_review(asset_id, summary_id, review_until, pinned)
                                VALUES (?, ?, ?, 0)
                                """)) {
                            for (Sample sample : entry.getValue()) {
                                review.setString(1, sample.assetId);
                                review.setString(2, summaryId);
                                review.setString(3, now.plus(Duration.ofDays(7)).toString());
                                review.addBatch();
                                // Counts rows added to the batch, not the update counts that
                                // executeBatch reports.
                                prepared++;
                            }
                            review.executeBatch();
                        }
                    }
                    return prepared;
                })
                .join();
    }

    /**
     * Lists every review not yet finalized, pinned or held ones included, with the asset title and
     * the whole JSON of its course summary, soonest deadline first and then by title.
     * Instant.parse needs review_until to hold Instant text, which prepareExpiredReviews writes.
     */
    public List<Review> pendingReviews() throws Exception {
        return database.read(connection -> {
            List<Review> result = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement("""
                    SELECT r.asset_id, a.title, r.review_until, r.pinned, s.summary_json
                    FROM asset_retention_review r JOIN learning_asset a ON a.id=r.asset_id
                    JOIN structured_course_summary s ON s.id=r.summary_id
                    WHERE r.deleted_at IS NULL ORDER BY r.review_until, a.title
                    """); ResultSet values = statement.executeQuery()) {
                while (values.next()) {
                    result.add(new Review(values.getString(1), values.getString(2),
                            Instant.parse(values.getString(3)), values.getInt(4) == 1, values.getString(5)));
                }
            }
            return List.copyOf(result);
        });
    }

    /**
     * Sets the pinned flag on the asset's open review and mirrors it in the hold table, even when
     * no open review exists. Pinning adds a USER_PIN hold; unpinning deletes only a USER_PIN hold,
     * so a TASK_COMPLETION_EVIDENCE hold on the same asset stays and still blocks finalization.
     */
    public void pin(String assetId, boolean pinned) {
        database.write(connection -> {
                    try (PreparedStatement statement = connection.prepareStatement(
                            "UPDATE asset_retention_review SET pinned=? WHERE asset_id=? AND deleted_at IS NULL")) {
                        statement.setInt(1, pinned ? 1 : 0);
                        statement.setString(2, assetId);
                        statement.executeUpdate();
                    }
                    if (pinned) {
                        upsertHold(connection, assetId, "USER_PIN");
                    } else {
                        try (PreparedStatement statement = connection.prepareStatement(
                                "DELETE FROM asset_retention_hold WHERE asset_id=? AND purpose='USER_PIN'")) {
                            statement.setString(1, assetId);
                            statement.executeUpdate();
                        }
                    }
                    return null;
                })
                .join();
    }

    /**
     * Within this class the hold is never lifted: upsertHold never replaces this purpose and
     * pin(false) deletes only USER_PIN holds.
     */
    public void holdCompletionEvidence(String assetId) {
        database.write(
                        connection -> {
                            upsertHold(connection, assetId, "TASK_COMPLETION_EVIDENCE");
                            return null;
                        })
                .join();
    }

    /**
     * The conflict on asset_id keeps one hold per asset. On conflict only purpose can change, and
     * only when the stored one is not TASK_COMPLETION_EVIDENCE; pinned_at keeps the first hold's
     * time. Example: USER_PIN then TASK_COMPLETION_EVIDENCE ends as TASK_COMPLETION_EVIDENCE, and
     * so does the reverse order.
     */
    private static void upsertHold(Connection connection, String assetId, String purpose) throws Exception {
        try (PreparedStatement hold = connection.prepareStatement("""
                INSERT INTO asset_retention_hold(asset_id, purpose, pinned_at)
                VALUES (?, ?, ?)
                ON CONFLICT(asset_id) DO UPDATE SET
                    purpose=CASE WHEN asset_retention_hold.purpose='TASK_COMPLETION_EVIDENCE'
                                 THEN asset_retention_hold.purpose ELSE excluded.purpose END
                """)) {
            hold.setString(1, assetId);
            hold.setString(2, purpose);
            hold.setString(3, Instant.now().toString());
            hold.executeUpdate();
        }
    }

    /**
     * A review is due when it is open and unpinned, its review_until is at or before now and its
     * asset has no hold. Each due asset loses its content parts, is marked unavailable and gets
     * deleted_at = now on its review; the asset and review rows stay. The returned blobs are only
     * reported, not deleted here.
     */
    public List<PurgeCandidate> finalizeDue(Instant now) {
        return database.write(connection -> {
                    List<String> due = new ArrayList<>();
                    try (PreparedStatement statement = connection.prepareStatement("""
                            SELECT asset_id FROM asset_retention_review
                            WHERE deleted_at IS NULL AND pinned=0 AND review_until<=?
                              AND NOT EXISTS (SELECT 1 FROM asset_retention_hold h
                                              WHERE h.asset_id=asset_retention_review.asset_id)
                            """)) {
                        statement.setString(1, now.toString());
                        try (ResultSet results = statement.executeQuery()) {
                            while (results.next()) {
                                due.add(results.getString(1));
                            }
                        }
                    }
                    // deleted_at is stamped with this call's exact now text, which is how the blob
                    // query below finds the assets finalized in this call.
                    for (String assetId : due) {
                        try (PreparedStatement parts =
                                connection.prepareStatement("DELETE FROM content_part WHERE asset_id=?")) {
                            parts.setString(1, assetId);
                            parts.executeUpdate();
                        }
                        try (PreparedStatement hide =
                                connection.prepareStatement("UPDATE learning_asset SET available=0 WHERE id=?")) {
                            hide.setString(1, assetId);
                            hide.executeUpdate();
                        }
                        try (PreparedStatement complete = connection.prepareStatement(
                                "UPDATE asset_retention_review SET deleted_at=? WHERE asset_id=?")) {
                            complete.setString(1, now.toString());
                            complete.setString(2, assetId);
                            complete.executeUpdate();
                        }
                    }
                    // Picks blobs that are the original of an asset finalized in this call and of
                    // no asset still available; DISTINCT collapses a blob shared by several of
                    // them. A blob still used by an available asset is left out here. It appears
                    // only through purgeCandidates, or through a later finalizeDue that finalizes
                    // another asset using it.
                    List<PurgeCandidate> candidates = new ArrayList<>();
                    try (PreparedStatement blobs = connection.prepareStatement("""
                            SELECT DISTINCT b.id, b.encrypted_relative_path
                            FROM asset_blob b
                            JOIN learning_asset a ON a.original_blob_id=b.id
                            WHERE a.id IN (SELECT asset_id FROM asset_retention_review WHERE deleted_at=?)
                              AND NOT EXISTS (SELECT 1 FROM learning_asset live
                                              WHERE live.original_blob_id=b.id AND live.available=1)
                            """)) {
                        blobs.setString(1, now.toString());
                        try (ResultSet results = blobs.executeQuery()) {
                            while (results.next()) {
                                candidates.add(new PurgeCandidate(results.getString(1), results.getString(2)));
                            }
                        }
                    }
                    return List.copyOf(candidates);
                })
                .join();
    }

    /**
     * Not limited to one run: returns every blob that is the original of any asset with a
     * finalized review and of no available asset, so a reported blob keeps appearing while its
     * asset_blob row exists.
     */
    public List<PurgeCandidate> purgeCandidates() throws Exception {
        return database.read(connection -> {
            List<PurgeCandidate> result = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement("""
                    SELECT b.id, b.encrypted_relative_path FROM asset_blob b
                    WHERE EXISTS (SELECT 1 FROM learning_asset old
                                  JOIN asset_retention_review r ON r.asset_id=old.id
                                  WHERE old.original_blob_id=b.id AND r.deleted_at IS NOT NULL)
                      AND NOT EXISTS (SELECT 1 FROM learning_asset live
                                      WHERE live.original_blob_id=b.id AND live.available=1)
                    """); ResultSet values = statement.executeQuery()) {
                while (values.next()) {
                    result.add(new PurgeCandidate(values.getString(1), values.getString(2)));
                }
            }
            return List.copyOf(result);
        });
    }

    /**
     * Builds the summary JSON by hand in a fixed shape: version 1, one knowledgeEvidence object
     * per sample in list order, then empty misconceptions, gradeFacts and taskFacts arrays. Two
     * samples give
     * {"version":1,"knowledgeEvidence":[{...},{...}],"misconceptions":[],"gradeFacts":[],"taskFacts":[]},
     * with a comma before each element after the first.
     */
    private static String summaryJson(List<Sample> samples) {
        StringBuilder out = new StringBuilder("{\"version\":1,\"knowledgeEvidence\":[");
        for (int i = 0; i < samples.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            Sample sample = samples.get(i);
            out.append("{\"assetId\":\"")
                    .append(escape(sample.assetId))
                    .append("\",\"title\":\"")
                    .append(escape(sample.title))
                    .append("\",\"excerpt\":\"")
                    .append(escape(sample.excerpt))
                    .append("\"}");
        }
        return out.append("],\"misconceptions\":[],\"gradeFacts\":[],\"taskFacts\":[]}")
                .toString();
    }

    /** 转义 JSON 字符串值中的反斜杠、引号、换行和其他控制字符。 */
    private static String escape(String value) {
        // Null becomes an empty string. Backslash is replaced first so the backslashes added for
        // quotes and line breaks are not doubled. Other control characters become four-digit
        // hex escapes.
        return CONTROL.matcher((value == null ? "" : value)
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n"))
                .replaceAll(control -> String.format("\\\\u%04x", (int) control.group().charAt(0)));
    }

    /**
     * One selected asset with its title and an excerpt of at most 1200 characters.
     */
    private record Sample(String assetId, String title, String excerpt) {}

    /**
     * The summaryJson is the whole course summary, so reviews from the same course and year carry
     * the same text.
     */
    public record Review(
            String assetId, String title, Instant reviewUntil, boolean pinned, String summaryJson) {}

    /**
     * Blob id and stored relative path of the encrypted file for the caller to remove.
     */
    public record PurgeCandidate(String blobId, String encryptedRelativePath) {}
}
