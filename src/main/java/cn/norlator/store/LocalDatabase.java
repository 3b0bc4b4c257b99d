/*
 * Opens, migrates and guards one SQLite database file for a product, and hands out connections for
 * reads and writes. initialize and every write run as tasks on a single-thread executor, so schema
 * changes and caller transactions never overlap inside one instance, and an OS file lock taken
 * during initialize and held until the executor terminates keeps other writers out. initialize
 * checks integrity, refuses newer schemas, copies an older file aside, verifies the checksummed
 * migration history, then applies each migration above the stored user_version in its own
 * transaction. Any start-up failure restores that copy if one was taken and leaves a read-only
 * recovery state, where read still works but write is refused. close drains the lane, settles
 * whatever cannot run in time and releases the lock.
 */
package cn.norlator.store;

import cn.norlator.core.ProductDefinition;
import cn.norlator.core.ProductPaths;
import cn.norlator.core.SecureProductPath;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/// Owns the product database lifecycle.  All writes funnel through one SQL writer lane and
/// migrations are recorded in the same transaction as the schema change.
public final class LocalDatabase implements AutoCloseable {
    /// Version 20 adds Blackboard calendar-subscription state.
    public static final int SCHEMA_VERSION = 20;
    /**
     * Formats backup timestamps in UTC with fixed-width fields, so backup names for one version
     * sort in time order; the resolution is one second, so two backups of the same version within
     * one second would get the same name.
     */
    private static final DateTimeFormatter BACKUP_TIME = DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss")
            .withZone(ZoneOffset.UTC);
    /**
     * Migration 1 creates the history table that every later migration writes into; its CHECK
     * accepts only 'COMPLETE', so a row can exist only for a migration whose transaction
     * committed. Every table here is STRICT, so SQLite rejects a value whose type does not fit the
     * declared column type instead of storing it loosely. The statement list is hashed into the
     * stored checksum, so any edit to this text, even whitespace, makes an existing database fail
     * validation and open read-only; schema changes must go into a new migration instead.
     */
    private static final Migration BASE_SCHEMA = new Migration(1, List.of("""
            CREATE TABLE IF NOT EXISTS schema_migration (
                version INTEGER PRIMARY KEY,
                checksum TEXT NOT NULL,
                started_at TEXT NOT NULL,
                completed_at TEXT NOT NULL,
                result TEXT NOT NULL CHECK(result = 'COMPLETE')
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS app_metadata (
                key TEXT PRIMARY KEY,
                value TEXT NOT NULL,
                updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS provider_profile (
                id TEXT PRIMARY KEY,
                provider TEXT NOT NULL,
                region TEXT NOT NULL,
                model_preference TEXT,
                non_secret_json TEXT NOT NULL DEFAULT '{}',
                manifest_version INTEGER NOT NULL,
                updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS credential_ref (
                id TEXT PRIMARY KEY,
                target_name TEXT NOT NULL UNIQUE,
                status TEXT NOT NULL,
                last_checked_at TEXT
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS usage_ledger (
                operation_id TEXT PRIMARY KEY,
                product TEXT NOT NULL,
                provider TEXT NOT NULL,
                model TEXT NOT NULL,
                budget_bucket TEXT NOT NULL,
                pricing_unit TEXT NOT NULL,
                input_quantity REAL NOT NULL DEFAULT 0,
                output_quantity REAL NOT NULL DEFAULT 0,
                audio_seconds REAL NOT NULL DEFAULT 0,
                estimated_cost_minor INTEGER NOT NULL,
                actual_cost_minor INTEGER,
                currency TEXT NOT NULL,
                manifest_version INTEGER NOT NULL,
                protected_operation INTEGER NOT NULL DEFAULT 0 CHECK(protected_operation IN (0, 1)),
                reconciliation_status TEXT NOT NULL,
                created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
                reconciled_at TEXT
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS consent_record (
                id TEXT PRIMARY KEY,
                purpose TEXT NOT NULL,
                policy_version TEXT NOT NULL,
                granted_at TEXT NOT NULL,
                withdrawn_at TEXT
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS retention_job (
                id TEXT PRIMARY KEY,
                policy_version TEXT NOT NULL,
                data_class TEXT NOT NULL,
                cutoff_at TEXT NOT NULL,
                status TEXT NOT NULL,
                irreversible_delete_count INTEGER NOT NULL DEFAULT 0,
                attempt_count INTEGER NOT NULL DEFAULT 0,
                safe_error_code TEXT,
                completed_at TEXT
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS import_batch (
                id TEXT PRIMARY KEY,
                source_type TEXT NOT NULL,
                fingerprint TEXT NOT NULL,
                cursor TEXT,
                status TEXT NOT NULL,
                safe_error_code TEXT,
                UNIQUE(source_type, fingerprint)
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS audit_event (
                id INTEGER PRIMARY KEY,
                event_type TEXT NOT NULL,
                subject_id TEXT,
                result TEXT NOT NULL DEFAULT 'SUCCESS',
                safe_detail_json TEXT NOT NULL DEFAULT '{}',
                occurred_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS source_document (
                id INTEGER PRIMARY KEY,
                source_kind TEXT NOT NULL,
                title TEXT NOT NULL,
                source_uri TEXT,
                imported_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
                deleted_at TEXT
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS source_fragment (
                id INTEGER PRIMARY KEY,
                document_id INTEGER NOT NULL REFERENCES source_document(id) ON DELETE CASCADE,
                ordinal INTEGER NOT NULL,
                body TEXT NOT NULL,
                citation_label TEXT NOT NULL,
                UNIQUE(document_id, ordinal)
            ) STRICT
            """));

    /**
     * Builds an external-content FTS5 index over source_fragment: the index stores only tokens and
     * reads row text back from source_fragment by id. Because such an index does not follow its
     * content table on its own, three triggers mirror inserts, deletes and updates; the delete
     * command must be given the old column values so the matching tokens can be removed. The
     * closing rebuild indexes fragment rows that already existed before the triggers were created,
     * which the triggers alone would never see.
     */
    private static final Migration FTS_SCHEMA = new Migration(2, List.of("""
            CREATE VIRTUAL TABLE IF NOT EXISTS source_fragment_fts USING fts5(
                body,
                citation_label,
                content='source_fragment',
                content_rowid='id',
                tokenize='trigram'
            )
            """, """
            CREATE TRIGGER IF NOT EXISTS source_fragment_ai AFTER INSERT ON source_fragment BEGIN
                INSERT INTO source_fragment_fts(rowid, body, citation_label)
                VALUES (new.id, new.body, new.citation_label);
            END
            """, """
            CREATE TRIGGER IF NOT EXISTS source_fragment_ad AFTER DELETE ON source_fragment BEGIN
                INSERT INTO source_fragment_fts(source_fragment_fts, rowid, body, citation_label)
                VALUES ('delete', old.id, old.body, old.citation_label);
            END
            """, """
            CREATE TRIGGER IF NOT EXISTS source_fragment_au AFTER UPDATE ON source_fragment BEGIN
                INSERT INTO source_fragment_fts(source_fragment_fts, rowid, body, citation_label)
                VALUES ('delete', old.id, old.body, old.citation_label);
                INSERT INTO source_fragment_fts(rowid, body, citation_label)
                VALUES (new.id, new.body, new.citation_label);
            END
            """, "INSERT INTO source_fragment_fts(source_fragment_fts) VALUES ('rebuild')"));

    /**
     * Adds retained files with an optional expiry, plus a join table of index keys per asset;
     * deleting an asset row cascades to its keys when foreign keys are on, and the expires_at
     * index serves lookups of assets that are due.
     */
    private static final Migration RETENTION_SCHEMA = new Migration(3, List.of("""
            CREATE TABLE IF NOT EXISTS retained_asset (
                id TEXT PRIMARY KEY,
                product TEXT NOT NULL,
                data_class TEXT NOT NULL,
                relative_path TEXT,
                created_at TEXT NOT NULL,
                expires_at TEXT,
                delete_attempts INTEGER NOT NULL DEFAULT 0,
                last_error_code TEXT
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS retained_asset_index (
                asset_id TEXT NOT NULL REFERENCES retained_asset(id) ON DELETE CASCADE,
                index_key TEXT NOT NULL,
                PRIMARY KEY(asset_id, index_key)
            ) STRICT
            """, "CREATE INDEX IF NOT EXISTS retained_asset_due_idx ON retained_asset(expires_at)"));

