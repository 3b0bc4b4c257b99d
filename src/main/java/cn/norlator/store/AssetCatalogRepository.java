/*
 * Persists imported learning assets and their content in a local SQL database, and answers catalog
 * and search queries over them. Encrypted originals live in asset_blob rows keyed by the lowercase
 * plaintext SHA-256, so one blob can back several learning_asset rows. saveImported links each
 * asset to that blob and queues four processing_job stages. Processing results come back through
 * saveParts, markQuarantined or markProcessingFailed, which set the asset's processing_state and
 * its job states. Reads go through database.read and return unmodifiable lists or Optionals, while
 * each write method joins the result of database.write so the caller waits for it.
 */
package cn.norlator.store;

import cn.norlator.core.student.AssetBlob;
import cn.norlator.core.student.ContentPart;
import cn.norlator.core.student.LearningAsset;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Optional;

/**
 * Holds no state beyond the shared database handle; each query method prepares its own statements
 * and closes them with try-with-resources.
 */
public final class AssetCatalogRepository {
    private final LocalDatabase database;

    public AssetCatalogRepository(LocalDatabase database) {
        this.database = database;
    }

    /**
     * Lowercases the argument to match the lowercase form saveImported stores, so an upper-case
     * hex digest finds the same row. Returns empty when no row matches; readBlob depends on this
     * SELECT's column order.
     */
    public Optional<AssetBlob> findBlob(String sha256) throws Exception {
        return database.read(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                SELECT id, plaintext_sha256, plaintext_size, encrypted_relative_path,
                       media_type, reference_count, quarantined
                FROM asset_blob WHERE plaintext_sha256 = ?
                """)) {
                statement.setString(1, sha256.toLowerCase());
                try (ResultSet row = statement.executeQuery()) {
                    return row.next() ? Optional.of(readBlob(row)) : Optional.empty();
                }
            }
        });
    }

    /**
     * Records an imported asset against its content blob and queues its processing. If the hash is
     * already present, only that blob's reference_count is bumped, and the passed blob's id, path
     * and other fields are ignored. Otherwise the blob row is inserted as given and marked
     * ENCRYPTED.
     */
    public void saveImported(AssetBlob blob, LearningAsset asset) {
        database.write(connection -> {
            boolean existed;
            try (PreparedStatement query = connection.prepareStatement(
                "SELECT count(*) FROM asset_blob WHERE plaintext_sha256 = ?")) {
                query.setString(1, blob.plaintextSha256().toLowerCase());
                existed = query.executeQuery().getInt(1) > 0;
            }
            if (existed) {
                try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE asset_blob SET reference_count = reference_count + 1 WHERE plaintext_sha256 = ?")) {
                    update.setString(1, blob.plaintextSha256().toLowerCase());
                    update.executeUpdate();
                }
            } else {
                // A new blob row takes the caller's referenceCount as is, rather than starting
                // from a fixed value.
                try (PreparedStatement insert = connection.prepareStatement("""
                    INSERT INTO asset_blob(id, plaintext_sha256, plaintext_size, encrypted_relative_path,
                                           media_type, reference_count, encryption_state, quarantined)
                    VALUES (?, ?, ?, ?, ?, ?, 'ENCRYPTED', ?)
                    """)) {
                    insert.setString(1, blob.id());
                    insert.setString(2, blob.plaintextSha256().toLowerCase());
                    insert.setLong(3, blob.plaintextSize());
                    insert.setString(4, blob.encryptedRelativePath());
                    insert.setString(5, blob.mediaType());
                    insert.setInt(6, blob.referenceCount());
                    insert.setInt(7, blob.quarantined() ? 1 : 0);
                    insert.executeUpdate();
                }
            }
            // The id is re-read by hash instead of using blob.id(), which matters when the hash
            // already exists: if blob b1 holds the hash and the caller passes id b2, the asset is
            // linked to b1.
            String blobId;
            try (PreparedStatement query = connection.prepareStatement(
                "SELECT id FROM asset_blob WHERE plaintext_sha256 = ?")) {
                query.setString(1, blob.plaintextSha256().toLowerCase());
                blobId = query.executeQuery().getString(1);
            }
            try (PreparedStatement insert = connection.prepareStatement("""
                INSERT INTO learning_asset(
                    id, course_id, source_kind, stable_source_id, title, media_type, original_file_name,
                    original_blob_id, imported_at, expires_at, processing_state, available
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """)) {
                insert.setString(1, asset.id());
                insert.setString(2, asset.courseId());
                insert.setString(3, asset.sourceKind());
                insert.setString(4, asset.stableSourceId());
                insert.setString(5, asset.title());
                insert.setString(6, asset.mediaType());
                insert.setString(7, asset.originalFileName());
                insert.setString(8, blobId);
                // Instants are stored as ISO-8601 text via Instant.toString; listAssets and
                // ruleSourceCandidates parse them back with Instant.parse.
                insert.setString(9, asset.importedAt().toString());
                insert.setString(10, asset.expiresAt().toString());
                insert.setString(11, asset.processingState());
                insert.setInt(12, asset.available() ? 1 : 0);
                insert.executeUpdate();
            }
            // Queues one WAITING job per stage with zero attempts, and stamps both timestamps with
            // the import time rather than the current clock.
            try (PreparedStatement job = connection.prepareStatement("""
                INSERT INTO processing_job(id, asset_id, stage, state, priority, attempts, created_at, updated_at)
                VALUES (?, ?, ?, 'WAITING', ?, 0, ?, ?)
                """)) {
                for (String stage : java.util.List.of(
                    "SAFE_PREVIEW", "NATIVE_EXTRACT", "OCR_OR_ASR", "FTS_AND_CANDIDATES")) {
                    // Job ids are derived from the asset id and stage; for example, asset a1 gives
                    // job-a1-safe_preview, job-a1-native_extract and so on.
                    job.setString(1, "job-" + asset.id() + "-" + stage.toLowerCase());
                    job.setString(2, asset.id());
                    job.setString(3, stage);
                    // SAFE_PREVIEW gets priority 100 and the other three stages get 50.
                    job.setInt(4, stage.equals("SAFE_PREVIEW") ? 100 : 50);
                    job.setString(5, asset.importedAt().toString());
                    job.setString(6, asset.importedAt().toString());
                    job.addBatch();
                }
                job.executeBatch();
            }
            return null;
        }).join();
    }

    /**
     * Writes the extracted parts for one asset, then marks the asset finished. The insert upserts
     * on (asset_id, ordinal), so re-running extraction replaces the text, locator and confidence
     * at an existing ordinal but keeps that row's original part id.
     */
    public void saveParts(String assetId, java.util.List<ContentPart> parts) {
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO content_part(id, asset_id, ordinal, kind, language, extracted_text,
                                         locator_kind, locator_value, preview_blob_id, confidence)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(asset_id, ordinal) DO UPDATE SET
                    kind=excluded.kind, language=excluded.language, extracted_text=excluded.extracted_text,
                    locator_kind=excluded.locator_kind, locator_value=excluded.locator_value,
                    preview_blob_id=excluded.preview_blob_id, confidence=excluded.confidence
                """)) {
                for (ContentPart part : parts) {
                    // Every part must belong to assetId. A mismatch throws inside the loop before
                    // executeBatch, so no row of this batch is sent and the state updates below do
                    // not run.
                    if (!part.assetId().equals(assetId)) throw new IllegalArgumentException("content part asset mismatch");
                    statement.setString(1, part.id());
                    statement.setString(2, assetId);
                    statement.setInt(3, part.ordinal());
                    statement.setString(4, part.kind());
                    statement.setString(5, part.language());
                    statement.setString(6, part.extractedText());
                    // The locator kind is stored as the runtime class's simple name and the value
                    // as canonical(); appendUserParts uses the same encoding.
                    statement.setString(7, part.locator().getClass().getSimpleName());
                    statement.setString(8, part.locator().canonical());
                    statement.setString(9, part.previewBlobId());
                    statement.setDouble(10, part.confidence());
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            // Sets the asset to READY and every job of the asset to SUCCEEDED, whatever its stage
            // or prior state.
            try (PreparedStatement update = connection.prepareStatement(
                "UPDATE learning_asset SET processing_state = 'READY' WHERE id = ?")) {
                update.setString(1, assetId);
                update.executeUpdate();
            }
            try (PreparedStatement update = connection.prepareStatement(
                "UPDATE processing_job SET state='SUCCEEDED', updated_at=? WHERE asset_id=?")) {
                update.setString(1, java.time.Instant.now().toString());
                update.setString(2, assetId);
                update.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Quarantines the asset's original blob, sets the asset to QUARANTINED, and cancels all its
     * jobs with UNSAFE_OR_UNKNOWN_FORMAT. Because the flag lives on the shared blob, any other
     * asset linked to the same hash also drops out of ruleSourceCandidates.
     */
    public void markQuarantined(String assetId) {
        database.write(connection -> {
            try (PreparedStatement update = connection.prepareStatement("""
                UPDATE asset_blob SET quarantined=1
                WHERE id=(SELECT original_blob_id FROM learning_asset WHERE id=?)
                """)) {
                update.setString(1, assetId);
                update.executeUpdate();
            }
            try (PreparedStatement update = connection.prepareStatement(
                "UPDATE learning_asset SET processing_state='QUARANTINED' WHERE id=?")) {
                update.setString(1, assetId);
                update.executeUpdate();
            }
            try (PreparedStatement update = connection.prepareStatement(
                "UPDATE processing_job SET state='CANCELLED', safe_error_code='UNSAFE_OR_UNKNOWN_FORMAT', updated_at=? WHERE asset_id=?")) {
                update.setString(1, java.time.Instant.now().toString());
                update.setString(2, assetId);
                update.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Marks the asset FAILED but touches only its OCR_OR_ASR job; the jobs for the other stages
     * keep whatever state they had.
     */
    public void markProcessingFailed(String assetId, String safeErrorCode) {
        database.write(connection -> {
            try (PreparedStatement update = connection.prepareStatement(
                "UPDATE learning_asset SET processing_state='FAILED' WHERE id=?")) {
                update.setString(1, assetId);
                update.executeUpdate();
            }
            try (PreparedStatement update = connection.prepareStatement("""
                UPDATE processing_job SET state='FAILED', safe_error_code=?, updated_at=?
                WHERE asset_id=? AND stage='OCR_OR_ASR'
                """)) {
                update.setString(1, safeErrorCode);
                update.setString(2, java.time.Instant.now().toString());
                update.setString(3, assetId);
                update.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Returns every asset, newest import first, with id breaking ties; the available flag is
     * stored as 1 or 0 and read back as a comparison with 1.
     */
    public java.util.List<LearningAsset> listAssets() throws Exception {
        return database.read(connection -> {
            var assets = new java.util.ArrayList<LearningAsset>();
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT id, course_id, source_kind, stable_source_id, title, media_type, original_file_name,
                       imported_at, expires_at, processing_state, available
                FROM learning_asset ORDER BY imported_at DESC, id
                """); ResultSet rows = query.executeQuery()) {
                while (rows.next()) assets.add(new LearningAsset(
                    rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4),
                    rows.getString(5), rows.getString(6), rows.getString(7),
                    java.time.Instant.parse(rows.getString(8)), java.time.Instant.parse(rows.getString(9)),
                    rows.getString(10), rows.getInt(11) == 1));
            }
            return java.util.List.copyOf(assets);
        });
    }

    public record RuleSourceCandidate(
        String assetId, String courseId, String title, String sourceKind, String plaintextSha256,
        java.time.Instant importedAt, boolean available
    ) {}

    /**
     * Lists assets that can serve as rule sources: available, with an ENCRYPTED original blob that
     * is not quarantined. The inner join also drops assets whose blob row is missing, and the
     * filter means the available field is always true here.
     */
    public java.util.List<RuleSourceCandidate> ruleSourceCandidates() throws Exception {
        return database.read(connection -> {
            var result = new java.util.ArrayList<RuleSourceCandidate>();
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT a.id, a.course_id, a.title, a.source_kind, b.plaintext_sha256,
                       a.imported_at, a.available
                FROM learning_asset a
                JOIN asset_blob b ON b.id=a.original_blob_id
                WHERE a.available=1 AND b.encryption_state='ENCRYPTED' AND b.quarantined=0
                ORDER BY a.imported_at DESC, a.id
                """); ResultSet rows = query.executeQuery()) {
                while (rows.next()) result.add(new RuleSourceCandidate(
                    rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4),
                    rows.getString(5), java.time.Instant.parse(rows.getString(6)), rows.getInt(7) == 1));
            }
            return java.util.List.copyOf(result);
        });
    }

    /**
     * One search match carrying enough to cite it: the asset, its version hash, the part and its
     * locator, plus a display snippet.
     */
    public record SearchHit(
        String assetId,
        String title,
        String stableSourceId,
        String contentHash,
        String partId,
        int partOrdinal,
        String partKind,
        String locatorKind,
        String locatorValue,
        String snippet
    ) {
        /**
         * Builds a citation key from the version, locator kind and locator value. It prefers the
         * blob hash and falls back to stableSourceId when the hash is null or blank; for example,
         * a null hash with stableSourceId s1, kind K and value 3 gives s1:K:3.
         */
        public String exactEvidenceKey() {
            String versionIdentity = contentHash == null || contentHash.isBlank()
                ? stableSourceId : contentHash;
            return versionIdentity + ":" + locatorKind + ":" + locatorValue;
        }
    }

    /**
     * Searches across all courses by passing a null course id, which the SQL treats as no course
     * filter.
     */
    public java.util.List<SearchHit> searchParts(String query, int limit) throws Exception {
        return searchParts(null, query, limit);
    }

    /**
     * Requires a non-blank course id, so a missing course cannot silently widen the search to
     * every course.
     */
    public java.util.List<SearchHit> searchPartsForCourse(
        String courseId, String query, int limit
    ) throws Exception {
        if (courseId == null || courseId.isBlank()) {
            throw new IllegalArgumentException("course id is required");
        }
        return searchParts(courseId, query, limit);
    }

    /**
     * Tries the full-text index first and runs the substring scan only when that returns no rows,
     * so results never mix the two sources. Both queries return only available assets and end with
     * the same ordering columns, so equally ranked hits come back in a stable order.
     */
    private java.util.List<SearchHit> searchParts(
        String courseId, String query, int limit
    ) throws Exception {
        // A null or blank query returns an empty list without touching the database; a query
        // longer than 300 characters after stripping throws.
        if (query == null || query.isBlank()) return java.util.List.of();
        String needle = query.strip();
        if (needle.length() > 300) throw new IllegalArgumentException("search query is too long");
        // Clamps the limit to 1..100: 0 or -5 becomes 1, 500 becomes 100, and 20 stays 20.
        int boundedLimit = Math.max(1, Math.min(limit, 100));

        java.util.List<SearchHit> indexed = database.read(connection -> {
            var hits = new java.util.ArrayList<SearchHit>();
            // snippet() takes column 0 of the FTS table, wraps matched terms in 【 】, marks cut
            // text with … and aims for 18 tokens. Ordering by bm25 ascending puts the best matches
            // first, since SQLite's bm25 gives better matches lower scores.
            try (PreparedStatement statement = connection.prepareStatement("""
                SELECT a.id, a.title, a.stable_source_id, b.plaintext_sha256,
                       p.id, p.ordinal, p.kind, p.locator_kind, p.locator_value,
                       snippet(content_part_fts, 0, '【', '】', '…', 18)
                FROM content_part_fts
                JOIN content_part p ON p.rowid = content_part_fts.rowid
                JOIN learning_asset a ON a.id = p.asset_id
                JOIN asset_blob b ON b.id = a.original_blob_id
                WHERE content_part_fts MATCH ? AND a.available = 1
                  AND (? IS NULL OR a.course_id = ?)
                ORDER BY bm25(content_part_fts), a.stable_source_id, b.plaintext_sha256,
                         a.id, p.ordinal, p.id
                LIMIT ?
                """)) {
                statement.setString(1, ftsLiteral(needle));
                // Parameters 2 and 3 both carry courseId; a null value makes the IS NULL test true
                // and switches the course filter off.
                statement.setString(2, courseId);
                statement.setString(3, courseId);
                statement.setInt(4, boundedLimit);
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) hits.add(new SearchHit(
                        rows.getString(1), rows.getString(2), rows.getString(3),
                        rows.getString(4), rows.getString(5), rows.getInt(6),
                        rows.getString(7), rows.getString(8), rows.getString(9), rows.getString(10)));
                }
            }
            return java.util.List.copyOf(hits);
        });
        // A non-empty FTS result is returned as is, even when it is shorter than the limit,
        // without topping it up from the substring scan.
        if (!indexed.isEmpty()) return indexed;
        // Fall back to a plain case-insensitive substring scan when the full-text index finds nothing.
        return database.read(connection -> {
            var hits = new java.util.ArrayList<SearchHit>();
            // The fallback snippet is the first 180 characters of the part text, with no match
            // markers, and rows are ordered by source rather than by relevance.
            try (PreparedStatement statement = connection.prepareStatement("""
                SELECT a.id, a.title, a.stable_source_id, b.plaintext_sha256,
                       p.id, p.ordinal, p.kind, p.locator_kind, p.locator_value,
                       substr(p.extracted_text, 1, 180)
                FROM content_part p
                JOIN learning_asset a ON a.id = p.asset_id
                JOIN asset_blob b ON b.id = a.original_blob_id
                WHERE instr(lower(p.extracted_text), lower(?)) > 0 AND a.available = 1
                  AND (? IS NULL OR a.course_id = ?)
                ORDER BY a.stable_source_id, b.plaintext_sha256, a.id, p.ordinal, p.id
                LIMIT ?
                """)) {
                // The needle is bound raw, because instr does plain substring matching rather than
                // FTS syntax; both sides go through lower().
                statement.setString(1, needle);
                statement.setString(2, courseId);
                statement.setString(3, courseId);
                statement.setInt(4, boundedLimit);
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) hits.add(new SearchHit(
                        rows.getString(1), rows.getString(2), rows.getString(3),
                        rows.getString(4), rows.getString(5), rows.getInt(6),
                        rows.getString(7), rows.getString(8), rows.getString(9), rows.getString(10)));
                }
            }
            return java.util.List.copyOf(hits);
        });
    }

    // Quotes the value as a single FTS phrase so query syntax in user input is not interpreted.
    private static String ftsLiteral(String value) {
        // Embedded quotes are doubled: the input say "hi" becomes "say ""hi""", a single phrase.
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * A part as read back from content_part, without its id, asset id or preview blob.
     */
    public record StoredPart(
        int ordinal, String kind, String language, String text,
        String locatorKind, String locatorValue, double confidence
    ) {}

    /**
     * Returns all parts of an asset in ordinal order; an unknown asset id yields an empty list.
     */
    public java.util.List<StoredPart> parts(String assetId) throws Exception {
        return database.read(connection -> {
            var parts = new java.util.ArrayList<StoredPart>();
            try (PreparedStatement query = connection.prepareStatement("""
                SELECT ordinal, kind, language, extracted_text, locator_kind, locator_value, confidence
                FROM content_part WHERE asset_id=? ORDER BY ordinal
                """)) {
                query.setString(1, assetId);
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) parts.add(new StoredPart(
                        rows.getInt(1), rows.getString(2), rows.getString(3), rows.getString(4),
                        rows.getString(5), rows.getString(6), rows.getDouble(7)));
                }
            }
            return java.util.List.copyOf(parts);
        });
    }

    /**
     * Input for appendUserParts; a null or blank language is stored as und.
     */
    public record NewUserPart(
        String kind, String language, String text, cn.norlator.core.student.AssetLocator locator,
        double confidence
    ) {}

    /**
     * Appends a single part and returns its stored form; validation and ordinal assignment are
     * those of appendUserParts.
     */
    public StoredPart appendUserPart(
        String assetId, String kind, String language, String text,
        cn.norlator.core.student.AssetLocator locator, double confidence
    ) {
        return appendUserParts(assetId, java.util.List.of(new NewUserPart(
            kind, language, text, locator, confidence))).get(0);
    }

    /**
     * Appends user-authored parts after the asset's current last ordinal. The returned list is
     * built from the inputs rather than re-read from the database. The whole call is rejected
     * before any database work if the list is null or empty, or if any addition lacks a kind, text
     * or locator.
     */
    public java.util.List<StoredPart> appendUserParts(
        String assetId, java.util.List<NewUserPart> additions
    ) {
        if (assetId == null || assetId.isBlank() || additions == null || additions.isEmpty()
            || additions.stream().anyMatch(addition -> addition == null || addition.kind() == null
                || addition.kind().isBlank() || addition.text() == null || addition.text().isBlank()
                || addition.locator() == null)) {
            throw new IllegalArgumentException("user content part is incomplete");
        }
        return database.write(connection -> {
            int ordinal;
            try (PreparedStatement query = connection.prepareStatement(
                "SELECT COALESCE(MAX(ordinal), -1) + 1 FROM content_part WHERE asset_id=?")) {
                query.setString(1, assetId);
                try (ResultSet row = query.executeQuery()) { ordinal = row.getInt(1); }
            }
            var stored = new java.util.ArrayList<StoredPart>(additions.size());
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO content_part(id, asset_id, ordinal, kind, language, extracted_text,
                                         locator_kind, locator_value, preview_blob_id, confidence)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, NULL, ?)
                """)) {
                for (NewUserPart addition : additions) {
                    // The same resolved language and stripped text go into both the row and the
                    // returned StoredPart, so the two match.
                    String resolvedLanguage = addition.language() == null || addition.language().isBlank()
                        ? "und" : addition.language();
                    String resolvedText = addition.text().strip();
                    // Each user part gets a random id with a part-user- prefix and no preview
                    // blob.
                    statement.setString(1, "part-user-" + java.util.UUID.randomUUID());
                    statement.setString(2, assetId);
                    statement.setInt(3, ordinal);
                    statement.setString(4, addition.kind());
                    statement.setString(5, resolvedLanguage);
                    statement.setString(6, resolvedText);
                    statement.setString(7, addition.locator().getClass().getSimpleName());
                    statement.setString(8, addition.locator().canonical());
                    statement.setDouble(9, addition.confidence());
                    statement.addBatch();
                    stored.add(new StoredPart(ordinal, addition.kind(), resolvedLanguage,
                        resolvedText, addition.locator().getClass().getSimpleName(),
                        addition.locator().canonical(), addition.confidence()));
                    ordinal += 1;
                }
                statement.executeBatch();
            }
            return java.util.List.copyOf(stored);
        }).join();
    }

    /**
     * What the caller needs before opening an asset's original: the encrypted file path, the
     * original name, and the quarantined and available gates.
     */
    public record OpenSource(
        String encryptedRelativePath, String originalName, boolean quarantined, boolean available
    ) {}

    /**
     * Returns empty when the asset id is unknown or its blob row is missing, because the join is
     * inner. The quarantined and available flags are returned rather than filtered on, so the
     * caller decides what to do with them.
     */
    public Optional<OpenSource> sourceForOpen(String assetId) throws Exception {
        return database.read(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                SELECT b.encrypted_relative_path, a.original_file_name, b.quarantined, a.available
                FROM learning_asset a JOIN asset_blob b ON b.id=a.original_blob_id WHERE a.id=?
                """)) {
                statement.setString(1, assetId);
                try (ResultSet row = statement.executeQuery()) {
                    return row.next() ? Optional.of(new OpenSource(
                        row.getString(1), row.getString(2), row.getInt(3) == 1, row.getInt(4) == 1))
                        : Optional.empty();
                }
            }
        });
    }

    /**
     * Maps the column order of findBlob's SELECT: id, hash, size, path, media type, reference
     * count, then quarantined as 1 or 0.
     */
    private static AssetBlob readBlob(ResultSet row) throws Exception {
        return new AssetBlob(
            row.getString(1), row.getString(2), row.getLong(3), row.getString(4),
            row.getString(5), row.getInt(6), row.getInt(7) == 1);
    }
}