    /**
     * Creates the course domain: courses, dated rule versions, assessments, grades, risk
     * scenarios, tasks, study blocks, materials with chunks, citations, tutor sessions and
     * archives. Most child tables cascade on course deletion, and CHECK clauses pin enumerated
     * states and ranges, for example risk_score from 0 to 100 and planned_minutes from 1 to 1440.
     * The citation CHECK splits rows in two: an AI_INFERENCE row must have no source id or
     * locator, while any other label must carry source id, hash, material version, locator and
     * quote span. material_chunk_fts follows the same external-content trigger and rebuild pattern
     * as the fragment index, keyed on rowid.
     */
    private static final Migration STUDENT_BETA_SCHEMA = new Migration(4, List.of("""
            CREATE TABLE IF NOT EXISTS course (
                id TEXT PRIMARY KEY,
                institution_id TEXT NOT NULL,
                course_code TEXT NOT NULL,
                title TEXT NOT NULL,
                created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
                UNIQUE(institution_id, course_code, id)
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS course_rule_version (
                id TEXT PRIMARY KEY,
                course_id TEXT NOT NULL REFERENCES course(id) ON DELETE CASCADE,
                institution_id TEXT NOT NULL,
                course_code TEXT NOT NULL,
                academic_year TEXT NOT NULL,
                valid_from TEXT NOT NULL,
                valid_to TEXT NOT NULL,
                source_version TEXT NOT NULL,
                credits TEXT NOT NULL,
                grading_policy TEXT NOT NULL,
                source_id TEXT NOT NULL,
                source_tier TEXT NOT NULL CHECK(source_tier IN ('COURSE_MATERIAL', 'INSTITUTION_OR_INSTRUCTOR_OFFICIAL')),
                source_hash TEXT NOT NULL,
                source_material_version TEXT NOT NULL,
                source_locator TEXT NOT NULL,
                source_observed_at TEXT NOT NULL,
                created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
                UNIQUE(course_id, academic_year, valid_from, source_version),
                CHECK(valid_to >= valid_from)
            ) STRICT
            """,
            "CREATE INDEX IF NOT EXISTS course_rule_effective_idx ON course_rule_version(course_id, academic_year, valid_from, valid_to)",
            """
            CREATE TABLE IF NOT EXISTS assessment (
                id TEXT PRIMARY KEY,
                rule_version_id TEXT NOT NULL REFERENCES course_rule_version(id) ON DELETE CASCADE,
                name TEXT NOT NULL,
                weight TEXT NOT NULL,
                graded INTEGER NOT NULL CHECK(graded IN (0, 1))
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS grade_observation (
                id TEXT PRIMARY KEY,
                assessment_id TEXT NOT NULL REFERENCES assessment(id) ON DELETE CASCADE,
                score TEXT NOT NULL,
                maximum TEXT NOT NULL,
                observed_at TEXT NOT NULL
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS risk_scenario (
                id TEXT PRIMARY KEY,
                course_id TEXT NOT NULL REFERENCES course(id) ON DELETE CASCADE,
                rule_version_id TEXT NOT NULL REFERENCES course_rule_version(id),
                known_weighted_score TEXT NOT NULL,
                known_weight TEXT NOT NULL,
                estimated_minimum TEXT NOT NULL,
                estimated_maximum TEXT NOT NULL,
                missing_assessments TEXT NOT NULL,
                assumptions TEXT NOT NULL,
                formula TEXT NOT NULL,
                risk_message TEXT NOT NULL,
                created_at TEXT NOT NULL
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS task (
                id TEXT PRIMARY KEY,
                course_id TEXT NOT NULL REFERENCES course(id) ON DELETE CASCADE,
                title TEXT NOT NULL,
                source_kind TEXT NOT NULL,
                estimated_minutes INTEGER NOT NULL CHECK(estimated_minutes > 0),
                due_at TEXT NOT NULL,
                risk_score INTEGER NOT NULL CHECK(risk_score BETWEEN 0 AND 100),
                requires_confirmation INTEGER NOT NULL CHECK(requires_confirmation IN (0, 1)),
                state TEXT NOT NULL CHECK(state IN ('PENDING', 'CONFIRMED', 'POSTPONED', 'COMPLETED')),
                rescue_offered_at TEXT,
                completed_at TEXT
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS study_block (
                id TEXT PRIMARY KEY,
                task_id TEXT NOT NULL REFERENCES task(id) ON DELETE CASCADE,
                planned_start TEXT NOT NULL,
                planned_minutes INTEGER NOT NULL CHECK(planned_minutes BETWEEN 1 AND 1440),
                confirmed INTEGER NOT NULL CHECK(confirmed IN (0, 1)),
                feedback TEXT
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS material (
                id TEXT PRIMARY KEY,
                course_id TEXT NOT NULL REFERENCES course(id) ON DELETE CASCADE,
                source_tier TEXT NOT NULL CHECK(source_tier IN ('COURSE_MATERIAL', 'INSTITUTION_OR_INSTRUCTOR_OFFICIAL', 'TRUSTED_EXTERNAL_OFFICIAL')),
                source_priority INTEGER NOT NULL CHECK(source_priority BETWEEN 0 AND 2),
                title TEXT NOT NULL,
                material_version TEXT NOT NULL,
                content_hash TEXT NOT NULL,
                managed_relative_path TEXT NOT NULL,
                imported_at TEXT NOT NULL,
                expires_at TEXT NOT NULL,
                available INTEGER NOT NULL DEFAULT 1 CHECK(available IN (0, 1)),
                UNIQUE(id, material_version)
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS material_chunk (
                id TEXT PRIMARY KEY,
                material_id TEXT NOT NULL REFERENCES material(id) ON DELETE CASCADE,
                material_version TEXT NOT NULL,
                ordinal INTEGER NOT NULL CHECK(ordinal >= 0),
                body TEXT NOT NULL,
                locator TEXT NOT NULL,
                UNIQUE(material_id, material_version, ordinal)
            ) STRICT
            """, """
            CREATE VIRTUAL TABLE IF NOT EXISTS material_chunk_fts USING fts5(
                body,
                content='material_chunk',
                content_rowid='rowid',
                tokenize='trigram'
            )
            """, """
            CREATE TRIGGER IF NOT EXISTS material_chunk_ai AFTER INSERT ON material_chunk BEGIN
                INSERT INTO material_chunk_fts(rowid, body) VALUES (new.rowid, new.body);
            END
            """, """
            CREATE TRIGGER IF NOT EXISTS material_chunk_ad AFTER DELETE ON material_chunk BEGIN
                INSERT INTO material_chunk_fts(material_chunk_fts, rowid, body)
                VALUES ('delete', old.rowid, old.body);
            END
            """, """
            CREATE TRIGGER IF NOT EXISTS material_chunk_au AFTER UPDATE ON material_chunk BEGIN
                INSERT INTO material_chunk_fts(material_chunk_fts, rowid, body)
                VALUES ('delete', old.rowid, old.body);
                INSERT INTO material_chunk_fts(rowid, body) VALUES (new.rowid, new.body);
            END
            """, "INSERT INTO material_chunk_fts(material_chunk_fts) VALUES ('rebuild')", """
            CREATE TABLE IF NOT EXISTS citation (
                id TEXT PRIMARY KEY,
                owner_type TEXT NOT NULL CHECK(owner_type IN ('MATERIAL', 'TUTOR', 'CLASSROOM', 'RISK')),
                owner_id TEXT NOT NULL,
                sentence_ordinal INTEGER NOT NULL CHECK(sentence_ordinal >= 0),
                sentence_text TEXT NOT NULL,
                label TEXT NOT NULL CHECK(label IN ('COURSE_REQUIREMENT', 'EXTERNAL_SUPPLEMENT', 'AI_INFERENCE')),
                source_id TEXT,
                source_hash TEXT,
                source_material_version TEXT,
                source_locator TEXT,
                quote_span TEXT,
                stale INTEGER NOT NULL DEFAULT 0 CHECK(stale IN (0, 1)),
                UNIQUE(owner_type, owner_id, sentence_ordinal),
                CHECK((label = 'AI_INFERENCE' AND source_id IS NULL AND source_locator IS NULL)
                    OR (label != 'AI_INFERENCE' AND source_id IS NOT NULL AND source_hash IS NOT NULL
                        AND source_material_version IS NOT NULL AND source_locator IS NOT NULL AND quote_span IS NOT NULL))
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS tutor_session (
                id TEXT PRIMARY KEY,
                course_id TEXT NOT NULL REFERENCES course(id) ON DELETE CASCADE,
                page_context TEXT NOT NULL CHECK(page_context IN ('today', 'classroom', 'gpa-risk', 'course-materials')),
                created_at TEXT NOT NULL,
                updated_at TEXT NOT NULL
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS tutor_turn (
                id TEXT PRIMARY KEY,
                session_id TEXT NOT NULL REFERENCES tutor_session(id) ON DELETE CASCADE,
                role TEXT NOT NULL CHECK(role IN ('USER', 'TUTOR')),
                integrity_classification TEXT NOT NULL,
                raw_content TEXT NOT NULL,
                created_at TEXT NOT NULL,
                expires_at TEXT NOT NULL,
                output_replaced INTEGER NOT NULL DEFAULT 0 CHECK(output_replaced IN (0, 1))
            ) STRICT
            """, "CREATE INDEX IF NOT EXISTS tutor_turn_expiry_idx ON tutor_turn(expires_at)", """
            CREATE TABLE IF NOT EXISTS mastery_snapshot (
                id TEXT PRIMARY KEY,
                course_id TEXT NOT NULL REFERENCES course(id) ON DELETE CASCADE,
                concept_id TEXT NOT NULL,
                confidence TEXT NOT NULL,
                observed_at TEXT NOT NULL
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS misconception (
                id TEXT PRIMARY KEY,
                course_id TEXT NOT NULL REFERENCES course(id) ON DELETE CASCADE,
                concept_id TEXT NOT NULL,
                summary TEXT NOT NULL,
                observed_at TEXT NOT NULL
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS annual_archive (
                id TEXT PRIMARY KEY,
                course_id TEXT NOT NULL REFERENCES course(id) ON DELETE CASCADE,
                academic_year TEXT NOT NULL,
                summary TEXT NOT NULL,
                created_at TEXT NOT NULL,
                UNIQUE(course_id, academic_year)
            ) STRICT
            """));

    /**
     * Introduces content-addressed blobs, learning assets, content parts with their own FTS5
     * index, processing jobs and assignment records. The last four statements carry data from the
     * migration 4 tables over: each material becomes a blob whose id and hash are the lowercased
     * content hash, marked LEGACY_PLAINTEXT, and an asset marked LEGACY_PENDING_ENCRYPTION; each
     * chunk becomes a TEXT content part under the matching asset. The inserts use OR IGNORE, so
     * with plaintext_sha256 UNIQUE two materials with the same hash yield one blob row that both
     * assets point at. The final rebuild indexes the copied parts.
     */
    private static final Migration MULTIMODAL_SCHEMA = new Migration(5, List.of("""
            CREATE TABLE IF NOT EXISTS asset_blob (
                id TEXT PRIMARY KEY,
                plaintext_sha256 TEXT NOT NULL UNIQUE CHECK(length(plaintext_sha256) = 64),
                plaintext_size INTEGER NOT NULL CHECK(plaintext_size >= 0),
                encrypted_relative_path TEXT NOT NULL UNIQUE,
                media_type TEXT NOT NULL,
                reference_count INTEGER NOT NULL DEFAULT 1 CHECK(reference_count > 0),
                encryption_state TEXT NOT NULL DEFAULT 'ENCRYPTED' CHECK(encryption_state IN ('ENCRYPTED', 'LEGACY_PLAINTEXT')),
                quarantined INTEGER NOT NULL DEFAULT 0 CHECK(quarantined IN (0, 1)),
                created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS learning_asset (
                id TEXT PRIMARY KEY,
                course_id TEXT NOT NULL REFERENCES course(id) ON DELETE CASCADE,
                source_kind TEXT NOT NULL,
                stable_source_id TEXT NOT NULL,
                title TEXT NOT NULL,
                media_type TEXT NOT NULL,
                original_file_name TEXT NOT NULL,
                original_blob_id TEXT NOT NULL REFERENCES asset_blob(id),
                imported_at TEXT NOT NULL,
                expires_at TEXT NOT NULL,
                processing_state TEXT NOT NULL CHECK(processing_state IN ('QUEUED', 'PROCESSING', 'READY', 'FAILED', 'QUARANTINED', 'LEGACY_PENDING_ENCRYPTION')),
                available INTEGER NOT NULL DEFAULT 1 CHECK(available IN (0, 1)),
                source_metadata_json TEXT NOT NULL DEFAULT '{}',
                UNIQUE(source_kind, stable_source_id)
            ) STRICT
            """, "CREATE INDEX IF NOT EXISTS learning_asset_course_idx ON learning_asset(course_id, imported_at)",
            "CREATE INDEX IF NOT EXISTS learning_asset_expiry_idx ON learning_asset(expires_at, available)", """
            CREATE TABLE IF NOT EXISTS content_part (
                id TEXT PRIMARY KEY,
                asset_id TEXT NOT NULL REFERENCES learning_asset(id) ON DELETE CASCADE,
                ordinal INTEGER NOT NULL CHECK(ordinal >= 0),
                kind TEXT NOT NULL,
                language TEXT NOT NULL DEFAULT 'und',
                extracted_text TEXT NOT NULL DEFAULT '',
                locator_kind TEXT NOT NULL,
                locator_value TEXT NOT NULL,
                preview_blob_id TEXT REFERENCES asset_blob(id),
                confidence REAL NOT NULL DEFAULT 1 CHECK(confidence BETWEEN 0 AND 1),
                UNIQUE(asset_id, ordinal)
            ) STRICT
            """, """
            CREATE VIRTUAL TABLE IF NOT EXISTS content_part_fts USING fts5(
                extracted_text,
                content='content_part',
                content_rowid='rowid',
                tokenize='trigram'
            )
            """, """
            CREATE TRIGGER IF NOT EXISTS content_part_ai AFTER INSERT ON content_part BEGIN
                INSERT INTO content_part_fts(rowid, extracted_text) VALUES (new.rowid, new.extracted_text);
            END
            """, """
            CREATE TRIGGER IF NOT EXISTS content_part_ad AFTER DELETE ON content_part BEGIN
                INSERT INTO content_part_fts(content_part_fts, rowid, extracted_text)
                VALUES ('delete', old.rowid, old.extracted_text);
            END
            """, """
            CREATE TRIGGER IF NOT EXISTS content_part_au AFTER UPDATE ON content_part BEGIN
                INSERT INTO content_part_fts(content_part_fts, rowid, extracted_text)
                VALUES ('delete', old.rowid, old.extracted_text);
                INSERT INTO content_part_fts(rowid, extracted_text) VALUES (new.rowid, new.extracted_text);
            END
            """, """
            CREATE TABLE IF NOT EXISTS processing_job (
                id TEXT PRIMARY KEY,
                asset_id TEXT NOT NULL REFERENCES learning_asset(id) ON DELETE CASCADE,
                stage TEXT NOT NULL,
                state TEXT NOT NULL CHECK(state IN ('WAITING', 'RUNNING', 'SUCCEEDED', 'FAILED', 'CANCELLED', 'WAITING_FOR_AC', 'WAITING_FOR_CONSENT')),
                priority INTEGER NOT NULL CHECK(priority BETWEEN 0 AND 100),
                attempts INTEGER NOT NULL DEFAULT 0 CHECK(attempts >= 0),
                safe_error_code TEXT,
                created_at TEXT NOT NULL,
                updated_at TEXT NOT NULL,
                UNIQUE(asset_id, stage)
            ) STRICT
            """, "CREATE INDEX IF NOT EXISTS processing_job_queue_idx ON processing_job(state, priority DESC, created_at)", """
            CREATE TABLE IF NOT EXISTS assignment (
                id TEXT PRIMARY KEY,
                course_id TEXT NOT NULL REFERENCES course(id) ON DELETE CASCADE,
                stable_source_id TEXT NOT NULL,
                title TEXT NOT NULL,
                instructions TEXT NOT NULL DEFAULT '',
                rubric TEXT NOT NULL DEFAULT '',
                due_at TEXT NOT NULL,
                submission_requirements TEXT NOT NULL DEFAULT '',
                state TEXT NOT NULL CHECK(state IN ('CANDIDATE', 'CONFIRMED', 'IN_PROGRESS', 'COMPLETED', 'DISMISSED')),
                graded INTEGER NOT NULL DEFAULT 1 CHECK(graded IN (0, 1)),
                UNIQUE(course_id, stable_source_id)
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS assignment_artifact (
                id TEXT PRIMARY KEY,
                assignment_id TEXT NOT NULL REFERENCES assignment(id) ON DELETE CASCADE,
                asset_id TEXT NOT NULL REFERENCES learning_asset(id),
                role TEXT NOT NULL CHECK(role IN ('PROMPT', 'RUBRIC', 'ATTACHMENT', 'DRAFT', 'TEACHER_FEEDBACK')),
                version INTEGER NOT NULL CHECK(version > 0),
                parent_artifact_id TEXT REFERENCES assignment_artifact(id),
                created_at TEXT NOT NULL,
                immutable_snapshot INTEGER NOT NULL DEFAULT 1 CHECK(immutable_snapshot IN (0, 1)),
                UNIQUE(assignment_id, role, version)
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS feedback_annotation (
                id TEXT PRIMARY KEY,
                artifact_id TEXT NOT NULL REFERENCES assignment_artifact(id) ON DELETE CASCADE,
                locator_kind TEXT NOT NULL,
                locator_value TEXT NOT NULL,
                category TEXT NOT NULL,
                comment TEXT NOT NULL,
                created_at TEXT NOT NULL,
                resolved INTEGER NOT NULL DEFAULT 0 CHECK(resolved IN (0, 1))
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS course_processing_policy (
                course_id TEXT PRIMARY KEY REFERENCES course(id) ON DELETE CASCADE,
                cloud_policy TEXT NOT NULL DEFAULT 'LOCAL_ONLY' CHECK(cloud_policy IN ('LOCAL_ONLY', 'CLOUD_ALLOWED', 'ASK_EACH_TIME')),
                trusted_task_rules INTEGER NOT NULL DEFAULT 0 CHECK(trusted_task_rules IN (0, 1)),
                updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP
            ) STRICT
            """, """
            INSERT OR IGNORE INTO asset_blob(
                id, plaintext_sha256, plaintext_size, encrypted_relative_path, media_type,
                reference_count, encryption_state, quarantined
            )
            SELECT 'blob-' || lower(content_hash), lower(content_hash), 0, managed_relative_path,
                   'text/plain', 1, 'LEGACY_PLAINTEXT', 0
            FROM material
            """, """
            INSERT OR IGNORE INTO learning_asset(
                id, course_id, source_kind, stable_source_id, title, media_type, original_file_name,
                original_blob_id, imported_at, expires_at, processing_state, available
            )
            SELECT 'asset-legacy-' || id, course_id, 'LEGACY_G2_MATERIAL', id, title, 'text/plain', title,
                   'blob-' || lower(content_hash), imported_at, expires_at, 'LEGACY_PENDING_ENCRYPTION', available
            FROM material
            """, """
            INSERT OR IGNORE INTO content_part(
                id, asset_id, ordinal, kind, language, extracted_text, locator_kind, locator_value, confidence
            )
            SELECT 'part-legacy-' || id, 'asset-legacy-' || material_id, ordinal, 'TEXT', 'und', body,
                   'LEGACY', locator, 1
            FROM material_chunk
            """, "INSERT INTO content_part_fts(content_part_fts) VALUES ('rebuild')"));

    /**
     * Adds connector profiles, sync cursors, per-item sync state, the review inbox, a notification
     * outbox with unique idempotency keys, calendar bindings, recording authorization, staged
     * inputs and course summaries. The recording CHECK lets authorized be 1 only when a basis and
     * attestation time are present. The last statement gives every course that already exists a
     * processing-policy row with the LOCAL_ONLY default, since that table starts empty.
     */
    private static final Migration CONNECTOR_SCHEMA = new Migration(6, List.of("""
            CREATE TABLE IF NOT EXISTS connector_profile (
                id TEXT PRIMARY KEY,
                kind TEXT NOT NULL CHECK(kind IN ('LOCAL_MAIL', 'GRAPH', 'GMAIL', 'IMAP', 'BLACKBOARD', 'GOOGLE_CALENDAR')),
                display_name TEXT NOT NULL,
                enabled INTEGER NOT NULL DEFAULT 0 CHECK(enabled IN (0, 1)),
                permission_state TEXT NOT NULL DEFAULT 'NOT_CONFIGURED',
                credential_target TEXT,
                non_secret_config_json TEXT NOT NULL DEFAULT '{}',
                last_success_at TEXT,
                safe_error_code TEXT,
                updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS connector_cursor (
                connector_id TEXT PRIMARY KEY REFERENCES connector_profile(id) ON DELETE CASCADE,
                opaque_cursor TEXT,
                source_hash TEXT,
                updated_at TEXT NOT NULL
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS source_sync_item (
                connector_id TEXT NOT NULL REFERENCES connector_profile(id) ON DELETE CASCADE,
                stable_source_id TEXT NOT NULL,
                source_hash TEXT NOT NULL,
                asset_id TEXT REFERENCES learning_asset(id),
                state TEXT NOT NULL,
                last_seen_at TEXT NOT NULL,
                PRIMARY KEY(connector_id, stable_source_id)
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS review_inbox (
                id TEXT PRIMARY KEY,
                connector_id TEXT REFERENCES connector_profile(id) ON DELETE SET NULL,
                candidate_kind TEXT NOT NULL,
                stable_source_id TEXT NOT NULL,
                title TEXT NOT NULL,
                details_json TEXT NOT NULL DEFAULT '{}',
                state TEXT NOT NULL DEFAULT 'PENDING' CHECK(state IN ('PENDING', 'ACCEPTED', 'DISMISSED')),
                created_at TEXT NOT NULL,
                reviewed_at TEXT,
                UNIQUE(candidate_kind, stable_source_id)
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS notification_outbox (
                id TEXT PRIMARY KEY,
                assignment_id TEXT REFERENCES assignment(id) ON DELETE CASCADE,
                channel TEXT NOT NULL CHECK(channel IN ('IN_APP', 'WINDOWS', 'GOOGLE_CALENDAR')),
                idempotency_key TEXT NOT NULL UNIQUE,
                scheduled_at TEXT NOT NULL,
                state TEXT NOT NULL DEFAULT 'PENDING' CHECK(state IN ('PENDING', 'DELIVERED', 'FAILED', 'CANCELLED')),
                attempts INTEGER NOT NULL DEFAULT 0,
                safe_error_code TEXT
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS calendar_binding (
                connector_id TEXT PRIMARY KEY REFERENCES connector_profile(id) ON DELETE CASCADE,
                remote_calendar_id TEXT NOT NULL,
                calendar_name TEXT NOT NULL DEFAULT 'NorlaTor',
                scope TEXT NOT NULL CHECK(scope = 'calendar.app.created')
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS recording_authorization (
                course_id TEXT PRIMARY KEY REFERENCES course(id) ON DELETE CASCADE,
                authorized INTEGER NOT NULL DEFAULT 0 CHECK(authorized IN (0, 1)),
                basis TEXT,
                attested_at TEXT,
                revoked_at TEXT,
                CHECK(authorized = 0 OR (basis IS NOT NULL AND attested_at IS NOT NULL))
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS staged_input (
                id TEXT PRIMARY KEY,
                asset_id TEXT NOT NULL REFERENCES learning_asset(id) ON DELETE CASCADE,
                state TEXT NOT NULL CHECK(state IN ('CREATED', 'LEASED', 'CONSUMED', 'EXPIRED')),
                created_at TEXT NOT NULL,
                expires_at TEXT NOT NULL
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS structured_course_summary (
                id TEXT PRIMARY KEY,
                course_id TEXT NOT NULL REFERENCES course(id) ON DELETE CASCADE,
                academic_period TEXT NOT NULL,
                summary_json TEXT NOT NULL,
                source_asset_count INTEGER NOT NULL CHECK(source_asset_count >= 0),
                state TEXT NOT NULL CHECK(state IN ('READY', 'FAILED')),
                safe_error_code TEXT,
                created_at TEXT NOT NULL,
                UNIQUE(course_id, academic_period)
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS asset_retention_review (
                asset_id TEXT PRIMARY KEY REFERENCES learning_asset(id) ON DELETE CASCADE,
                summary_id TEXT NOT NULL REFERENCES structured_course_summary(id),
                review_until TEXT NOT NULL,
                pinned INTEGER NOT NULL DEFAULT 0 CHECK(pinned IN (0, 1)),
                deleted_at TEXT
            ) STRICT
            """, "INSERT OR IGNORE INTO course_processing_policy(course_id) SELECT id FROM course"));

    /**
     * Keeps its own profile and cursor tables with kind fixed by CHECK to a single value, so these
     * rows never share the profile table whose kinds migration 6 constrains.
     */
    private static final Migration SLACK_CONNECTOR_SCHEMA = new Migration(7, List.of("""
            CREATE TABLE IF NOT EXISTS slack_connector_profile (
                id TEXT PRIMARY KEY,
                kind TEXT NOT NULL CHECK(kind = 'SLACK'),
                display_name TEXT NOT NULL,
                enabled INTEGER NOT NULL DEFAULT 0 CHECK(enabled IN (0, 1)),
                permission_state TEXT NOT NULL DEFAULT 'NOT_CONFIGURED',
                non_secret_config_json TEXT NOT NULL DEFAULT '{}',
                last_success_at TEXT,
                safe_error_code TEXT,
                updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP
            ) STRICT
            """, """
            CREATE TABLE IF NOT EXISTS slack_connector_cursor (
                connector_id TEXT PRIMARY KEY REFERENCES slack_connector_profile(id) ON DELETE CASCADE,
                opaque_cursor TEXT,
                updated_at TEXT NOT NULL
            ) STRICT
            """));

    /**
     * Links a grade observation to the asset it was read from; RESTRICT makes deleting a
     * learning_asset that is still cited as grade evidence fail, while deleting the grade
     * observation removes its evidence row through the cascade.
     */
    private static final Migration GRADE_EVIDENCE_SCHEMA = new Migration(8, List.of("""
            CREATE TABLE IF NOT EXISTS grade_observation_evidence (
                grade_observation_id TEXT PRIMARY KEY REFERENCES grade_observation(id) ON DELETE CASCADE,
                source_asset_id TEXT NOT NULL REFERENCES learning_asset(id) ON DELETE RESTRICT,
                source_hash TEXT NOT NULL CHECK(length(source_hash) = 64),
                source_locator TEXT NOT NULL,
                captured_at TEXT NOT NULL
            ) STRICT
            """, "CREATE INDEX IF NOT EXISTS grade_evidence_asset_idx ON grade_observation_evidence(source_asset_id)"));

    /**
     * Attaches assets to classroom sessions; the two BEFORE triggers abort any insert, or any
     * update of course_id or asset_id, where the asset does not belong to the row's course, so a
     * mismatched pair never reaches the table.
     */
    private static final Migration CLASSROOM_MATERIAL_SCHEMA = new Migration(9, List.of("""
            CREATE TABLE IF NOT EXISTS classroom_session_material (
                session_id TEXT NOT NULL,
                course_id TEXT NOT NULL REFERENCES course(id) ON DELETE CASCADE,
                asset_id TEXT NOT NULL REFERENCES learning_asset(id) ON DELETE CASCADE,
                attached_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
                PRIMARY KEY(session_id, asset_id)
            ) STRICT
            """, "CREATE INDEX IF NOT EXISTS classroom_material_course_idx ON classroom_session_material(course_id, session_id)", """
            CREATE TRIGGER IF NOT EXISTS classroom_material_course_guard_insert
            BEFORE INSERT ON classroom_session_material
            WHEN NOT EXISTS (
                SELECT 1 FROM learning_asset a
                WHERE a.id = NEW.asset_id AND a.course_id = NEW.course_id
            )
            BEGIN
                SELECT RAISE(ABORT, 'classroom material course mismatch');
            END
            """, """
            CREATE TRIGGER IF NOT EXISTS classroom_material_course_guard_update
            BEFORE UPDATE OF course_id, asset_id ON classroom_session_material
            WHEN NOT EXISTS (
                SELECT 1 FROM learning_asset a
                WHERE a.id = NEW.asset_id AND a.course_id = NEW.course_id
            )
            BEGIN
                SELECT RAISE(ABORT, 'classroom material course mismatch');
            END
            """));

    /**
     * Records task completions with their evidence. The CHECK ties the evidence columns to
     * evidence_kind, for example FILE needs an asset id and no note. The partial unique index
     * allows only one row per task with undone_at NULL, so an undone completion stays as history
     * while a new active one can be added.
     */
    private static final Migration TASK_COMPLETION_SCHEMA = new Migration(10, List.of("""
            CREATE TABLE IF NOT EXISTS task_completion_event (
                id TEXT PRIMARY KEY,
                task_id TEXT NOT NULL REFERENCES task(id) ON DELETE CASCADE,
                previous_state TEXT NOT NULL CHECK(previous_state IN ('PENDING', 'CONFIRMED', 'POSTPONED')),
                evidence_kind TEXT NOT NULL CHECK(evidence_kind IN ('NONE', 'FILE', 'RECEIPT')),
                evidence_asset_id TEXT REFERENCES learning_asset(id) ON DELETE SET NULL,
                receipt_note TEXT,
                completed_at TEXT NOT NULL,
                undone_at TEXT,
                CHECK((evidence_kind='FILE' AND evidence_asset_id IS NOT NULL AND receipt_note IS NULL)
                   OR (evidence_kind='RECEIPT' AND receipt_note IS NOT NULL AND evidence_asset_id IS NULL)
                   OR (evidence_kind='NONE' AND evidence_asset_id IS NULL AND receipt_note IS NULL))
            ) STRICT
            """, "CREATE INDEX IF NOT EXISTS task_completion_recent_idx ON task_completion_event(completed_at DESC, task_id)",
            "CREATE UNIQUE INDEX IF NOT EXISTS task_completion_active_idx ON task_completion_event(task_id) WHERE undone_at IS NULL"));

    /**
     * Because source_term is declared COLLATE NOCASE, the UNIQUE(source_term, domain) constraint
     * treats terms that differ only in letter case as the same entry within a domain.
     */
    private static final Migration TERMINOLOGY_LIBRARY_SCHEMA = new Migration(11, List.of("""
            CREATE TABLE IF NOT EXISTS terminology_entry (
                id TEXT PRIMARY KEY,
                source_term TEXT NOT NULL COLLATE NOCASE,
                target_term TEXT NOT NULL,
                domain TEXT NOT NULL CHECK(domain IN ('FINANCE', 'ACADEMIC_ADMIN')),
                source_label TEXT NOT NULL,
                source_url TEXT NOT NULL,
                enabled INTEGER NOT NULL DEFAULT 1 CHECK(enabled IN (0, 1)),
                user_modified INTEGER NOT NULL DEFAULT 0 CHECK(user_modified IN (0, 1)),
                updated_at TEXT NOT NULL,
                UNIQUE(source_term, domain)
            ) STRICT
            """, "CREATE INDEX IF NOT EXISTS terminology_enabled_idx ON terminology_entry(enabled, domain, source_term)"));

    /**
     * Adds one committed task per calendar date, a mail review workflow whose CHECK ties snooze
     * and processed timestamps to state, task attachments and retention holds. The terminology
     * table is rebuilt through a copy, drop and rename because SQLite ALTER TABLE cannot change
     * CHECK constraints; status is derived in CASE order, so enabled=0 gives DISABLED even when
     * user_modified=1, user_modified=1 alone gives CONFIRMED, otherwise SUGGESTED. Dropping the
     * old table drops its index, so it is recreated with the new status column. File-backed
     * completion events then seed attachment and retention-hold rows.
     */
    private static final Migration EXPERIENCE_WORKFLOW_SCHEMA = new Migration(12,
            List.of("""
                    CREATE TABLE IF NOT EXISTS daily_task_commitment (
                        commitment_date TEXT PRIMARY KEY,
                        task_id TEXT NOT NULL REFERENCES task(id) ON DELETE CASCADE,
                        estimated_minutes INTEGER NOT NULL CHECK(estimated_minutes BETWEEN 1 AND 1440),
                        committed_at TEXT NOT NULL,
                        updated_at TEXT NOT NULL
                    ) STRICT
                    """, "CREATE INDEX IF NOT EXISTS daily_task_commitment_task_idx ON daily_task_commitment(task_id)",
                    """
                            CREATE TABLE IF NOT EXISTS mail_review_workflow (
                                review_id TEXT PRIMARY KEY REFERENCES review_inbox(id) ON DELETE CASCADE,
                                state TEXT NOT NULL CHECK(state IN ('ACTIVE', 'SNOOZED', 'PROCESSED')),
                                snoozed_until TEXT,
                                processed_at TEXT,
                                undo_until TEXT,
                                previous_state TEXT,
                                updated_at TEXT NOT NULL,
                                CHECK((state='SNOOZED' AND snoozed_until IS NOT NULL AND processed_at IS NULL)
                                   OR (state='PROCESSED' AND processed_at IS NOT NULL AND undo_until IS NOT NULL)
                                   OR (state='ACTIVE' AND snoozed_until IS NULL AND processed_at IS NULL))
                            ) STRICT
                            """,
                    "CREATE INDEX IF NOT EXISTS mail_review_workflow_due_idx ON mail_review_workflow(state, snoozed_until)",
                    """
                            CREATE TABLE terminology_entry_v12 (
                                id TEXT PRIMARY KEY,
                                source_term TEXT NOT NULL COLLATE NOCASE,
                                target_term TEXT NOT NULL,
                                domain TEXT NOT NULL CHECK(domain IN ('FINANCE', 'ACADEMIC_ADMIN', 'VISA_IMMIGRATION', 'COURSE_ACADEMIC', 'CUSTOM')),
                                status TEXT NOT NULL DEFAULT 'SUGGESTED' CHECK(status IN ('SUGGESTED', 'CONFIRMED', 'DISABLED', 'DO_NOT_TRANSLATE')),
                                source_label TEXT NOT NULL,
                                source_url TEXT NOT NULL,
                                note TEXT NOT NULL DEFAULT '',
                                hit_count INTEGER NOT NULL DEFAULT 0 CHECK(hit_count >= 0),
                                last_hit_at TEXT,
                                enabled INTEGER NOT NULL DEFAULT 1 CHECK(enabled IN (0, 1)),
                                user_modified INTEGER NOT NULL DEFAULT 0 CHECK(user_modified IN (0, 1)),
                                updated_at TEXT NOT NULL,
                                UNIQUE(source_term, domain)
                            ) STRICT
                            """,
                    "INSERT INTO terminology_entry_v12(id, source_term, target_term, domain, status, source_label,\n                                   source_url, enabled, user_modified, updated_at)\nSELECT id, source_term, target_term, domain,\n       CASE WHEN enabled=0 THEN 'DISABLED' WHEN user_modified=1 THEN 'CONFIRMED' ELSE 'SUGGESTED' END,\n       source_label, source_url, enabled, user_modified, updated_at\nFROM terminology_entry\n",
                    "DROP TABLE terminology_entry", "ALTER TABLE terminology_entry_v12 RENAME TO terminology_entry",
                    "CREATE INDEX IF NOT EXISTS terminology_enabled_idx ON terminology_entry(enabled, status, domain, source_term)",
                    """
                            CREATE TABLE IF NOT EXISTS task_attachment (
                                id TEXT PRIMARY KEY,
                                task_id TEXT NOT NULL REFERENCES task(id) ON DELETE CASCADE,
                                asset_id TEXT NOT NULL REFERENCES learning_asset(id),
                                purpose TEXT NOT NULL CHECK(purpose IN ('SOURCE', 'WORKING_FILE', 'SUBMISSION', 'COMPLETION_EVIDENCE', 'REFERENCE')),
                                attached_at TEXT NOT NULL,
                                UNIQUE(task_id, asset_id, purpose)
                            ) STRICT
                            """,
                    """
                            INSERT OR IGNORE INTO task_attachment(id, task_id, asset_id, purpose, attached_at)
                            SELECT 'completion-attachment-' || id, task_id, evidence_asset_id, 'COMPLETION_EVIDENCE', completed_at
                            FROM task_completion_event WHERE evidence_kind='FILE' AND evidence_asset_id IS NOT NULL
                            """,
                    "CREATE INDEX IF NOT EXISTS task_attachment_task_idx ON task_attachment(task_id, purpose, attached_at)",
                    """
                            CREATE TABLE IF NOT EXISTS asset_retention_hold (
                                asset_id TEXT PRIMARY KEY REFERENCES learning_asset(id) ON DELETE CASCADE,
                                purpose TEXT NOT NULL,
                                pinned_at TEXT NOT NULL
                            ) STRICT
                            """,
                    """
                            INSERT OR IGNORE INTO asset_retention_hold(asset_id, purpose, pinned_at)
                            SELECT evidence_asset_id, 'TASK_COMPLETION_EVIDENCE', completed_at
                            FROM task_completion_event WHERE evidence_kind='FILE' AND evidence_asset_id IS NOT NULL
                            """));

    /**
     * Rebuilds tutor_session to widen page_context and add mode, phase, title, task link and
     * status, then rebuilds tutor_turn so its foreign key targets the new session table. Rows are
     * copied across before the old tables are dropped, turns first since they reference sessions;
     * the turn copy uses SELECT *, which works only because both turn tables declare the same
     * columns in the same order. The expiry index is dropped with the old table and recreated.
     * notification_preference is a single-row table, held to id 1 by CHECK and seeded here so its
     * defaults exist from the start.
     */
    private static final Migration TUTOR_AND_BACKGROUND_SCHEMA = new Migration(13, List.of("""
            CREATE TABLE tutor_session_v13 (
                id TEXT PRIMARY KEY,
                course_id TEXT NOT NULL REFERENCES course(id) ON DELETE CASCADE,
                page_context TEXT NOT NULL CHECK(page_context IN ('today', 'homework', 'classroom', 'gpa-risk', 'course-materials')),
                mode TEXT NOT NULL DEFAULT 'LEARN' CHECK(mode IN ('LEARN', 'VERIFY', 'PROJECT')),
                phase TEXT NOT NULL DEFAULT 'UNDERSTAND' CHECK(phase IN ('UNDERSTAND', 'PREREQUISITE', 'EXPLAIN', 'EXAMPLE', 'ATTEMPT', 'FEEDBACK', 'SOLUTION')),
                title TEXT NOT NULL DEFAULT '作业辅导',
                task_id TEXT REFERENCES task(id) ON DELETE SET NULL,
                solution_unlocked INTEGER NOT NULL DEFAULT 0 CHECK(solution_unlocked IN (0, 1)),
                status TEXT NOT NULL DEFAULT 'ACTIVE' CHECK(status IN ('ACTIVE', 'COMPLETED', 'CANCELLED')),
                created_at TEXT NOT NULL,
                updated_at TEXT NOT NULL
            ) STRICT
            """, """
            INSERT INTO tutor_session_v13(id, course_id, page_context, created_at, updated_at)
            SELECT id, course_id, page_context, created_at, updated_at FROM tutor_session
            """, """
            CREATE TABLE tutor_turn_v13 (
                id TEXT PRIMARY KEY,
                session_id TEXT NOT NULL REFERENCES tutor_session_v13(id) ON DELETE CASCADE,
                role TEXT NOT NULL CHECK(role IN ('USER', 'TUTOR')),
                integrity_classification TEXT NOT NULL,
                raw_content TEXT NOT NULL,
                created_at TEXT NOT NULL,
                expires_at TEXT NOT NULL,
                output_replaced INTEGER NOT NULL DEFAULT 0 CHECK(output_replaced IN (0, 1))
            ) STRICT
            """, "INSERT INTO tutor_turn_v13 SELECT * FROM tutor_turn", "DROP TABLE tutor_turn",
                    "DROP TABLE tutor_session", "ALTER TABLE tutor_session_v13 RENAME TO tutor_session",
                    "ALTER TABLE tutor_turn_v13 RENAME TO tutor_turn",
                    "CREATE INDEX tutor_turn_expiry_idx ON tutor_turn(expires_at)", """
                    CREATE TABLE tutor_attachment (
                        session_id TEXT NOT NULL REFERENCES tutor_session(id) ON DELETE CASCADE,
                        asset_id TEXT NOT NULL REFERENCES learning_asset(id),
                        selected_for_ai INTEGER NOT NULL DEFAULT 1 CHECK(selected_for_ai IN (0, 1)),
                        attached_at TEXT NOT NULL,
                        PRIMARY KEY(session_id, asset_id)
                    ) STRICT
                    """, """
                    CREATE TABLE background_job_state (
                        job_id TEXT PRIMARY KEY,
                        state TEXT NOT NULL CHECK(state IN ('IDLE', 'RUNNING', 'BACKING_OFF', 'PAUSED', 'FAILED')),
                        last_started_at TEXT,
                        last_succeeded_at TEXT,
                        next_run_at TEXT,
                        failure_code TEXT NOT NULL DEFAULT '',
                        failure_count INTEGER NOT NULL DEFAULT 0 CHECK(failure_count >= 0),
                        notified_failure INTEGER NOT NULL DEFAULT 0 CHECK(notified_failure IN (0, 1)),
                        updated_at TEXT NOT NULL
                    ) STRICT
                    """, """
                    CREATE TABLE notification_preference (
                        id INTEGER PRIMARY KEY CHECK(id=1),
                        mail_sentinel_enabled INTEGER NOT NULL DEFAULT 1 CHECK(mail_sentinel_enabled IN (0, 1)),
                        sync_paused INTEGER NOT NULL DEFAULT 0 CHECK(sync_paused IN (0, 1)),
                        interval_minutes INTEGER NOT NULL DEFAULT 15 CHECK(interval_minutes BETWEEN 5 AND 1440),
                        quiet_start TEXT NOT NULL DEFAULT '23:00',
                        quiet_end TEXT NOT NULL DEFAULT '08:00',
                        startup_prompted INTEGER NOT NULL DEFAULT 0 CHECK(startup_prompted IN (0, 1)),
                        updated_at TEXT NOT NULL
                    ) STRICT
                    """, "INSERT INTO notification_preference(id, updated_at) VALUES (1, CURRENT_TIMESTAMP)"));

    /**
     * Adds learning artifacts, review cards with spaced-review attempts, concept relations, sprint
     * plans, study reports, agent proposals and onboarding items. These CREATE statements omit IF
     * NOT EXISTS, so the migration fails and rolls back if any of these tables already exists.
     */
    private static final Migration LEARNING_LOOP_SCHEMA = new Migration(14, List.of("""
            CREATE TABLE learning_artifact (id TEXT PRIMARY KEY, course_id TEXT NOT NULL REFERENCES course(id) ON DELETE CASCADE,
                 type TEXT NOT NULL, title TEXT NOT NULL, content TEXT NOT NULL, status TEXT NOT NULL CHECK(status IN ('DRAFT','CONFIRMED','ARCHIVED')),
                 created_at TEXT NOT NULL, updated_at TEXT NOT NULL) STRICT""",
            """
            CREATE TABLE learning_artifact_source (artifact_id TEXT NOT NULL REFERENCES learning_artifact(id) ON DELETE CASCADE,
                 asset_id TEXT NOT NULL REFERENCES learning_asset(id), source_locator TEXT NOT NULL DEFAULT '', PRIMARY KEY(artifact_id,asset_id)) STRICT""",
            """
            CREATE TABLE review_card (id TEXT PRIMARY KEY, course_id TEXT NOT NULL REFERENCES course(id) ON DELETE CASCADE,
                 tutor_session_id TEXT REFERENCES tutor_session(id) ON DELETE SET NULL, question TEXT NOT NULL, wrong_step TEXT NOT NULL DEFAULT '',
                 misconception_text TEXT NOT NULL, correct_method TEXT NOT NULL DEFAULT '', concept_id TEXT NOT NULL DEFAULT 'homework',
                 solution_unlocked INTEGER NOT NULL DEFAULT 0 CHECK(solution_unlocked IN (0,1)), streak INTEGER NOT NULL DEFAULT 0,
                 next_review_at TEXT NOT NULL, created_at TEXT NOT NULL, updated_at TEXT NOT NULL) STRICT""",
            """
            CREATE TABLE review_attempt (id TEXT PRIMARY KEY, card_id TEXT NOT NULL REFERENCES review_card(id) ON DELETE CASCADE,
                 rating TEXT NOT NULL CHECK(rating IN ('AGAIN','UNCERTAIN','MASTERED')), previous_streak INTEGER NOT NULL,
                 next_streak INTEGER NOT NULL, reviewed_at TEXT NOT NULL, next_review_at TEXT NOT NULL) STRICT""",
            """
            CREATE TABLE concept_relation (id TEXT PRIMARY KEY, course_id TEXT NOT NULL REFERENCES course(id) ON DELETE CASCADE,
                 from_concept TEXT NOT NULL, to_concept TEXT NOT NULL, relation TEXT NOT NULL, source_kind TEXT NOT NULL,
                 source_id TEXT NOT NULL DEFAULT '', confirmed INTEGER NOT NULL DEFAULT 0 CHECK(confirmed IN (0,1)), created_at TEXT NOT NULL) STRICT""",
            """
            CREATE TABLE sprint_plan (id TEXT PRIMARY KEY, course_id TEXT NOT NULL REFERENCES course(id) ON DELETE CASCADE,
                 title TEXT NOT NULL, exam_date TEXT NOT NULL, status TEXT NOT NULL CHECK(status IN ('ACTIVE','COMPLETED','ARCHIVED')),
                 focus_summary TEXT NOT NULL, created_at TEXT NOT NULL, updated_at TEXT NOT NULL) STRICT""",
            """
            CREATE TABLE study_report (id TEXT PRIMARY KEY, period TEXT NOT NULL CHECK(period IN ('DAILY','WEEKLY')),
                 period_start TEXT NOT NULL, period_end TEXT NOT NULL, metrics_json TEXT NOT NULL, narrative TEXT NOT NULL DEFAULT '',
                 ai_generated INTEGER NOT NULL DEFAULT 0 CHECK(ai_generated IN (0,1)), created_at TEXT NOT NULL) STRICT""",
            """
            CREATE TABLE agent_proposal (id TEXT PRIMARY KEY, action TEXT NOT NULL, title TEXT NOT NULL, payload_json TEXT NOT NULL,
                 status TEXT NOT NULL CHECK(status IN ('PENDING','CONFIRMED','REJECTED','FAILED')), created_at TEXT NOT NULL, decided_at TEXT) STRICT""",
            """
            CREATE TABLE onboarding_plan (id TEXT PRIMARY KEY, category TEXT NOT NULL, title TEXT NOT NULL, status TEXT NOT NULL,
                 due_at TEXT, archived_at TEXT, created_at TEXT NOT NULL) STRICT""",
            "CREATE INDEX learning_artifact_course_idx ON learning_artifact(course_id,type,updated_at)",
            "CREATE INDEX review_card_due_idx ON review_card(next_review_at,course_id)",
            "CREATE INDEX sprint_plan_exam_idx ON sprint_plan(status,exam_date)"));
    /**
     * Adds long-running health tracking: runs with daily checkpoints unique per run and date,
     * service leases, per-connector catch-up checkpoints, idempotent events keyed by their
     * idempotency key, escalating alerts and recovery events, plus indexes for checkpoint dates
     * and alerts that are due.
     */
    private static final Migration AUTONOMY_SCHEMA = new Migration(15, List.of("""
            CREATE TABLE autonomy_run (
                id TEXT PRIMARY KEY, started_at TEXT NOT NULL, target_days INTEGER NOT NULL DEFAULT 90,
                status TEXT NOT NULL CHECK(status IN ('ACTIVE','PASSED','FAILED')),
                last_checkpoint_at TEXT, completed_at TEXT, unexplained_gap_count INTEGER NOT NULL DEFAULT 0
            ) STRICT
            """, """
            CREATE TABLE service_lease (
                service_id TEXT PRIMARY KEY, owner_id TEXT NOT NULL, acquired_at TEXT NOT NULL,
                heartbeat_at TEXT NOT NULL, expires_at TEXT NOT NULL
            ) STRICT
            """, """
            CREATE TABLE daily_health_checkpoint (
                id TEXT PRIMARY KEY, run_id TEXT NOT NULL REFERENCES autonomy_run(id) ON DELETE CASCADE,
                checkpoint_date TEXT NOT NULL, recorded_at TEXT NOT NULL, database_state TEXT NOT NULL,
                blackboard_state TEXT NOT NULL, queue_depth INTEGER NOT NULL, failure_count INTEGER NOT NULL,
                recovery_count INTEGER NOT NULL, details_json TEXT NOT NULL DEFAULT '{}',
                UNIQUE(run_id, checkpoint_date)
            ) STRICT
            """, """
            CREATE TABLE catch_up_checkpoint (
                connector_id TEXT PRIMARY KEY REFERENCES connector_profile(id) ON DELETE CASCADE,
                cursor_before TEXT, cursor_after TEXT, state TEXT NOT NULL, started_at TEXT,
                completed_at TEXT, pages_processed INTEGER NOT NULL DEFAULT 0, updated_at TEXT NOT NULL
            ) STRICT
            """, """
            CREATE TABLE idempotent_event (
                idempotency_key TEXT PRIMARY KEY, event_kind TEXT NOT NULL, source_id TEXT NOT NULL,
                committed_at TEXT NOT NULL, payload_hash TEXT NOT NULL DEFAULT ''
            ) STRICT
            """, """
            CREATE TABLE alert_escalation (
                id TEXT PRIMARY KEY, idempotency_key TEXT NOT NULL UNIQUE, category TEXT NOT NULL,
                state TEXT NOT NULL CHECK(state IN ('PENDING','DELIVERED','ACKNOWLEDGED','EXPIRED')),
                first_due_at TEXT NOT NULL, next_due_at TEXT NOT NULL, attempts INTEGER NOT NULL DEFAULT 0,
                acknowledged_at TEXT, updated_at TEXT NOT NULL
            ) STRICT
            """, """
            CREATE TABLE recovery_event (
                id TEXT PRIMARY KEY, component TEXT NOT NULL, action TEXT NOT NULL, result TEXT NOT NULL,
                safe_error_code TEXT NOT NULL DEFAULT '', occurred_at TEXT NOT NULL
            ) STRICT
            """, "CREATE INDEX health_checkpoint_date_idx ON daily_health_checkpoint(checkpoint_date)",
            "CREATE INDEX alert_escalation_due_idx ON alert_escalation(state,next_due_at)"));
    /**
     * Stores agent conversation threads, their messages and remembered items; messages cascade
     * with their thread, and the indexes serve per-thread time order and the active-memory
     * listing.
     */
    private static final Migration AGENT_MEMORY_SCHEMA = new Migration(16, List.of("""
            CREATE TABLE agent_thread (
                id TEXT PRIMARY KEY, title TEXT NOT NULL, created_at TEXT NOT NULL, updated_at TEXT NOT NULL
            ) STRICT
            """, """
            CREATE TABLE agent_message (
                id TEXT PRIMARY KEY, thread_id TEXT NOT NULL REFERENCES agent_thread(id) ON DELETE CASCADE,
                role TEXT NOT NULL CHECK(role IN ('USER','ASSISTANT','SYSTEM')), content TEXT NOT NULL,
                created_at TEXT NOT NULL
            ) STRICT
            """, """
            CREATE TABLE agent_memory (
                id TEXT PRIMARY KEY, kind TEXT NOT NULL CHECK(kind IN ('EXPLICIT','PREFERENCE','CONTEXT')),
                content TEXT NOT NULL, source_message_id TEXT, active INTEGER NOT NULL DEFAULT 1 CHECK(active IN (0,1)),
                created_at TEXT NOT NULL, updated_at TEXT NOT NULL
            ) STRICT
            """, "CREATE INDEX agent_message_thread_idx ON agent_message(thread_id,created_at)",
            "CREATE INDEX agent_memory_active_idx ON agent_memory(active,updated_at)"));

    /**
     * Keeps one row per 64-character correlation key; SET NULL keeps the thread row when the
     * review or assignment it points at is deleted.
     */
    private static final Migration ACADEMIC_MESSAGE_THREAD_SCHEMA = new Migration(17, List.of("""
            CREATE TABLE academic_message_thread (
                correlation_key TEXT PRIMARY KEY CHECK(length(correlation_key)=64),
                latest_review_id TEXT REFERENCES review_inbox(id) ON DELETE SET NULL,
                linked_assignment_id TEXT REFERENCES assignment(id) ON DELETE SET NULL,
                last_title TEXT NOT NULL,
                last_due_at TEXT,
                updated_at TEXT NOT NULL
            ) STRICT
            """,
            "CREATE INDEX academic_message_assignment_idx ON academic_message_thread(linked_assignment_id)",
            "CREATE INDEX academic_message_review_idx ON academic_message_thread(latest_review_id)"));

    /**
     * Adds normalized mail identity per review item, each pointing at a canonical review, with
     * lookup indexes by provider id, RFC message id, content hash and thread within an account.
     * mail_message_reference stores reply and reference links. The backfill state is a single row
     * fixed to id 1 and seeded PENDING at target version 1, so a later step has a cursor to resume
     * from.
     */
    private static final Migration MAIL_REVIEW_NORMALIZATION_SCHEMA = new Migration(18, List.of("""
            CREATE TABLE mail_review_normalization (
                review_id TEXT PRIMARY KEY REFERENCES review_inbox(id) ON DELETE CASCADE,
                account_key TEXT NOT NULL,
                provider_message_id TEXT,
                provider_thread_id TEXT,
                rfc_message_id TEXT,
                normalized_from_address TEXT,
                normalized_from_name TEXT,
                raw_content_sha256 TEXT CHECK(raw_content_sha256 IS NULL OR length(raw_content_sha256)=64),
                thread_key TEXT NOT NULL CHECK(length(thread_key)=64),
                canonical_review_id TEXT NOT NULL REFERENCES review_inbox(id) ON DELETE CASCADE,
                identity_version INTEGER NOT NULL CHECK(identity_version > 0),
                has_identity_conflict INTEGER NOT NULL DEFAULT 0 CHECK(has_identity_conflict IN (0,1)),
                normalized_at TEXT NOT NULL
            ) STRICT
            """,
            "CREATE INDEX mail_review_provider_id_idx ON mail_review_normalization(account_key, provider_message_id)",
            "CREATE INDEX mail_review_rfc_id_idx ON mail_review_normalization(account_key, rfc_message_id)",
            "CREATE INDEX mail_review_content_idx ON mail_review_normalization(account_key, raw_content_sha256)",
            "CREATE INDEX mail_review_canonical_idx ON mail_review_normalization(canonical_review_id)",
            "CREATE INDEX mail_review_thread_idx ON mail_review_normalization(account_key, thread_key)",
            """
            CREATE TABLE mail_message_reference (
                review_id TEXT NOT NULL REFERENCES review_inbox(id) ON DELETE CASCADE,
                referenced_message_id TEXT NOT NULL,
                relation TEXT NOT NULL CHECK(relation IN ('IN_REPLY_TO','REFERENCE')),
                PRIMARY KEY(review_id, referenced_message_id, relation)
            ) STRICT
            """,
            "CREATE INDEX mail_message_reference_lookup_idx ON mail_message_reference(referenced_message_id, review_id)",
            """
            CREATE TABLE mail_review_backfill_state (
                id INTEGER PRIMARY KEY CHECK(id=1),
                target_version INTEGER NOT NULL CHECK(target_version > 0),
                last_review_id TEXT,
                normalized_count INTEGER NOT NULL DEFAULT 0 CHECK(normalized_count >= 0),
                status TEXT NOT NULL CHECK(status IN ('PENDING','RUNNING','COMPLETE')),
                updated_at TEXT NOT NULL
            ) STRICT
            """,
            """
            INSERT INTO mail_review_backfill_state(id, target_version, last_review_id, normalized_count, status, updated_at)
            VALUES (1, 1, NULL, 0, 'PENDING', CURRENT_TIMESTAMP)
            """));

    /**
     * Records every observed revision of an academic source with the decision and kind of change
     * taken for it; previous_revision_id chains revisions, and the five-column UNIQUE lets the
     * same content hash be stored again only under a different collection status or stale flag.
     * academic_source_collection_state keeps the latest revision and status per connector and
     * logical key.
     */
    private static final Migration ACADEMIC_SOURCE_REVISION_SCHEMA = new Migration(19, List.of("""
            CREATE TABLE academic_source_revision (
                id TEXT PRIMARY KEY,
                connector_id TEXT NOT NULL REFERENCES connector_profile(id) ON DELETE CASCADE,
                logical_source_key TEXT NOT NULL,
                stable_source_id TEXT NOT NULL,
                source_hash TEXT NOT NULL CHECK(length(source_hash)=64),
                candidate_kind TEXT NOT NULL,
                title TEXT NOT NULL,
                safe_details_json TEXT NOT NULL DEFAULT '{}',
                due_at TEXT,
                previous_revision_id TEXT REFERENCES academic_source_revision(id),
                assignment_id TEXT REFERENCES assignment(id) ON DELETE SET NULL,
                decision TEXT NOT NULL CHECK(decision IN ('RECORDED','UNCHANGED','AUTO_APPLY','NEEDS_CONFIRMATION')),
                change_kind TEXT NOT NULL CHECK(change_kind IN ('NEW','DEADLINE_CHANGED','REQUIREMENT_CHANGED','CONFLICT')),
                conflict_code TEXT,
                old_due_at TEXT,
                new_due_at TEXT,
                collection_status TEXT NOT NULL CHECK(collection_status IN ('COMPLETE','PARTIAL','BLOCKED','EXPIRED')),
                stale INTEGER NOT NULL DEFAULT 0 CHECK(stale IN (0,1)),
                resolution TEXT CHECK(resolution IS NULL OR resolution IN ('ACCEPTED','DISMISSED')),
                resolved_at TEXT,
                observed_at TEXT NOT NULL,
                recorded_at TEXT NOT NULL,
                UNIQUE(connector_id, logical_source_key, source_hash, collection_status, stale)
            ) STRICT
            """,
            "CREATE INDEX academic_source_revision_latest_idx ON academic_source_revision(connector_id, logical_source_key, observed_at DESC, recorded_at DESC)",
            "CREATE INDEX academic_source_revision_assignment_idx ON academic_source_revision(assignment_id, recorded_at DESC)",
            """
            CREATE TABLE academic_source_collection_state (
                connector_id TEXT NOT NULL REFERENCES connector_profile(id) ON DELETE CASCADE,
                logical_source_key TEXT NOT NULL,
                last_revision_id TEXT REFERENCES academic_source_revision(id) ON DELETE SET NULL,
                collection_status TEXT NOT NULL CHECK(collection_status IN ('COMPLETE','PARTIAL','BLOCKED','EXPIRED')),
                stale INTEGER NOT NULL DEFAULT 0 CHECK(stale IN (0,1)),
                updated_at TEXT NOT NULL,
                PRIMARY KEY(connector_id, logical_source_key)
            ) STRICT
            """,
            "CREATE INDEX academic_source_collection_stale_idx ON academic_source_collection_state(connector_id, stale, updated_at)"));

    /**
     * Creates the calendar-subscription status table as a single row held to id 1 by CHECK, seeded
     * as NOT_CONFIGURED so readers always find one row to update.
     */
    private static final Migration BLACKBOARD_CALENDAR_SUBSCRIPTION_SCHEMA = new Migration(20, List.of("""
            CREATE TABLE blackboard_calendar_subscription_state (
                id INTEGER PRIMARY KEY CHECK(id=1),
                status TEXT NOT NULL CHECK(status IN ('NOT_CONFIGURED','CONFIGURED','ACTIVE','STALE','ACTION_REQUIRED')),
                stale INTEGER NOT NULL DEFAULT 0 CHECK(stale IN (0,1)),
                etag TEXT,
                last_modified TEXT,
                last_checked_at TEXT,
                last_verified_at TEXT,
                safe_error_code TEXT NOT NULL DEFAULT '',
                updated_at TEXT NOT NULL
            ) STRICT
            """, """
            INSERT INTO blackboard_calendar_subscription_state(
                id, status, stale, etag, last_modified, last_checked_at, last_verified_at, safe_error_code, updated_at
            ) VALUES (1, 'NOT_CONFIGURED', 0, NULL, NULL, NULL, NULL, '', CURRENT_TIMESTAMP)
            """));

    /**
     * initialize applies these in list order and sets the running version after each, so the list
     * must stay in ascending version order without gaps. Adding a migration takes three matching
     * edits: append it here, add it to the checksum map in validateAppliedChecksums, and raise
     * SCHEMA_VERSION; otherwise the next start-up finds a version it cannot validate or one newer
     * than SCHEMA_VERSION and opens read-only.
     */
    private static final List<Migration> MIGRATIONS = List.of(BASE_SCHEMA, FTS_SCHEMA, RETENTION_SCHEMA,
            STUDENT_BETA_SCHEMA, MULTIMODAL_SCHEMA, CONNECTOR_SCHEMA, SLACK_CONNECTOR_SCHEMA, GRADE_EVIDENCE_SCHEMA,
            CLASSROOM_MATERIAL_SCHEMA, TASK_COMPLETION_SCHEMA, TERMINOLOGY_LIBRARY_SCHEMA, EXPERIENCE_WORKFLOW_SCHEMA,
            TUTOR_AND_BACKGROUND_SCHEMA, LEARNING_LOOP_SCHEMA, AUTONOMY_SCHEMA, AGENT_MEMORY_SCHEMA,
            ACADEMIC_MESSAGE_THREAD_SCHEMA, MAIL_REVIEW_NORMALIZATION_SCHEMA, ACADEMIC_SOURCE_REVISION_SCHEMA,
            BLACKBOARD_CALENDAR_SUBSCRIPTION_SCHEMA);

    /**
     * Resolved under the product root at construction and never changed; backup, restore and both
     * JDBC URLs derive from it.
     */
    private final Path databasePath;
    /**
     * Lock file whose OS-level lock marks this instance as the single writer for the database
     * file.
     */
    private final Path lockPath;
    /**
     * Directory for pre-migration copies; restore refuses any path that does not normalize to a
     * location inside it.
     */
    private final Path backupStaging;
    /**
     * Plain-path URL used for read-write connections and, outside recovery, for reads.
     */
    private final String jdbcUrl;
    /**
     * URI-form URL carrying mode=ro, used for reads in recovery mode and by safeUserVersion so
     * neither path can change the file.
     */
    private final String readOnlyJdbcUrl;
    /**
     * Single-thread lane on which initialize and every write run; it owns the writer lock for its
     * lifetime and releases it when it terminates.
     */
    private final ThreadPoolExecutor writer;
    /**
     * Monitor shared by submitWriter and close so that checking the closing flag and handing a
     * task to the executor happen as one step against shutdown.
     */
    private final Object writerLifecycle = new Object();
    /**
     * Invoked inside each migration transaction just before the history row is written; a throw
     * there rolls that migration back.
     */
    private final MigrationFaultInjector faultInjector;
    /**
     * Source of backup-name and migration timestamps only; lock waiting measures elapsed time with
     * System.nanoTime.
     */
    private final Clock clock;
    /**
     * Volatile so reader threads see each replacement made by the writer thread, close or executor
     * termination; every change installs a whole new DatabaseState rather than mutating fields.
     */
    private volatile DatabaseState state = new DatabaseState(DatabaseMode.UNINITIALIZED, 0, false, "not initialized");
    /**
     * Set when initialize tries for the lock and cleared by releaseWriterOwnership; stays null if
     * acquisition was never attempted.
     */
    private FileChannel lockChannel;
    /**
     * Non-null only while the lock is held; initialize tests it right after acquisition to decide
     * between migrating and recovery.
     */
    private FileLock writerLock;
    /**
     * Total time acquireWriterOwnership may spend retrying; zero or negative allows a single
     * attempt.
     */
    private final Duration writerLockWait;
    /**
     * Set once under writerLifecycle and never cleared; read checks it without that lock, which
     * the volatile makes visible.
     */
    private volatile boolean closing;

    /**
     * Default lock wait; with the retry schedule it allows roughly five or six lock attempts.
     */
    static final Duration DEFAULT_WRITER_LOCK_WAIT = Duration.ofSeconds(3);
    /**
     * First sleep between lock attempts; acquireWriterOwnership doubles it up to one second.
     */
    private static final Duration WRITER_LOCK_FIRST_RETRY = Duration.ofMillis(200);

    /**
     * Uses no fault injection, the UTC system clock and the default lock wait.
     */
    public LocalDatabase(Path productDataDirectory, ProductDefinition product) throws IOException {
        this(productDataDirectory, product, MigrationFaultInjector.NONE, Clock.systemUTC());
    }

    public LocalDatabase(Path productDataDirectory, ProductDefinition product,
                         MigrationFaultInjector faultInjector, Clock clock) throws IOException {
        // Lets callers supply a fault injector and clock while keeping the default lock wait.
        this(productDataDirectory, product, faultInjector, clock, DEFAULT_WRITER_LOCK_WAIT);
    }

    /**
     * Package-private so callers in this package can set a shorter or longer lock wait. It only
     * fixes paths and builds the executor; the file is not opened and no lock is taken until
     * initialize runs.
     */
    LocalDatabase(Path productDataDirectory, ProductDefinition product,
                  MigrationFaultInjector faultInjector, Clock clock, Duration writerLockWait) throws IOException {
        // Both arguments are dereferenced while resolving paths, so null fails here with a named
        // message.
        Objects.requireNonNull(productDataDirectory, "productDataDirectory");
        Objects.requireNonNull(product, "product");
        // All three paths come from the resolver built on the product root, so database, lock file
        // and backup directory live under one directory.
        ProductPaths paths = ProductPaths.fromRoot(productDataDirectory, product);
        SecureProductPath resolver = new SecureProductPath(paths.root());
        this.databasePath = resolver.resolve(product.databaseFileName());
        this.lockPath = resolver.resolve("business-db.writer.lock");
        this.backupStaging = resolver.resolve("backup-staging");
        this.jdbcUrl = "jdbc:sqlite:" + databasePath;
        // toUri produces the file: form, which the driver needs in order to read the mode=ro query
        // parameter.
        this.readOnlyJdbcUrl = "jdbc:sqlite:" + databasePath.toUri() + "?mode=ro";
        this.faultInjector = Objects.requireNonNull(faultInjector, "faultInjector");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.writerLockWait = Objects.requireNonNull(writerLockWait, "writerLockWait");
        // One core and one maximum thread with an unbounded queue means tasks run strictly one
        // after another in submission order, and execute refuses work only after shutdown.
        this.writer = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                Thread.ofPlatform().name("business-db-writer-", 0).factory()) {
            @Override
            protected void terminated() {
                try {
                    // Releasing here rather than in close also covers executor termination that
                    // follows shutdownNow.
                    releaseWriterOwnership();
                } finally {
                    // In finally so the state becomes CLOSED even if releasing throws an unchecked
                    // exception; schema version and FTS flag are carried over for diagnostics.
                    state = new DatabaseState(DatabaseMode.CLOSED, state.schemaVersion(),
                            state.fts5Available(), "closed");
                    super.terminated();
                }
            }
        };
    }

    public Path databasePath() { return databasePath; }
    Path writerLockPath() { return lockPath; }
    /**
     * Returns the latest snapshot; since it is replaced as a whole, callers should read it once
     * and use that copy.
     */
    public DatabaseState state() { return state; }

    /**
     * Runs on the writer lane so migrations cannot interleave with queued writes. It never
     * completes exceptionally for start-up problems: every failure becomes a READ_ONLY_RECOVERY
     * state returned as the future's value, so callers must inspect the returned mode.
     */
    public CompletableFuture<DatabaseState> initialize() {
        return submitWriter(() -> {
            // A second call returns the existing state, including a recovery state, so failed
            // start-up is not retried on the same instance.
            if (state.mode() != DatabaseMode.UNINITIALIZED) return state;
            Path preMigrationBackup = null;
            try {
                // May block this lane for up to writerLockWait while another holder keeps the
                // lock.
                acquireWriterOwnership();
                if (writerLock == null) {
                    // Recovery with version 0 leaves the file untouched; reads still work through
                    // the read-only URL.
                    return recover(0, "another Java database writer owns this product database");
                }
                // Created before any backup is taken so the copy has a target directory.
                Files.createDirectories(backupStaging);
                // Checked before opening because opening creates the file; a missing or
                // zero-length file counts as new and gets no backup, since there is nothing to
                // restore.
                boolean hadDatabase = Files.exists(databasePath) && Files.size(databasePath) > 0;
                // The connection closes before the catch below runs, so a restore never copies
                // over a file this connection still holds open.
                try (Connection connection = openReadWriteConnection()) {
                    // Runs before any write, so a damaged file fails here with no backup taken and
                    // no restore attempted.
                    requireIntegrity(connection);
                    int version = userVersion(connection);
                    // A newer schema is left as it is and opened read-only rather than migrated
                    // downward or written by older code.
                    if (version > SCHEMA_VERSION) return recover(version, "database schema is newer than this application");
                    // Only an existing file below the current version is copied; from here on any
                    // failure, including a checksum mismatch, triggers a restore.
                    if (hadDatabase && version < SCHEMA_VERSION) preMigrationBackup = createPreMigrationBackup(connection, version);
                    // Validates history against the version stored before this run, so migrations
                    // applied below are not checked until the next start-up.
                    validateAppliedChecksums(connection, version);
                    for (Migration migration : MIGRATIONS) {
                        // Each migration commits on its own. E.g. stored version 17 applies 18, 19
                        // and 20 in turn; a failure in 19 rolls back 19 only, and the restore then
                        // returns the file to its version-17 copy.
                        if (migration.version() > version) { applyMigration(connection, migration); version = migration.version(); }
                    }
                    // Probed after migrating so the flag reflects the connection that just built
                    // the FTS tables.
                    boolean fts = probeFts5(connection);
                    state = new DatabaseState(DatabaseMode.READ_WRITE, version, fts, "ready");
                    return state;
                }
            } catch (Exception failure) {
                // A restore failure is attached to the original failure rather than replacing it,
                // and recovery still proceeds.
                if (preMigrationBackup != null) {
                    try { restorePreMigrationBackup(preMigrationBackup); }
                    catch (Exception restoreFailure) { failure.addSuppressed(restoreFailure); }
                }
                // Reopens the file read-only to report the version actually on disk, which after a
                // restore is the pre-migration version.
                return recover(safeUserVersion(), safeReason(failure));
            }
        });
    }

    /**
     * Runs the work in one transaction on the writer lane and completes with its result. The work
     * must not commit, roll back or switch auto-commit itself, since this method owns those steps.
     * Failures complete the future exceptionally; get reports them as an ExecutionException whose
     * cause is the original failure.
     */
    public <T> CompletableFuture<T> write(SqlWork<T> work) {
        Objects.requireNonNull(work, "work");
        return submitWriter(() -> {
            // Checked when the task runs rather than when it is submitted, so a write queued
            // before initialize finishes is judged by the state initialize left.
            if (!state.writable()) {
                throw new CompletionException(new IllegalStateException("database is not writable: " + state.safeReason()));
            }
            // A new connection per write, closed afterwards, so no connection is kept between
            // tasks.
            try (Connection connection = openReadWriteConnection()) {
                connection.setAutoCommit(false);
                try {
                    // Any exception from the work rolls back everything it did before it is
                    // rethrown.
                    T result = work.apply(connection);
                    connection.commit();
                    return result;
                } catch (Exception failure) {
                    connection.rollback(); throw failure;
                }
            } catch (Exception failure) {
                // Wrapping lets checked SQL failures leave the Supplier, whose get cannot throw
                // them.
                throw new CompletionException(failure);
            }
        });
    }

    /**
     * Pairs every task with its own future. Holding writerLifecycle keeps close from setting
     * closing and shutting down the executor between the check and the hand-off, so a task is
     * either queued before shutdown or refused with an already failed future.
     */
    private <T> CompletableFuture<T> submitWriter(Supplier<T> task) {
        synchronized (writerLifecycle) {
            if (closing) return CompletableFuture.failedFuture(new IllegalStateException("database is closed"));
            WriterTask<T> submitted = new WriterTask<>(task);
            try {
                // The WriterTask itself is queued without wrapping, which lets close recognise it
                // in the list shutdownNow returns.
                writer.execute(submitted);
            } catch (RejectedExecutionException rejected) {
                // Settle the already-created future if the executor refuses the task.
                submitted.reject();
            }
            return submitted.result;
        }
    }

    /**
     * Marks queued Runnables whose futures can be settled when close drops them before they start.
     */
    private interface RejectableWriterTask extends Runnable {
        void reject();
    }

    /**
     * Adapts a Supplier to Runnable and owns the future handed back to the submitter; each
     * instance's future is settled exactly once, by run, by reject, or not at all if it is never
     * executed or rejected.
     */
    private final class WriterTask<T> implements RejectableWriterTask {
        private final Supplier<T> task;
        private final CompletableFuture<T> result = new CompletableFuture<>();
        private WriterTask(Supplier<T> task) { this.task = task; }
        /**
         * Catches Throwable so even errors settle the future and do not escape into the worker
         * thread.
         */
        @Override public void run() {
            try { result.complete(task.get()); }
            catch (Throwable failure) { result.completeExceptionally(failure); }
        }
        /**
         * Called for tasks the executor refused or that shutdownNow removed from the queue, so
         * waiters get a failure instead of waiting forever.
         */
        @Override public void reject() {
            result.completeExceptionally(new IllegalStateException(
                    "database closed before queued write started"));
        }
    }

    /**
     * Runs on the caller's thread, not the writer lane, so reads can proceed in parallel with the
     * writer. Allowed in READ_WRITE and READ_ONLY_RECOVERY; the connection is closed when the work
     * returns, so the result must not hold open result sets or statements from it.
     */
    public <T> T read(SqlWork<T> work) throws Exception {
        Objects.requireNonNull(work, "work");
        // Checked first so reads stop as soon as close begins, before the state turns CLOSED.
        if (closing) throw new IllegalStateException("database is closed");
        if (state.mode() == DatabaseMode.UNINITIALIZED || state.mode() == DatabaseMode.CLOSED) {
            throw new IllegalStateException("database is not available");
        }
        try (Connection connection = openReadConnection()) { return work.apply(connection); }
    }

    /**
     * Tries the lock until it succeeds or writerLockWait is spent, and returns with writerLock
     * still null when it gives up instead of throwing. With the default three seconds the sleeps
     * are about 200, 400, 800 and 1000 ms, then a final sleep cut to the roughly 600 ms left, then
     * one last attempt.
     */
    private void acquireWriterOwnership() throws IOException {
        // CREATE makes the lock file on first use; the channel stays open after a failed attempt
        // and is closed by releaseWriterOwnership.
        lockChannel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        long budgetNanos = Math.max(0L, writerLockWait.toNanos());
        long startedNanos = System.nanoTime();
        long retryMillis = WRITER_LOCK_FIRST_RETRY.toMillis();
        while (true) {
            // tryLock returns null when another process holds the lock, and throws
            // OverlappingFileLockException when this JVM already holds it through another channel;
            // both cases are treated as not acquired.
            try { writerLock = lockChannel.tryLock(); }
            catch (OverlappingFileLockException alreadyHeld) { writerLock = null; }
            if (writerLock != null) return;
            long elapsedNanos = System.nanoTime() - startedNanos;
            // Budget spent: the last attempt has just been made, so the method returns without
            // sleeping again.
            if (elapsedNanos >= budgetNanos) return;
            // At least one millisecond, so a budget with under a millisecond left still sleeps
            // briefly instead of spinning.
            long remainingMillis = Math.max(1L, (budgetNanos - elapsedNanos) / 1_000_000L);
            try { Thread.sleep(Math.min(retryMillis, remainingMillis)); }
            catch (InterruptedException interrupted) {
                // Restores the interrupt flag and gives up; initialize then sees no lock and
                // enters recovery.
                Thread.currentThread().interrupt();
                return;
            }
            // Doubles the next sleep up to one second.
            retryMillis = Math.min(retryMillis * 2L, 1_000L);
        }
    }

    /**
     * Copies the main database file aside before migrating and returns the copy's path.
     */
    private Path createPreMigrationBackup(Connection connection, int version) throws Exception {
        // TRUNCATE moves all WAL content into the main file and empties the WAL, so copying the
        // main file alone captures every committed change.
        try (Statement statement = connection.createStatement()) { statement.execute("PRAGMA wal_checkpoint(TRUNCATE)"); }
        // E.g. version 12 yields pre-migration-v12- followed by the UTC time in the BACKUP_TIME
        // pattern and .db.backup.
        String name = "pre-migration-v" + version + "-" + BACKUP_TIME.format(Instant.now(clock)) + ".db.backup";
        Path backup = backupStaging.resolve(name);
        // Without REPLACE_EXISTING the copy fails if a file with that name already exists, and
        // initialize then enters recovery.
        Files.copy(databasePath, backup, StandardCopyOption.COPY_ATTRIBUTES);
        return backup;
    }

    /**
     * Overwrites the database file with a pre-migration copy, only if the copy lies inside the
     * staging directory and is a regular file.
     */
    private void restorePreMigrationBackup(Path backup) throws IOException {
        Path normalized = backup.toAbsolutePath().normalize();
        if (!normalized.startsWith(backupStaging.toAbsolutePath().normalize()) || !Files.isRegularFile(normalized)) {
            throw new IOException("pre-migration backup is unavailable");
        }
        // The WAL and shared-memory files are removed first so leftover frames from the failed
        // migration are not applied on top of the restored copy.
        Files.deleteIfExists(Path.of(databasePath + "-wal")); Files.deleteIfExists(Path.of(databasePath + "-shm"));
        Files.copy(normalized, databasePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * Applies one migration as a single transaction: all statements, the user_version bump and the
     * history row commit together or not at all, since SQLite keeps DDL and user_version changes
     * inside the transaction.
     */
    private void applyMigration(Connection connection, Migration migration) throws Exception {
        connection.setAutoCommit(false);
        // Captured before the statements run so the history row records the migration's start.
        String startedAt = Instant.now(clock).toString();
        try {
            try (Statement statement = connection.createStatement()) {
                for (String sql : migration.statements()) statement.execute(sql);
                statement.execute("PRAGMA user_version=" + migration.version());
            }
            faultInjector.beforeCommit(migration.version(), connection);
            try (PreparedStatement record = connection.prepareStatement("""
                    INSERT INTO schema_migration(version, checksum, started_at, completed_at, result)
                    VALUES (?, ?, ?, ?, 'COMPLETE')
                    """)) {
                // The stored checksum is what validateAppliedChecksums compares against on every
                // later start-up.
                record.setInt(1, migration.version()); record.setString(2, migration.checksum());
                record.setString(3, startedAt); record.setString(4, Instant.now(clock).toString());
                record.executeUpdate();
            }
            // Nothing from this migration is persisted until here; an exception anywhere above
            // rolls back the statements, the version bump and the history row.
            connection.commit();
        } catch (Exception failure) { connection.rollback(); throw failure; }
        finally { connection.setAutoCommit(true); }
    }

    /**
     * Confirms that every version from 1 through userVersion has exactly one recorded, complete
     * row whose checksum matches the migration text shipped now. A fresh file has no history table
     * and version 0 and passes; a missing table with a non-zero version fails. E.g. userVersion 3
     * with rows for 1 and 2 fails as incomplete; a row for 4 fails as a mismatch.
     */
    private static void validateAppliedChecksums(Connection connection, int userVersion) throws Exception {
        if (!tableExists(connection, "schema_migration")) {
            if (userVersion != 0) throw new SQLException("schema migration history is missing");
            return;
        }
        // Must list the same version-to-migration pairs as MIGRATIONS; a version missing here
        // fails validation once it has been applied.
        Map<Integer, Migration> expected = Map.ofEntries(
                Map.entry(1, BASE_SCHEMA), Map.entry(2, FTS_SCHEMA),
                Map.entry(3, RETENTION_SCHEMA), Map.entry(4, STUDENT_BETA_SCHEMA),
                Map.entry(5, MULTIMODAL_SCHEMA), Map.entry(6, CONNECTOR_SCHEMA),
                Map.entry(7, SLACK_CONNECTOR_SCHEMA), Map.entry(8, GRADE_EVIDENCE_SCHEMA),
                Map.entry(9, CLASSROOM_MATERIAL_SCHEMA), Map.entry(10, TASK_COMPLETION_SCHEMA),
                Map.entry(11, TERMINOLOGY_LIBRARY_SCHEMA), Map.entry(12, EXPERIENCE_WORKFLOW_SCHEMA),
                Map.entry(13, TUTOR_AND_BACKGROUND_SCHEMA), Map.entry(14, LEARNING_LOOP_SCHEMA),
                Map.entry(15, AUTONOMY_SCHEMA), Map.entry(16, AGENT_MEMORY_SCHEMA),
                Map.entry(17, ACADEMIC_MESSAGE_THREAD_SCHEMA),
                Map.entry(18, MAIL_REVIEW_NORMALIZATION_SCHEMA),
                Map.entry(19, ACADEMIC_SOURCE_REVISION_SCHEMA),
                Map.entry(20, BLACKBOARD_CALENDAR_SUBSCRIPTION_SCHEMA));
        // Collects the recorded versions so gaps can be found after every row has passed its own
        // checks.
        Set<Integer> applied = new HashSet<>();
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT version, checksum, result FROM schema_migration")) {
            while (rows.next()) {
                int version = rows.getInt(1); Migration migration = expected.get(version);
                // A row fails if its version is out of range or unknown, its checksum differs from
                // the current text, or its result is not COMPLETE.
                if (version < 1 || version > userVersion || migration == null
                        || !migration.checksum().equals(rows.getString(2))
                        || !"COMPLETE".equals(rows.getString(3))) {
                    throw new SQLException("schema migration checksum or state mismatch");
                }
                applied.add(version);
            }
        }
        // Every version up to the stored one must appear, so a history row removed after commit is
        // caught.
        for (int version = 1; version <= userVersion; version++) {
            if (!applied.contains(version)) throw new SQLException("schema migration history is incomplete");
        }
    }

    /**
     * Looks the name up in sqlite_master, limited to tables so a view or index of the same name
     * does not count.
     */
    private static boolean tableExists(Connection connection, String table) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?")) {
            query.setString(1, table);
            try (ResultSet rows = query.executeQuery()) { return rows.next(); }
        }
    }

    /**
     * quick_check returns a single row reading ok on a healthy file, otherwise one row per
     * problem; a missing first row also counts as failure.
     */
    private static void requireIntegrity(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("PRAGMA quick_check")) {
            if (!result.next() || !"ok".equalsIgnoreCase(result.getString(1))) {
                throw new SQLException("database integrity check failed");
            }
        }
    }

    private static boolean probeFts5(Connection connection) {
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(
                     "SELECT count(*) FROM pragma_module_list WHERE name='fts5'")) {
            return result.next() && result.getInt(1) == 1;
        } catch (SQLException unsupported) { return false; }
    }

    /**
     * A brand-new file reports 0, which makes every migration apply.
     */
    private static int userVersion(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery("PRAGMA user_version")) {
            return result.next() ? result.getInt(1) : 0;
        }
    }

    /**
     * Best-effort version for recovery reports: 0 when the file is missing or any SQL error
     * occurs, so reporting never throws.
     */
    private int safeUserVersion() {
        if (!Files.exists(databasePath)) return 0;
        try (Connection connection = DriverManager.getConnection(readOnlyJdbcUrl)) { return userVersion(connection); }
        catch (SQLException ignored) { return 0; }
    }

    /**
     * Opens a connection with the per-connection settings every writer path needs; on failure the
     * connection is closed before the exception propagates.
     */
    private Connection openReadWriteConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(jdbcUrl);
        try (Statement statement = connection.createStatement()) {
            // SQLite keeps foreign_keys and busy_timeout per connection, so each new connection
            // must set them; without foreign_keys the cascades and RESTRICT clauses in the schema
            // are not enforced, and busy_timeout waits up to five seconds for locks instead of
            // failing at once.
            statement.execute("PRAGMA foreign_keys=ON"); statement.execute("PRAGMA busy_timeout=5000");
            // WAL lets reader connections run while the writer commits; WAL mode is stored in the
            // file, so setting it again is harmless.
            statement.execute("PRAGMA journal_mode=WAL");
            return connection;
        } catch (SQLException failure) { connection.close(); throw failure; }
    }

    /**
     * In recovery the file is opened through the read-only URL so reads work even when writing is
     * impossible or unwanted; otherwise the plain URL is used.
     */
    private Connection openReadConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(state.mode() == DatabaseMode.READ_ONLY_RECOVERY
                ? readOnlyJdbcUrl : jdbcUrl);
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA foreign_keys=ON"); statement.execute("PRAGMA busy_timeout=5000");
            // query_only makes this connection refuse any statement that would change the
            // database, so work passed to read cannot write.
            statement.execute("PRAGMA query_only=ON");
            return connection;
        } catch (SQLException failure) { connection.close(); throw failure; }
    }

    /**
     * Every start-up failure goes through here; the FTS flag is always false in recovery, whatever
     * the file supports.
     */
    private DatabaseState recover(int version, String reason) {
        state = new DatabaseState(DatabaseMode.READ_ONLY_RECOVERY, version, false, reason);
        return state;
    }

    /**
     * Builds a reason from the SQL error code or the exception's class name only, never its
     * message; e.g. a failed file copy reads database initialization failed: followed by the
     * exception class name.
     */
    private static String safeReason(Exception failure) {
        if (failure instanceof SQLException sqlFailure) {
            return "database failure (code " + sqlFailure.getErrorCode() + ")";
        }
        return "database initialization failed: " + failure.getClass().getSimpleName();
    }

    /**
     * Idempotent; only the first call shuts down. Queued tasks still run during a five-second
     * grace period; whatever has not started by then is removed and its future failed, and a
     * running task is interrupted.
     */
    @Override public void close() {
        synchronized (writerLifecycle) {
            // The closing flag is set under the same monitor as submitWriter, so no new task can
            // slip in after this point.
            if (closing) return;
            closing = true;
            writer.shutdown();
        }
        try {
            if (!writer.awaitTermination(5, TimeUnit.SECONDS)) {
                // Tasks shutdownNow removed from the queue never ran, so their futures are failed
                // here instead of being left pending.
                rejectQueuedWriterTasks(writer.shutdownNow());
            }
        } catch (InterruptedException interrupted) {
            rejectQueuedWriterTasks(writer.shutdownNow());
            // Restores the interrupt flag after settling the dropped tasks, so the caller still
            // sees the interruption.
            Thread.currentThread().interrupt();
        }
        // Set here as well because executor termination may not have happened yet if the grace
        // period ran out while a task was still running.
        state = new DatabaseState(DatabaseMode.CLOSED, state.schemaVersion(), state.fts5Available(), "closed");
    }

    /**
     * Only RejectableWriterTask entries have futures to settle; other Runnables in the list are
     * skipped.
     */
    private void rejectQueuedWriterTasks(List<Runnable> queued) {
        for (Runnable task : queued) {
            if (task instanceof RejectableWriterTask writerTask) writerTask.reject();
        }
    }

    /**
     * Clears both fields before releasing, so a second call finds nothing to release. I/O errors
     * are ignored, since closing the channel also frees any lock taken through it.
     */
    private synchronized void releaseWriterOwnership() {
        FileLock lock = writerLock; writerLock = null; FileChannel channel = lockChannel; lockChannel = null;
        try { if (lock != null) lock.release(); } catch (IOException ignored) { }
        try { if (channel != null) channel.close(); } catch (IOException ignored) { }
    }

    /**
     * Pairs a migration's version with its statements and a checksum over them; the stored
     * checksum is compared against every existing database's history on each start-up.
     */
    private record Migration(int version, List<String> statements, String checksum) {
        Migration(int version, List<String> statements) {
            // Statements are joined with a fixed separator before hashing, e.g. A and B hash as A,
            // newline, -- next statement --, newline, B; this keeps statement boundaries in the
            // hash, so moving text from one statement to the next also changes it.
            this(version, List.copyOf(statements), sha256(String.join("\n-- next statement --\n", statements)));
        }
        /**
         * Returns 64 lowercase hex characters; SHA-256 is a standard algorithm every Java platform
         * must provide, so the failure branch turns a checked exception into an unchecked one.
         */
        private static String sha256(String text) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception impossible) { throw new IllegalStateException("SHA-256 is unavailable", impossible); }
        }
    }
}
