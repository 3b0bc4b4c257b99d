/*
 * Persists and queries a student's courses, grading rules, grades, risk scenarios, tasks, study
 * blocks, completions, daily commitments, tutor sessions, consents, citations and imported study
 * material in a local SQL database, and copies material files under the product root. Every write
 * goes through database.write(...).join(), and most reads go through database.read; most read
 * methods rethrow any failure as IllegalStateException, while writes let their exceptions through
 * unchanged. Most identifiers pass through opaque before they are bound, so a malformed id stops
 * the call before its row is touched. The three reconcile methods rebuild generated tasks and
 * blocks, recognising their own rows by source_kind and by a marker prefix in
 * study_block.feedback, and they keep rows the user has completed, confirmed or is working on.
 * Lists are stored as one text column joined by LIST_SEPARATOR, and dates and instants are stored
 * as their ISO toString text.
 */
package cn.norlator.store;

import cn.norlator.core.SecureProductPath;
import cn.norlator.core.student.AnnualArchive;
import cn.norlator.core.student.Assessment;
import cn.norlator.core.student.AssignmentPlanningService;
import cn.norlator.core.student.Citation;
import cn.norlator.core.student.CitedSentence;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.CourseRulePort;
import cn.norlator.core.student.CourseRuleVersion;
import cn.norlator.core.student.GradeObservation;
import cn.norlator.core.student.MasteryPort;
import cn.norlator.core.student.MasterySnapshot;
import cn.norlator.core.student.Material;
import cn.norlator.core.student.MaterialChunk;
import cn.norlator.core.student.MaterialPort;
import cn.norlator.core.student.MaterialSearchHit;
import cn.norlator.core.student.Misconception;
import cn.norlator.core.student.RiskScenario;
import cn.norlator.core.student.RiskScenarioPort;
import cn.norlator.core.student.SourceRef;
import cn.norlator.core.student.SourceTier;
import cn.norlator.core.student.StudentTask;
import cn.norlator.core.student.StudentTaskPort;
import cn.norlator.core.student.StudyBlock;
import cn.norlator.core.student.TaskState;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Persists Student facts used by deadlines, progress, citations, and owned material search. */
public final class StudentDataRepository
        implements CourseRulePort, RiskScenarioPort, MaterialPort, MasteryPort, StudentTaskPort {
    /**
     * The ASCII unit separator joins list elements into one column in save(RiskScenario) and joins
     * fields in taskSignature. splitList splits on every occurrence, so a list round-trips only
     * when none of its elements contains this character.
     */
    private static final String LIST_SEPARATOR = "\u001F";
    /**
     * Receives every query and statement in this class. Writes return a value that is joined, so
     * each write method returns only after join() returns.
     */
    private final LocalDatabase database;
    /**
     * Stored absolute and normalized, so copyReadOnly can relativize a resolved target against it
     * and return a path such as materials/imports/m1.md.
     */
    private final Path productRoot;
    /**
     * Resolves the product-relative paths used for imports and for the missing-file check in
     * reconcileMissingMaterialCopies.
     */
    private final SecureProductPath securePaths;

    /**
     * Only the root is normalized. The database handle is kept as given, and SecureProductPath is
     * built from the normalized root, not the raw argument.
     */
    public StudentDataRepository(final LocalDatabase database, final Path productRoot) throws Exception {
        this.database = database;
        // SecureProductPath and the relativize call in copyReadOnly both use this one normalized
        // base, so a stored managed path is relative to the same directory that later resolves it.
        this.productRoot = productRoot.toAbsolutePath().normalize();
        securePaths = new SecureProductPath(this.productRoot);
    }

    /** Stores or updates course identity. */
    public void save(final Course course) {
        // Upsert keyed on id: a second save with the same id rewrites institution, code and title
        // in place, so a course keeps one row. The lambda returns null only because write expects
        // a result.
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO course(id, institution_id, course_code, title)
                    VALUES (?, ?, ?, ?)
                    ON CONFLICT(id) DO UPDATE SET
                        institution_id=excluded.institution_id,
                        course_code=excluded.course_code,
                        title=excluded.title
                    """)) {
                statement.setString(1, course.id());
                statement.setString(2, course.institutionId());
                statement.setString(3, course.courseCode());
                statement.setString(4, course.title());
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /** Returns saved courses ordered for stable navigation. */
    public List<Course> courses() {
        // Sorting on title and then id gives courses with equal titles a fixed relative order on
        // every call. List.copyOf hands back an unmodifiable list.
        try {
            return database.read(connection -> {
                final ArrayList<Course> courses = new ArrayList<>();
                try (PreparedStatement query = connection.prepareStatement(
                        "SELECT id, institution_id, course_code, title FROM course ORDER BY title, id");
                     ResultSet rows = query.executeQuery()) {
                    while (rows.next()) {
                        courses.add(new Course(rows.getString(1), rows.getString(2), rows.getString(3),
                                rows.getString(4)));
                    }
                }
                return List.copyOf(courses);
            });
        } catch (final Exception failure) {
            // Any exception thrown out of read is wrapped here, so callers see only
            // IllegalStateException with the cause attached.
            throw new IllegalStateException("course list unavailable", failure);
        }
    }

    /** Persists a source-bound immutable course rule version. */
    public void save(final CourseRuleVersion rule) {
        // A plain INSERT with no ON CONFLICT clause, so this method adds versions and never
        // updates one. The rule's SourceRef is flattened into six source_* columns, which readRule
        // rebuilds.
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO course_rule_version(
                        id, course_id, institution_id, course_code, academic_year, valid_from, valid_to,
                        source_version, credits, grading_policy, source_id, source_tier, source_hash,
                        source_material_version, source_locator, source_observed_at
                    ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """)) {
                statement.setString(1, rule.id());
                statement.setString(2, rule.courseId());
                statement.setString(3, rule.institutionId());
                statement.setString(4, rule.courseCode());
                statement.setString(5, rule.academicYear());
                // LocalDate.toString gives yyyy-MM-dd for four-digit years, so the text
                // comparisons in effective() order these dates the same way as the calendar.
                statement.setString(6, rule.validFrom().toString());
                statement.setString(7, rule.validTo().toString());
                statement.setString(8, rule.sourceVersion());
                // toPlainString avoids exponent notation. A BigDecimal written as 1E+1 is stored
                // as 10 and reads back through new BigDecimal unchanged in value.
                statement.setString(9, rule.credits().toPlainString());
                statement.setString(10, rule.gradingPolicy());
                statement.setString(11, rule.source().sourceId());
                // The tier is stored by enum name and restored with SourceTier.valueOf in
                // readRule. Renaming a constant would make older rows fail to load.
                statement.setString(12, rule.source().tier().name());
                statement.setString(13, rule.source().contentHash());
                statement.setString(14, rule.source().materialVersion());
                statement.setString(15, rule.source().locator());
                statement.setString(16, rule.source().observedAt().toString());
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /** Returns course-rule history without merging source versions. */
    public List<CourseRuleVersion> history(final String courseId) {
        // Returns every version for the course, oldest valid_from first, with ties broken by
        // source_version compared as text. An empty list means no versions exist for that id.
        try {
            return database.read(connection -> {
                final ArrayList<CourseRuleVersion> result = new ArrayList<>();
                try (PreparedStatement statement = connection.prepareStatement("""
                        SELECT * FROM course_rule_version WHERE course_id = ?
                        ORDER BY valid_from, source_version
                        """)) {
                    // opaque runs inside the read lambda. Its IllegalArgumentException for a
                    // malformed id leaves read and is rethrown below as IllegalStateException.
                    statement.setString(1, opaque(courseId));
                    try (ResultSet rows = statement.executeQuery()) {
                        while (rows.next()) {
                            result.add(readRule(rows));
                        }
                    }
                }
                return List.copyOf(result);
            });
        } catch (final Exception failure) {
            throw new IllegalStateException("course rule history unavailable", failure);
        }
    }

    /** Finds the effective rule for one course and date inside one academic year. */
    public Optional<CourseRuleVersion> effective(final String courseId, final String academicYear,
            final LocalDate date) {
        // Both range ends are inclusive. When several versions cover the date, the latest
        // valid_from wins, then the highest source_version as text. Example: versions valid from
        // the first of September and from the first of February, both ending the next August, both
        // cover a March date, and the February one is returned.
        try {
            return database.read(connection -> {
                try (PreparedStatement statement = connection.prepareStatement("""
                        SELECT * FROM course_rule_version
                        WHERE course_id = ? AND academic_year = ? AND valid_from <= ? AND valid_to >= ?
                        ORDER BY valid_from DESC, source_version DESC LIMIT 1
                        """)) {
                    statement.setString(1, opaque(courseId));
                    statement.setString(2, academicYear);
                    // The same date string is bound to both placeholders: valid_from must be on or
                    // before it, and valid_to on or after it.
                    statement.setString(3, date.toString());
                    statement.setString(4, date.toString());
                    try (ResultSet row = statement.executeQuery()) {
                        // LIMIT 1 means at most one row comes back. Optional.empty() covers a
                        // course with no rule covering that date in that academic year.
                        return row.next() ? Optional.of(readRule(row)) : Optional.empty();
                    }
                }
            });
        } catch (final Exception failure) {
            throw new IllegalStateException("effective course rule unavailable", failure);
        }
    }

    /** Stores a grading component under an immutable rule version. */
    public void save(final Assessment assessment) {
        // Insert only. The graded flag is stored as 1 or 0, and assessments() turns it back into a
        // boolean by comparing with 1.
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO assessment(id, rule_version_id, name, weight, graded) VALUES (?, ?, ?, ?, ?)
                    """)) {
                statement.setString(1, assessment.id());
                statement.setString(2, assessment.ruleVersionId());
                statement.setString(3, assessment.name());
                statement.setString(4, assessment.weight().toPlainString());
                statement.setInt(5, assessment.graded() ? 1 : 0);
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /** Stores a grade observation rather than overwriting history. */
    public void save(final GradeObservation observation) {
        // Writes no evidence row. gradeRecords therefore returns null source fields for
        // observations saved this way, and GradeRecord.sourced() is false for them.
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO grade_observation(id, assessment_id, score, maximum, observed_at)
                    VALUES (?, ?, ?, ?, ?)
                    """)) {
                statement.setString(1, observation.id());
                statement.setString(2, observation.assessmentId());
                statement.setString(3, observation.score().toPlainString());
                statement.setString(4, observation.maximum().toPlainString());
                statement.setString(5, observation.observedAt().toString());
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /** Stores a grade observation and its local evidence provenance atomically. */
    public void saveGradeObservation(final GradeObservation observation, final String sourceAssetId,
            final String sourceHash, final String sourceLocator) {
        // All checks run before any write, so invalid input leaves the database untouched. The
        // hash must be exactly 64 hex digits in either case. The locator must not be blank and may
        // be at most 500 characters counted before stripping.
        if (sourceAssetId == null || sourceAssetId.isBlank()
                || sourceHash == null || !sourceHash.matches("[a-fA-F0-9]{64}")
                || sourceLocator == null || sourceLocator.isBlank() || sourceLocator.length() > 500) {
            throw new IllegalArgumentException("grade evidence source is invalid");
        }
        // The observation row and its evidence row are written in one write call, with the
        // observation first because the evidence row refers to its id.
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO grade_observation(id, assessment_id, score, maximum, observed_at)
                    VALUES (?, ?, ?, ?, ?)
                    """)) {
                statement.setString(1, observation.id());
                statement.setString(2, observation.assessmentId());
                statement.setString(3, observation.score().toPlainString());
                statement.setString(4, observation.maximum().toPlainString());
                statement.setString(5, observation.observedAt().toString());
                statement.executeUpdate();
            }
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO grade_observation_evidence(
                        grade_observation_id, source_asset_id, source_hash, source_locator, captured_at)
                    VALUES (?, ?, ?, ?, ?)
                    """)) {
                statement.setString(1, observation.id());
                statement.setString(2, sourceAssetId);
                // Lowercasing with Locale.ROOT makes upper- and lower-case spellings of the same
                // digest store identically.
                statement.setString(3, sourceHash.toLowerCase(java.util.Locale.ROOT));
                // Leading and trailing whitespace is removed: a locator of "  p.3  " is stored as
                // "p.3".
                statement.setString(4, sourceLocator.strip());
                // captured_at reuses the observation time, not the current clock, so evidence and
                // grade share one timestamp.
                statement.setString(5, observation.observedAt().toString());
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /** Stores a grading rule and its exact components atomically. */
    public void saveGradingRule(final CourseRuleVersion rule, final List<Assessment> assessments) {
        // The null check on rule comes first, so rule.id() in the stream is only reached with a
        // rule. Every component must carry this rule's id. One component pointing at another
        // version rejects the whole call before anything is written.
        if (rule == null || assessments == null || assessments.isEmpty()
                || assessments.stream().anyMatch(item -> !item.ruleVersionId().equals(rule.id()))) {
            throw new IllegalArgumentException("grading rule and matching components are required");
        }
        // The rule row is inserted before its components inside the same write, so the components
        // are stored under an existing version. This repeats the column mapping of
        // save(CourseRuleVersion).
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO course_rule_version(
                        id, course_id, institution_id, course_code, academic_year, valid_from, valid_to,
                        source_version, credits, grading_policy, source_id, source_tier, source_hash,
                        source_material_version, source_locator, source_observed_at
                    ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """)) {
                statement.setString(1, rule.id());
                statement.setString(2, rule.courseId());
                statement.setString(3, rule.institutionId());
                statement.setString(4, rule.courseCode());
                statement.setString(5, rule.academicYear());
                statement.setString(6, rule.validFrom().toString());
                statement.setString(7, rule.validTo().toString());
                statement.setString(8, rule.sourceVersion());
                statement.setString(9, rule.credits().toPlainString());
                statement.setString(10, rule.gradingPolicy());
                statement.setString(11, rule.source().sourceId());
                statement.setString(12, rule.source().tier().name());
                statement.setString(13, rule.source().contentHash());
                statement.setString(14, rule.source().materialVersion());
                statement.setString(15, rule.source().locator());
                statement.setString(16, rule.source().observedAt().toString());
                statement.executeUpdate();
            }
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO assessment(id, rule_version_id, name, weight, graded) VALUES (?, ?, ?, ?, ?)
                    """)) {
                // One prepared statement is reused: each assessment rebinds all five parameters
                // and is queued with addBatch, and executeBatch sends the whole list.
                for (final Assessment assessment : assessments) {
                    statement.setString(1, assessment.id());
                    statement.setString(2, assessment.ruleVersionId());
                    statement.setString(3, assessment.name());
                    statement.setString(4, assessment.weight().toPlainString());
                    statement.setInt(5, assessment.graded() ? 1 : 0);
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            return null;
        }).join();
    }

    /** Returns grading components in stable rule order. */
    public List<Assessment> assessments(final String ruleVersionId) {
        // Components come back in rowid order, which follows the order they were inserted. For
        // saveGradingRule that is the order of the list passed in.
        try {
            return database.read(connection -> {
                final ArrayList<Assessment> result = new ArrayList<>();
                try (PreparedStatement query = connection.prepareStatement("""
                        SELECT id, rule_version_id, name, weight, graded
                        FROM assessment WHERE rule_version_id=? ORDER BY rowid
                        """)) {
                    query.setString(1, opaque(ruleVersionId));
                    try (ResultSet rows = query.executeQuery()) {
                        while (rows.next()) {
                            result.add(new Assessment(rows.getString(1), rows.getString(2), rows.getString(3),
                                    new BigDecimal(rows.getString(4)), rows.getInt(5) == 1));
                        }
                    }
                }
                return List.copyOf(result);
            });
        } catch (final Exception failure) {
            throw new IllegalStateException("grading components unavailable", failure);
        }
    }

    /** Returns grade history for one rule version. */
    public List<GradeObservation> gradeObservations(final String ruleVersionId) {
        // Observations carry only an assessment id, so the join to assessment filters them by rule
        // version. Rows with the same observed_at text fall back to rowid, which is insertion
        // order.
        try {
            return database.read(connection -> {
                final ArrayList<GradeObservation> result = new ArrayList<>();
                try (PreparedStatement query = connection.prepareStatement("""
                        SELECT g.id, g.assessment_id, g.score, g.maximum, g.observed_at
                        FROM grade_observation g JOIN assessment a ON a.id=g.assessment_id
                        WHERE a.rule_version_id=? ORDER BY g.observed_at, g.rowid
                        """)) {
                    query.setString(1, opaque(ruleVersionId));
                    try (ResultSet rows = query.executeQuery()) {
                        while (rows.next()) {
                            // Score and maximum are rebuilt from plain decimal text, and
                            // observed_at from Instant.toString output through Instant.parse.
                            result.add(new GradeObservation(rows.getString(1), rows.getString(2),
                                    new BigDecimal(rows.getString(3)), new BigDecimal(rows.getString(4)),
                                    Instant.parse(rows.getString(5))));
                        }
                    }
                }
                return List.copyOf(result);
            });
        } catch (final Exception failure) {
            throw new IllegalStateException("grade observations unavailable", failure);
        }
    }

    /** Returns a grade with its traceable local source, when one exists. */
    public List<GradeRecord> gradeRecords(final String ruleVersionId) {
        // Both evidence and asset are LEFT JOINs, so a grade with no evidence row still appears
        // with null source columns. The title is null when evidence exists but no learning_asset
        // row matches. Here alias a is the asset and c is the assessment.
        try {
            return database.read(connection -> {
                final ArrayList<GradeRecord> result = new ArrayList<>();
                try (PreparedStatement query = connection.prepareStatement("""
                        SELECT g.id, g.assessment_id, g.score, g.maximum, g.observed_at,
                               e.source_asset_id, a.title, e.source_hash, e.source_locator
                        FROM grade_observation g
                        JOIN assessment c ON c.id=g.assessment_id
                        LEFT JOIN grade_observation_evidence e ON e.grade_observation_id=g.id
                        LEFT JOIN learning_asset a ON a.id=e.source_asset_id
                        WHERE c.rule_version_id=? ORDER BY g.observed_at, g.rowid
                        """)) {
                    query.setString(1, opaque(ruleVersionId));
                    try (ResultSet rows = query.executeQuery()) {
                        while (rows.next()) {
                            // Columns 6 to 9 map to asset id, title, hash and locator, in the
                            // order of the SELECT. Any of them may be null because of the outer
                            // joins.
                            result.add(new GradeRecord(new GradeObservation(rows.getString(1), rows.getString(2),
                                    new BigDecimal(rows.getString(3)), new BigDecimal(rows.getString(4)),
                                    Instant.parse(rows.getString(5))), rows.getString(6), rows.getString(7),
                                    rows.getString(8), rows.getString(9)));
                        }
                    }
                }
                return List.copyOf(result);
            });
        } catch (final Exception failure) {
            throw new IllegalStateException("grade evidence unavailable", failure);
        }
    }

    /** Immutable UI projection of a grade and its optional evidence source. */
    public record GradeRecord(GradeObservation observation, String sourceAssetId, String sourceTitle,
            String sourceHash, String sourceLocator) {
        /**
         * The title is not required, so a grade whose asset row is gone still counts as sourced
         * when the evidence row itself is complete.
         */
        public boolean sourced() {
            return sourceAssetId != null && sourceHash != null && sourceLocator != null;
        }
    }

    /** Saves a risk scenario with its explicit assumptions. */
    public void save(final RiskScenario scenario) {
        // Insert only: each call adds a new scenario row, and latestRiskScenario picks the newest.
        // Decimals are stored as plain text, and both lists are flattened with LIST_SEPARATOR.
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO risk_scenario(
                        id, course_id, rule_version_id, known_weighted_score, known_weight,
                        estimated_minimum, estimated_maximum, missing_assessments, assumptions,
                        formula, risk_message, created_at
                    ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """)) {
                statement.setString(1, scenario.id());
                statement.setString(2, scenario.courseId());
                statement.setString(3, scenario.ruleVersionId());
                statement.setString(4, scenario.knownWeightedScore().toPlainString());
                statement.setString(5, scenario.knownWeight().toPlainString());
                statement.setString(6, scenario.estimatedMinimum().toPlainString());
                statement.setString(7, scenario.estimatedMaximum().toPlainString());
                // A missing-assessments list of "Final" and "Lab 2" is stored as Final, the
                // separator, then Lab 2. An empty list is stored as "", which splitList reads back
                // as an empty list.
                statement.setString(8, String.join(LIST_SEPARATOR, scenario.missingAssessments()));
                statement.setString(9, String.join(LIST_SEPARATOR, scenario.assumptions()));
                statement.setString(10, scenario.formula());
                statement.setString(11, scenario.riskMessage());
                statement.setString(12, scenario.createdAt().toString());
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /** Returns the latest saved risk scenario for one course. */
    public Optional<RiskScenario> latestRiskScenario(final String courseId) {
        // Newest created_at wins. rowid DESC breaks ties in favour of the row inserted last.
        try {
            return database.read(connection -> {
                try (PreparedStatement query = connection.prepareStatement("""
                        SELECT id, course_id, rule_version_id, known_weighted_score, known_weight,
                               estimated_minimum, estimated_maximum, missing_assessments, assumptions,
                               formula, risk_message, created_at
                        FROM risk_scenario WHERE course_id=? ORDER BY created_at DESC, rowid DESC LIMIT 1
                        """)) {
                    query.setString(1, opaque(courseId));
                    try (ResultSet row = query.executeQuery()) {
                        // A course with no saved scenario gives Optional.empty() rather than an
                        // exception.
                        if (!row.next()) return Optional.empty();
                        return Optional.of(new RiskScenario(row.getString(1), row.getString(2), row.getString(3),
                                new BigDecimal(row.getString(4)), new BigDecimal(row.getString(5)),
                                new BigDecimal(row.getString(6)), new BigDecimal(row.getString(7)),
                                splitList(row.getString(8)), splitList(row.getString(9)),
                                row.getString(10), row.getString(11), Instant.parse(row.getString(12))));
                    }
                }
            });
        } catch (final Exception failure) {
            throw new IllegalStateException("latest risk scenario unavailable", failure);
        }
    }

    /**
     * null and blank text both give an empty list. So a saved list holding one blank element also
     * reads back as empty.
     */
    private static List<String> splitList(final String value) {
        // Limit -1 keeps trailing empty elements: text ending in the separator, such as a followed
        // by one separator, splits into "a" and "". A limit of 0 would drop the trailing "".
        return value == null || value.isBlank() ? List.of() : List.of(value.split(LIST_SEPARATOR, -1));
    }

    /** Inserts or transactionally replaces one local Student execution task. */
    public void save(final StudentTask task) {
        // Upsert keyed on id. On conflict, course_id and source_kind keep their stored values, and
        // every other column is overwritten from the task.
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO task(
                        id, course_id, title, source_kind, estimated_minutes, due_at, risk_score,
                        requires_confirmation, state, rescue_offered_at, completed_at
                    ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    ON CONFLICT(id) DO UPDATE SET
                        title=excluded.title, estimated_minutes=excluded.estimated_minutes,
                        due_at=excluded.due_at, risk_score=excluded.risk_score,
                        requires_confirmation=excluded.requires_confirmation, state=excluded.state,
                        rescue_offered_at=excluded.rescue_offered_at, completed_at=excluded.completed_at
                    """)) {
                statement.setString(1, task.id());
                statement.setString(2, task.courseId());
                statement.setString(3, task.title());
                statement.setString(4, task.sourceKind());
                statement.setInt(5, task.estimatedMinutes());
                statement.setString(6, task.dueAt().toString());
                statement.setInt(7, task.riskScore());
                statement.setInt(8, task.requiresConfirmation() ? 1 : 0);
                statement.setString(9, task.state().name());
                // The boolean is stored as a timestamp or NULL, and activeTasks turns non-NULL
                // back into true. The timestamp is the time of this save, so each save of a
                // rescued task moves it forward.
                statement.setString(10, task.rescueOffered() ? Instant.now().toString() : null);
                // completed_at is set to the current time only when the saved state is COMPLETED.
                // Saving the task in any other state writes NULL and clears an earlier completion
                // time.
                statement.setString(11, task.state() == TaskState.COMPLETED ? Instant.now().toString() : null);
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /** Returns active tasks in deterministic risk and deadline order. */
    public List<StudentTask> activeTasks() {
        // Only COMPLETED is filtered out, so postponed and in-progress tasks are included. Highest
        // risk comes first, then earliest due_at text, then id, which fixes the order of full
        // ties.
        try {
            return database.read(connection -> {
                final ArrayList<StudentTask> tasks = new ArrayList<>();
                try (PreparedStatement statement = connection.prepareStatement("""
                        SELECT id, course_id, title, source_kind, estimated_minutes, due_at, risk_score,
                               requires_confirmation, state, rescue_offered_at
                        FROM task WHERE state != 'COMPLETED' ORDER BY risk_score DESC, due_at, id
                        """); ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        tasks.add(new StudentTask(rows.getString(1), rows.getString(2), rows.getString(3),
                                rows.getString(4), rows.getInt(5), Instant.parse(rows.getString(6)), rows.getInt(7),
                                rows.getInt(8) == 1, TaskState.valueOf(rows.getString(9)), rows.getString(10) != null));
                    }
                }
                return List.copyOf(tasks);
            });
        } catch (final Exception failure) {
            throw new IllegalStateException("student tasks unavailable", failure);
        }
    }

    /** Stores a proposed or confirmed block for an existing task. */
    public void saveStudyBlock(final String id, final String taskId, final Instant plannedStart,
            final int minutes, final boolean confirmed, final String feedback) {
        // Insert only, with both ids checked by opaque. The feedback text is stored as given. The
        // reconcile methods treat a block as theirs by its feedback prefix, so text starting with
        // [ICS: or [CLASS-ROUTINE] would be handled as generated.
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO study_block(id, task_id, planned_start, planned_minutes, confirmed, feedback)
                    VALUES (?, ?, ?, ?, ?, ?)
                    """)) {
                statement.setString(1, opaque(id));
                statement.setString(2, opaque(taskId));
                statement.setString(3, plannedStart.toString());
                statement.setInt(4, minutes);
                statement.setInt(5, confirmed ? 1 : 0);
                statement.setString(6, feedback);
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /** Synchronizes one local ICS calendar into fixed Student tasks and calendar-source blocks. */
    public int reconcileFixedSchedule(final String calendarKey, final List<FixedScheduleEntry> entries) {
        // The calendar key is checked before the write. A null entries list becomes an empty one,
        // so every open task previously imported from this calendar is found stale and deleted.
        final String safeCalendarKey = opaque(calendarKey);
        final List<FixedScheduleEntry> safeEntries = entries == null ? List.of() : List.copyOf(entries);
        // For calendar key home the marker is [ICS:home]. The closing bracket stops the LIKE
        // prefix for home from also matching blocks of a key such as homework.
        final String marker = "[ICS:" + safeCalendarKey + "]";
        return database.write(connection -> {
            final HashSet<String> desired = new HashSet<>();
            // opaque runs on every entry id here, before any row is read, so one malformed id
            // aborts the call before the stale deletion.
            for (final FixedScheduleEntry entry : safeEntries) desired.add(opaque(entry.id()));
            final ArrayList<String> stale = new ArrayList<>();
            // Finds open CALENDAR_FIXED tasks owned by this calendar through their block's marker.
            // A task with several matching blocks is listed more than once, which only repeats its
            // delete. Completed imports are never selected, so they survive removal from the feed.
            try (PreparedStatement query = connection.prepareStatement("""
                    SELECT t.id FROM task t JOIN study_block b ON b.task_id=t.id
                    WHERE t.source_kind='CALENDAR_FIXED' AND t.state!='COMPLETED' AND b.feedback LIKE ?
                    """)) {
                query.setString(1, marker + "%");
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) {
                        if (!desired.contains(rows.getString(1))) stale.add(rows.getString(1));
                    }
                }
            }
            // The source_kind guard keeps this delete from removing a task of any other kind, even
            // if its id appears in the stale list.
            try (PreparedStatement delete = connection.prepareStatement("""
                    DELETE FROM task WHERE id=? AND source_kind='CALENDAR_FIXED'
                    """)) {
                for (final String id : stale) {
                    delete.setString(1, id);
                    delete.addBatch();
                }
                delete.executeBatch();
            }
            // New tasks get risk 0, no confirmation and state CONFIRMED, with due_at set to the
            // event end. The DO UPDATE has a WHERE on source_kind, so an id clash with a
            // non-calendar task leaves that row unchanged. The CASE keeps a completed import
            // completed.
            try (PreparedStatement task = connection.prepareStatement("""
                    INSERT INTO task(id, course_id, title, source_kind, estimated_minutes, due_at, risk_score,
                                 requires_confirmation, state, rescue_offered_at, completed_at)
                    VALUES (?, ?, ?, 'CALENDAR_FIXED', ?, ?, 0, 0, 'CONFIRMED', NULL, NULL)
                    ON CONFLICT(id) DO UPDATE SET course_id=excluded.course_id, title=excluded.title,
                        estimated_minutes=excluded.estimated_minutes, due_at=excluded.due_at,
                        state=CASE WHEN task.state='COMPLETED' THEN task.state ELSE 'CONFIRMED' END
                    WHERE task.source_kind='CALENDAR_FIXED'
                    """);
                 PreparedStatement block = connection.prepareStatement("""
                    INSERT INTO study_block(id, task_id, planned_start, planned_minutes, confirmed, feedback)
                    VALUES (?, ?, ?, ?, 1, ?)
                    ON CONFLICT(id) DO UPDATE SET planned_start=excluded.planned_start,
                        planned_minutes=excluded.planned_minutes, confirmed=1, feedback=excluded.feedback
                    WHERE substr(study_block.feedback, 1, 5)='[ICS:'
                    """)) {
                // Entries are validated inside the loop, after the stale deletes have already run
                // in this write. A bad title, a missing time, or an end not after the start throws
                // from inside the lambda.
                for (final FixedScheduleEntry entry : safeEntries) {
                    final String id = opaque(entry.id());
                    final String courseId = opaque(entry.courseId());
                    if (entry.title() == null || entry.title().isBlank() || entry.title().length() > 240
                            || entry.start() == null || entry.end() == null
                            || !entry.end().isAfter(entry.start())) {
                        throw new IllegalArgumentException("fixed schedule entry is invalid");
                    }
                    // toMinutes truncates, and the floor of 1 keeps every block at least one
                    // minute long. An event of 30 seconds becomes 1, and 09:00 to 10:30 becomes
                    // 90.
                    final long minutesLong = Math.max(1L,
                            java.time.Duration.between(entry.start(), entry.end()).toMinutes());
                    // The cap is 720 minutes, twelve hours. An event from noon to half past
                    // midnight is 750 minutes and is rejected.
                    if (minutesLong > 720L) throw new IllegalArgumentException("fixed schedule entry is too long");
                    // The cap above keeps the value far inside int range, so toIntExact cannot
                    // overflow here.
                    final int minutes = Math.toIntExact(minutesLong);
                    task.setString(1, id);
                    task.setString(2, courseId);
                    task.setString(3, entry.title());
                    task.setInt(4, minutes);
                    task.setString(5, entry.end().toString());
                    task.addBatch();
                    // Block ids are derived from task ids: ics-event-42 becomes ics-block-42. An
                    // id without that prefix is used unchanged, so block and task share the
                    // string.
                    block.setString(1, id.replaceFirst("^ics-event-", "ics-block-"));
                    block.setString(2, id);
                    block.setString(3, entry.start().toString());
                    block.setInt(4, minutes);
                    // The feedback is exactly the marker. Later runs find the block through the
                    // LIKE prefix, and the block upsert updates only rows whose feedback starts
                    // with [ICS:.
                    block.setString(5, marker);
                    block.addBatch();
                }
                // Tasks are sent before blocks, so each block is written after the task row it
                // refers to.
                task.executeBatch();
                block.executeBatch();
            }
            // Returns the number of entries supplied, not the number of rows inserted, updated or
            // deleted.
            return safeEntries.size();
        }).join();
    }

    /** Returns imported fixed calendar occurrences already ending after a UTC instant and starting before another. */
    public List<FixedScheduleEntry> fixedScheduleBetween(final Instant from, final Instant until) throws Exception {
        // The window must have positive length. Unlike most reads, this method lets read's
        // exceptions through unwrapped.
        if (from == null || until == null || !until.isAfter(from)) {
            throw new IllegalArgumentException("fixed schedule window is invalid");
        }
        return database.read(connection -> {
            final ArrayList<FixedScheduleEntry> result = new ArrayList<>();
            try (PreparedStatement query = connection.prepareStatement("""
                    SELECT t.id, t.course_id, t.title, b.planned_start, t.due_at
                    FROM task t JOIN study_block b ON b.task_id=t.id
                    WHERE t.source_kind='CALENDAR_FIXED' AND t.due_at>? AND b.planned_start<?
                    ORDER BY b.planned_start, t.id
                    """)) {
                query.setString(1, from.toString());
                query.setString(2, until.toString());
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) {
                        // The entry is rebuilt from the block's planned start and the task's
                        // due_at, the two values reconcileFixedSchedule stored from the event's
                        // start and end.
                        result.add(new FixedScheduleEntry(rows.getString(1), rows.getString(2), rows.getString(3),
                                Instant.parse(rows.getString(4)), Instant.parse(rows.getString(5))));
                    }
                }
            }
            return List.copyOf(result);
        });
    }

    /** Fixed timed schedule event copied from one authorized ICS occurrence. */
    public record FixedScheduleEntry(String id, String courseId, String title, Instant start, Instant end) {}

    /** Replaces only regenerable class routine tasks and their blocks, keeping completed ones. */
    public int reconcileClassRoutinePlan(final List<StudentTask> tasks, final List<StudyBlock> blocks,
            final Instant now) {
        // Both lists are copied, and null becomes empty. now is required because it separates
        // upcoming from past review tasks. Each task must be CLASS_PREP_PLAN or CLASS_REVIEW_PLAN.
        final List<StudentTask> safeTasks = tasks == null ? List.of() : List.copyOf(tasks);
        final List<StudyBlock> safeBlocks = blocks == null ? List.of() : List.copyOf(blocks);
        if (now == null || safeTasks.stream().anyMatch(task -> !task.sourceKind().equals("CLASS_PREP_PLAN")
                && !task.sourceKind().equals("CLASS_REVIEW_PLAN"))) {
            throw new IllegalArgumentException("class routine plan is invalid");
        }
        // The map detects duplicate task ids: tasks a, b, a give a map of size 2 against a list of
        // size 3, and the call throws. The block count must equal the task count, and each block
        // must name a task in the plan.
        final var byId = new java.util.HashMap<String, StudentTask>();
        safeTasks.forEach(task -> byId.put(task.id(), task));
        if (byId.size() != safeTasks.size() || safeBlocks.size() != safeTasks.size()
                || safeBlocks.stream().anyMatch(block -> !byId.containsKey(block.taskId()))) {
            throw new IllegalArgumentException("class routine tasks and blocks do not match");
        }
        // Prefixed to every block's feedback so the stale query and the block upsert can tell
        // routine blocks from blocks of any other origin.
        final String marker = "[CLASS-ROUTINE]";
        return database.write(connection -> {
            // The desired ids are the raw plan ids. They are checked by opaque only later, when
            // bound in the insert loop.
            final HashSet<String> desired = new HashSet<>(byId.keySet());
            // Collects completed routine tasks for every course as they stand at the start of this
            // write. Their blocks are skipped further down.
            final HashSet<String> completed = new HashSet<>();
            try (PreparedStatement query = connection.prepareStatement("""
                    SELECT id FROM task
                    WHERE source_kind IN ('CLASS_PREP_PLAN','CLASS_REVIEW_PLAN') AND state='COMPLETED'
                    """); ResultSet rows = query.executeQuery()) {
                while (rows.next()) completed.add(rows.getString(1));
            }
            final ArrayList<String> stale = new ArrayList<>();
            // Only open routine tasks with a routine block are candidates. Prep tasks are always
            // candidates, but review tasks only when due after now. So a past review that the new
            // plan drops is kept, while a dropped prep task is deleted whatever its due time.
            try (PreparedStatement query = connection.prepareStatement("""
                    SELECT t.id FROM task t JOIN study_block b ON b.task_id=t.id
                    WHERE t.source_kind IN ('CLASS_PREP_PLAN','CLASS_REVIEW_PLAN')
                      AND t.state!='COMPLETED' AND b.feedback LIKE ?
                      AND (t.source_kind='CLASS_PREP_PLAN' OR t.due_at>?)
                    """)) {
                query.setString(1, marker + "%");
                query.setString(2, now.toString());
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) if (!desired.contains(rows.getString(1))) stale.add(rows.getString(1));
                }
            }
            // The delete repeats the kind and state guards, so it cannot remove a completed task
            // or a task of another kind even if one is listed.
            try (PreparedStatement delete = connection.prepareStatement("""
                    DELETE FROM task WHERE id=?
                      AND source_kind IN ('CLASS_PREP_PLAN','CLASS_REVIEW_PLAN') AND state!='COMPLETED'
                    """)) {
                for (final String id : stale) { delete.setString(1, id); delete.addBatch(); }
                delete.executeBatch();
            }
            // New tasks start CONFIRMED with no confirmation required. The DO UPDATE applies only
            // when the stored row is a routine kind, so a task can switch between prep and review.
            // A completed task keeps its state while its other fields are still overwritten.
            try (PreparedStatement task = connection.prepareStatement("""
                    INSERT INTO task(id, course_id, title, source_kind, estimated_minutes, due_at, risk_score,
                                 requires_confirmation, state, rescue_offered_at, completed_at)
                    VALUES (?, ?, ?, ?, ?, ?, ?, 0, 'CONFIRMED', NULL, NULL)
                    ON CONFLICT(id) DO UPDATE SET course_id=excluded.course_id, title=excluded.title,
                        source_kind=excluded.source_kind, estimated_minutes=excluded.estimated_minutes,
                        due_at=excluded.due_at, risk_score=excluded.risk_score,
                        state=CASE WHEN task.state='COMPLETED' THEN task.state ELSE 'CONFIRMED' END
                    WHERE task.source_kind IN ('CLASS_PREP_PLAN','CLASS_REVIEW_PLAN')
                    """);
                 PreparedStatement block = connection.prepareStatement("""
                    INSERT INTO study_block(id, task_id, planned_start, planned_minutes, confirmed, feedback)
                    VALUES (?, ?, ?, ?, 0, ?)
                    ON CONFLICT(id) DO UPDATE SET planned_start=excluded.planned_start,
                        planned_minutes=excluded.planned_minutes, confirmed=0, feedback=excluded.feedback
                    WHERE study_block.feedback LIKE '[CLASS-ROUTINE]%'
                    """)) {
                // Every planned task is upserted, including those already completed. For those,
                // only the state is kept by the CASE above.
                for (final StudentTask item : safeTasks) {
                    task.setString(1, opaque(item.id()));
                    task.setString(2, opaque(item.courseId()));
                    task.setString(3, item.title());
                    task.setString(4, item.sourceKind());
                    task.setInt(5, item.estimatedMinutes());
                    task.setString(6, item.dueAt().toString());
                    task.setInt(7, item.riskScore());
                    task.addBatch();
                }
                for (final StudyBlock item : safeBlocks) {
                    // A completed task's block keeps its stored time and length instead of being
                    // moved by the new plan.
                    if (completed.contains(item.taskId())) continue;
                    block.setString(1, opaque(item.id()));
                    block.setString(2, opaque(item.taskId()));
                    block.setString(3, item.plannedStart().toString());
                    block.setInt(4, item.plannedMinutes());
                    // Block feedback becomes the marker followed by the plan's text: prep becomes
                    // [CLASS-ROUTINE]prep. Conflicting blocks are overwritten only when they
                    // already carry the marker, and each written block is reset to unconfirmed.
                    block.setString(5, marker + item.feedback());
                    block.addBatch();
                }
                // The task batch runs before the block batch, so blocks are written after their
                // tasks.
                task.executeBatch(); block.executeBatch();
            }
            // Returns the number of planned tasks, whether or not each caused an insert or an
            // update.
            return safeTasks.size();
        }).join();
    }

    /** Replaces only regenerable assignment-derived route tasks. */
    public void reconcileAssignmentPlan(final List<StudentTask> tasks, final List<StudyBlock> blocks) {
        // Unlike the other reconcile methods, tasks and blocks must be non-null here. Any task not
        // of kind ASSIGNMENT_PLAN rejects the whole plan before the database is touched.
        if (tasks.stream().anyMatch(task -> !"ASSIGNMENT_PLAN".equals(task.sourceKind()))) {
            throw new IllegalArgumentException("only assignment plan tasks can be reconciled");
        }
        // Ids present in the new plan. An existing task named here is never made stale, even if
        // its blocks change.
        final Set<String> generated = new HashSet<>();
        tasks.forEach(task -> generated.add(task.id()));
        database.write(connection -> {
            // Two maps built from one query: id to signature, to detect edits, and id to stored
            // state, to decide which tasks are protected from changes.
            final HashMap<String, String> existingTasks = new HashMap<>();
            final HashMap<String, String> existingTaskStates = new HashMap<>();
            try (PreparedStatement query = connection.prepareStatement("""
                    SELECT id, course_id, title, estimated_minutes, due_at, risk_score, state
                    FROM task WHERE source_kind='ASSIGNMENT_PLAN'
                    """); ResultSet rows = query.executeQuery()) {
                while (rows.next()) {
                    // taskSignature joins only course, title, minutes and due time. A change of
                    // risk score or state alone leaves the signature equal, so it does not count
                    // as a change.
                    existingTasks.put(rows.getString(1), taskSignature(rows.getString(2), rows.getString(3),
                            rows.getInt(4), rows.getString(5), rows.getInt(6), rows.getString(7)));
                    existingTaskStates.put(rows.getString(1), rows.getString(7));
                }
            }
            // Block ids of every kind are loaded, so a planned block is inserted only when its id
            // is new or its task changed.
            final HashSet<String> existingBlocks = new HashSet<>();
            try (PreparedStatement query = connection.prepareStatement("SELECT id FROM study_block");
                 ResultSet rows = query.executeQuery()) {
                while (rows.next()) existingBlocks.add(rows.getString(1));
            }
            // A task counts as changed when it is new, because a missing signature never equals
            // the expected one, or when its signature differs. Tasks in progress, completed or
            // postponed are never changed. Example: a task whose due time moved and whose state is
            // CONFIRMED is added.
            final HashSet<String> changedTasks = new HashSet<>();
            for (final StudentTask task : tasks) {
                final String current = existingTasks.get(task.id());
                final String expected = taskSignature(task.courseId(), task.title(),
                        task.estimatedMinutes(), task.dueAt().toString(), task.riskScore(), task.state().name());
                final String currentState = existingTaskStates.get(task.id());
                final boolean protectedState = "IN_PROGRESS".equals(currentState)
                        || "COMPLETED".equals(currentState) || "POSTPONED".equals(currentState);
                if (!expected.equals(current) && !protectedState) changedTasks.add(task.id());
            }
            // Collects the assignment ids behind changed tasks, read from their blocks' feedback.
            // Only tasks tied to one of these assignments can be retired below.
            final HashSet<String> changedAssignments = new HashSet<>();
            for (final StudyBlock block : blocks) {
                if (changedTasks.contains(block.taskId())) assignmentIdFromFeedback(block.feedback())
                        .ifPresent(changedAssignments::add);
            }
            // The LEFT JOIN gives one row per block, and a task without blocks gives NULL block
            // columns. getInt returns 0 for a NULL confirmed, but assignmentIdFromFeedback(null)
            // is empty, so a task without blocks never becomes stale.
            final ArrayList<String> stale = new ArrayList<>();
            try (PreparedStatement query = connection.prepareStatement("""
                    SELECT t.id, t.state, b.confirmed, b.feedback
                    FROM task t LEFT JOIN study_block b ON b.task_id=t.id
                    WHERE t.source_kind='ASSIGNMENT_PLAN' AND t.state!='COMPLETED'
                    """); ResultSet rows = query.executeQuery()) {
                while (rows.next()) {
                    final String taskId = rows.getString(1);
                    final String state = rows.getString(2);
                    final java.util.Optional<String> assignmentId = assignmentIdFromFeedback(rows.getString(4));
                    // A task is stale only if all of these hold: it is missing from the new plan,
                    // its block is unconfirmed, it is not in progress or postponed, and its
                    // assignment changed. Tasks of assignments whose plan stayed the same are left
                    // alone.
                    if (!generated.contains(taskId) && rows.getInt(3) == 0
                            && !"IN_PROGRESS".equals(state) && !"POSTPONED".equals(state)
                            && assignmentId.filter(changedAssignments::contains).isPresent()) stale.add(taskId);
                }
            }
            // Stale tasks are not deleted. Their unconfirmed blocks are removed, and the task is
            // marked COMPLETED only when it is CONFIRMED and no confirmed block remains. No
            // completion event is written, so undoCompletion cannot restore these.
            try (PreparedStatement deleteBlocks = connection.prepareStatement("""
                    DELETE FROM study_block WHERE task_id=? AND confirmed=0
                    """); PreparedStatement complete = connection.prepareStatement("""
                    UPDATE task SET state='COMPLETED', completed_at=?
                    WHERE id=? AND state='CONFIRMED' AND NOT EXISTS (
                        SELECT 1 FROM study_block WHERE task_id=? AND confirmed=1)
                    """)) {
                for (final String id : stale) {
                    deleteBlocks.setString(1, id); deleteBlocks.addBatch();
                    // One timestamp is taken per stale task, so tasks retired in the same call may
                    // differ slightly in completed_at.
                    complete.setString(1, Instant.now().toString());
                    complete.setString(2, id); complete.setString(3, id); complete.addBatch();
                }
                deleteBlocks.executeBatch(); complete.executeBatch();
            }
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO task(id, course_id, title, source_kind, estimated_minutes, due_at, risk_score,
                                 requires_confirmation, state, rescue_offered_at, completed_at)
                    VALUES (?, ?, ?, 'ASSIGNMENT_PLAN', ?, ?, ?, 0, 'CONFIRMED', ?, NULL)
                    ON CONFLICT(id) DO UPDATE SET title=excluded.title, estimated_minutes=excluded.estimated_minutes,
                        due_at=excluded.due_at, risk_score=excluded.risk_score,
                        state=CASE WHEN task.state IN ('COMPLETED','POSTPONED','IN_PROGRESS')
                            THEN task.state ELSE excluded.state END,
                        rescue_offered_at=excluded.rescue_offered_at
                    """)) {
                // Protected tasks are skipped entirely, so their title, minutes and due time stay
                // as the user left them. The CASE in the SQL keeps the same protection for rows
                // that were not in the state map.
                for (final StudentTask task : tasks) {
                    final String existingState = existingTaskStates.get(task.id());
                    if ("IN_PROGRESS".equals(existingState) || "COMPLETED".equals(existingState)
                            || "POSTPONED".equals(existingState)) continue;
                    // Inserts always store CONFIRMED, and the conflicting update uses that same
                    // literal through excluded.state. The plan task's own state is never bound.
                    // course_id is set only on insert.
                    statement.setString(1, task.id());
                    statement.setString(2, task.courseId());
                    statement.setString(3, task.title());
                    statement.setInt(4, task.estimatedMinutes());
                    statement.setString(5, task.dueAt().toString());
                    statement.setInt(6, task.riskScore());
                    // The rescue flag becomes the current time or NULL, like in save(StudentTask).
                    // An update overwrites a previous rescue timestamp.
                    statement.setString(7, task.rescueOffered() ? Instant.now().toString() : null);
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            // The conflicting update applies only while the stored block is unconfirmed, so a
            // block the user confirmed keeps its time, length and feedback. The confirmed column
            // is set only on insert.
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO study_block(id, task_id, planned_start, planned_minutes, confirmed, feedback)
                    VALUES (?, ?, ?, ?, ?, ?)
                    ON CONFLICT(id) DO UPDATE SET planned_start=excluded.planned_start,
                        planned_minutes=excluded.planned_minutes, feedback=excluded.feedback
                    WHERE study_block.confirmed=0
                    """)) {
                for (final StudyBlock block : blocks) {
                    // Blocks of unchanged tasks whose ids already exist are not sent at all, so
                    // their stored times survive a rerun with the same plan.
                    if (changedTasks.contains(block.taskId()) || !existingBlocks.contains(block.id())) {
                        statement.setString(1, block.id());
                        statement.setString(2, block.taskId());
                        statement.setString(3, block.plannedStart().toString());
                        statement.setInt(4, block.plannedMinutes());
                        statement.setInt(5, block.confirmed() ? 1 : 0);
                        statement.setString(6, block.feedback());
                        statement.addBatch();
                    }
                }
                statement.executeBatch();
            }
            return null;
        }).join();
    }

    /**
     * Fields are joined with LIST_SEPARATOR: course c1, title Essay, 90 minutes and a due time
     * give c1, Essay, 90 and the due text separated by that character.
     */
    private static String taskSignature(final String courseId, final String title, final int minutes,
            final String dueAt, final int riskScore, final String state) {
        return String.join(LIST_SEPARATOR, courseId, title, Integer.toString(minutes), dueAt);
    }

    /**
     * Reads the id between the assignment: prefix and the first ;phase: after it. For
     * assignment:hw3;phase:draft the result is hw3.
     */
    private static java.util.Optional<String> assignmentIdFromFeedback(final String feedback) {
        if (feedback == null || !feedback.startsWith("assignment:")) return java.util.Optional.empty();
        // The search starts after the prefix, so a ;phase: inside the prefix itself cannot be
        // found.
        final int end = feedback.indexOf(";phase:", "assignment:".length());
        // This rejects both a missing marker, where indexOf gives -1, and an empty id such as
        // assignment:;phase:x, where the marker starts right at the prefix end.
        if (end <= "assignment:".length()) return java.util.Optional.empty();
        return java.util.Optional.of(feedback.substring("assignment:".length(), end));
    }

    /** Returns active study blocks in time order for local Today presentation. */
    public List<PlannedStudyBlock> plannedStudyBlocks(final Instant from, final Instant until) throws Exception {
        // Both window ends are inclusive. Blocks of completed or postponed tasks are left out, and
        // equal start times fall back to higher risk and then block id. Exceptions from read are
        // not wrapped here.
        return database.read(connection -> {
            final ArrayList<PlannedStudyBlock> result = new ArrayList<>();
            try (PreparedStatement query = connection.prepareStatement("""
                    SELECT b.id, b.task_id, t.course_id, t.title, b.planned_start,
                           b.planned_minutes, b.confirmed, t.due_at, t.risk_score, t.source_kind
                    FROM study_block b JOIN task t ON t.id=b.task_id
                    WHERE t.state NOT IN ('COMPLETED','POSTPONED') AND b.planned_start>=? AND b.planned_start<=?
                    ORDER BY b.planned_start, t.risk_score DESC, b.id
                    """)) {
                query.setString(1, from.toString());
                query.setString(2, until.toString());
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) {
                        result.add(plannedStudyBlock(rows));
                    }
                }
            }
            return List.copyOf(result);
        });
    }

    /** Returns the earliest active block for one task. */
    public Optional<PlannedStudyBlock> plannedStudyBlockForTask(final String taskId) throws Exception {
        // The id is checked before read is called, so a malformed id throws
        // IllegalArgumentException directly to the caller.
        final String safeTaskId = opaque(taskId);
        return database.read(connection -> {
            try (PreparedStatement query = connection.prepareStatement("""
                    SELECT b.id, b.task_id, t.course_id, t.title, b.planned_start,
                           b.planned_minutes, b.confirmed, t.due_at, t.risk_score, t.source_kind
                    FROM study_block b JOIN task t ON t.id=b.task_id
                    WHERE b.task_id=? AND t.state NOT IN ('COMPLETED','POSTPONED')
                    ORDER BY b.planned_start, b.id LIMIT 1
                    """)) {
                query.setString(1, safeTaskId);
                try (ResultSet rows = query.executeQuery()) {
                    return rows.next() ? Optional.of(plannedStudyBlock(rows)) : Optional.empty();
                }
            }
        });
    }

    /**
     * The column positions must match the SELECT lists of both plannedStudyBlocks and
     * plannedStudyBlockForTask, which are identical. Only CALENDAR_FIXED blocks are reported as
     * not completable.
     */
    private static PlannedStudyBlock plannedStudyBlock(final ResultSet rows) throws Exception {
        final String sourceKind = rows.getString(10);
        return new PlannedStudyBlock(rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4),
                Instant.parse(rows.getString(5)), rows.getInt(6), rows.getInt(7) == 1,
                Instant.parse(rows.getString(8)), rows.getInt(9), !"CALENDAR_FIXED".equals(sourceKind), sourceKind);
    }

    /** Returns blocks that the assignment planner must treat as occupied capacity. */
    public List<AssignmentPlanningService.OccupiedInterval> schedulingConstraints() throws Exception {
        // Counts every open non-assignment block as occupied, plus assignment blocks only once
        // confirmed. Unconfirmed assignment blocks are the ones reconcileAssignmentPlan may still
        // move, so they are not treated as fixed capacity.
        return database.read(connection -> {
            final ArrayList<AssignmentPlanningService.OccupiedInterval> result = new ArrayList<>();
            try (PreparedStatement query = connection.prepareStatement("""
                    SELECT b.id, b.planned_start, b.planned_minutes
                    FROM study_block b JOIN task t ON t.id=b.task_id
                    WHERE t.state NOT IN ('COMPLETED','POSTPONED')
                      AND (t.source_kind!='ASSIGNMENT_PLAN' OR b.confirmed=1)
                    ORDER BY b.planned_start, b.id
                    """); ResultSet rows = query.executeQuery()) {
                while (rows.next()) {
                    // The end is start plus the planned length: a block at 09:00 with 45 minutes
                    // occupies up to 09:45.
                    final Instant start = Instant.parse(rows.getString(2));
                    result.add(new AssignmentPlanningService.OccupiedInterval(rows.getString(1), start,
                            start.plus(rows.getInt(3), java.time.temporal.ChronoUnit.MINUTES)));
                }
            }
            return List.copyOf(result);
        });
    }

    /** Marks a task complete without completion evidence. */
    public void completeTask(final String taskId, final Instant completedAt) {
        // Uses kind NONE with no asset and no note, which passes every evidence check in the full
        // overload.
        completeTask(taskId, completedAt, "NONE", null, null);
    }

    /** Records a traceable completion without erasing the prior task state. */
    public void completeTask(final String taskId, final Instant completedAt, final String evidenceKind,
            final String evidenceAssetId, final String receiptNote) {
        // Whitespace is stripped and the kind uppercased with Locale.ROOT, so " file " becomes
        // FILE. A null kind counts as NONE.
        final String kind = evidenceKind == null ? "NONE" : evidenceKind.strip().toUpperCase(java.util.Locale.ROOT);
        if (!Set.of("NONE", "FILE", "RECEIPT").contains(kind)) throw new IllegalArgumentException("invalid evidence kind");
        // A blank note is treated as absent, so it cannot count as receipt evidence.
        final String note = receiptNote == null || receiptNote.isBlank() ? null : receiptNote.strip();
        // Each evidence kind must match its data exactly: FILE if and only if an asset id is
        // given, RECEIPT if and only if a note is given. So NONE with a note, FILE with no asset,
        // and RECEIPT with an asset id all throw.
        if (("FILE".equals(kind)) != (evidenceAssetId != null && !evidenceAssetId.isBlank())
                || ("RECEIPT".equals(kind)) != (note != null)) {
            throw new IllegalArgumentException("completion evidence is incomplete");
        }
        database.write(connection -> {
            // The id check runs inside the write, so a malformed id throws out of write before any
            // row is read.
            final String id = opaque(taskId);
            final String previous;
            try (PreparedStatement query = connection.prepareStatement("SELECT state FROM task WHERE id=?")) {
                query.setString(1, id);
                try (ResultSet row = query.executeQuery()) {
                    // An unknown task aborts the write with IllegalArgumentException before any
                    // event is written.
                    if (!row.next()) throw new IllegalArgumentException("task does not exist");
                    previous = row.getString(1);
                }
            }
            // Completing an already completed task returns without writing an event, so repeated
            // calls leave one completion record.
            if ("COMPLETED".equals(previous)) return null;
            // The event keeps the state the task had before completion, which undoCompletion
            // writes back later.
            try (PreparedStatement event = connection.prepareStatement("""
                    INSERT INTO task_completion_event(id, task_id, previous_state, evidence_kind,
                                                      evidence_asset_id, receipt_note, completed_at)
                    VALUES (?, ?, ?, ?, ?, ?, ?)
                    """)) {
                event.setString(1, "completion-" + UUID.randomUUID());
                event.setString(2, id);
                event.setString(3, previous);
                event.setString(4, kind);
                // The asset id is stored only for FILE. The checks above already require it to be
                // absent for the other kinds.
                event.setString(5, "FILE".equals(kind) ? evidenceAssetId : null);
                event.setString(6, note);
                event.setString(7, completedAt.toString());
                event.executeUpdate();
            }
            if ("FILE".equals(kind)) {
                // INSERT OR IGNORE makes a conflicting attachment row a silent no-op instead of
                // failing the completion.
                try (PreparedStatement attachment = connection.prepareStatement("""
                        INSERT OR IGNORE INTO task_attachment(id, task_id, asset_id, purpose, attached_at)
                        VALUES (?, ?, ?, 'COMPLETION_EVIDENCE', ?)
                        """)) {
                    attachment.setString(1, "task-attachment-" + UUID.randomUUID());
                    attachment.setString(2, id);
                    attachment.setString(3, evidenceAssetId);
                    attachment.setString(4, completedAt.toString());
                    attachment.executeUpdate();
                }
            }
            // Updated last, after the event and attachment rows, so the task is marked completed
            // only once its history row has been written in this write.
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE task SET state='COMPLETED', completed_at=? WHERE id=?")) {
                statement.setString(1, completedAt.toString());
                statement.setString(2, id);
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /** Returns completions whose undo window remains open. */
    public List<RecentCompletion> recentCompletions(final Instant since) {
        // Returns events that have not been undone and that happened at or after since, newest
        // first. The join to task leaves out events whose task row no longer exists.
        try {
            return database.read(connection -> {
                final ArrayList<RecentCompletion> result = new ArrayList<>();
                try (PreparedStatement query = connection.prepareStatement("""
                        SELECT e.id, e.task_id, t.course_id, t.title, t.source_kind, e.evidence_kind,
                               e.evidence_asset_id, e.receipt_note, e.completed_at
                        FROM task_completion_event e JOIN task t ON t.id=e.task_id
                        WHERE e.undone_at IS NULL AND e.completed_at>=?
                        ORDER BY e.completed_at DESC
                        """)) {
                    query.setString(1, since.toString());
                    try (ResultSet rows = query.executeQuery()) {
                        while (rows.next()) {
                            result.add(new RecentCompletion(rows.getString(1), rows.getString(2), rows.getString(3),
                                    rows.getString(4), rows.getString(5), rows.getString(6), rows.getString(7),
                                    rows.getString(8), Instant.parse(rows.getString(9))));
                        }
                    }
                }
                return List.copyOf(result);
            });
        } catch (final Exception failure) {
            throw new IllegalStateException("recent completions unavailable", failure);
        }
    }

    /** Locks at most one explicit daily commitment for one local date. */
    public void saveDailyCommitment(final LocalDate date, final StudentTask task, final Instant now) {
        // A null date or task makes this a silent no-op. now is not checked here.
        if (date == null || task == null) return;
        database.write(connection -> {
            // One row per date. On conflict, the committed task is replaced only if the current
            // one is COMPLETED, otherwise the existing commitment stays. updated_at always moves,
            // while committed_at keeps its first value. If the committed task row no longer
            // exists, the subquery is NULL and the old commitment is kept.
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO daily_task_commitment(commitment_date, task_id, estimated_minutes, committed_at, updated_at)
                    VALUES (?, ?, ?, ?, ?)
                    ON CONFLICT(commitment_date) DO UPDATE SET
                        task_id=CASE WHEN (SELECT state FROM task WHERE id=daily_task_commitment.task_id)='COMPLETED'
                                     THEN excluded.task_id ELSE daily_task_commitment.task_id END,
                        estimated_minutes=CASE WHEN (SELECT state FROM task WHERE id=daily_task_commitment.task_id)='COMPLETED'
                                               THEN excluded.estimated_minutes ELSE daily_task_commitment.estimated_minutes END,
                        updated_at=excluded.updated_at
                    """)) {
                statement.setString(1, date.toString());
                statement.setString(2, task.id());
                statement.setInt(3, task.estimatedMinutes());
                statement.setString(4, now.toString());
                statement.setString(5, now.toString());
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Returns the committed task id only while that task exists and is not completed. A finished
     * commitment reads as empty, even though its row stays.
     */
    public Optional<String> dailyCommitmentTaskId(final LocalDate date) {
        try {
            return database.read(connection -> {
                try (PreparedStatement query = connection.prepareStatement("""
                        SELECT c.task_id FROM daily_task_commitment c JOIN task t ON t.id=c.task_id
                        WHERE c.commitment_date=? AND t.state!='COMPLETED'
                        """)) {
                    query.setString(1, date.toString());
                    try (ResultSet row = query.executeQuery()) {
                        return row.next() ? Optional.of(row.getString(1)) : Optional.empty();
                    }
                }
            });
        } catch (final Exception failure) {
            throw new IllegalStateException("daily commitment unavailable", failure);
        }
    }

    /** Replaces one unchanged daily commitment with a confirmed task. */
    public boolean replaceDailyCommitment(final LocalDate date, final String expectedTaskId,
            final StudentTask replacement, final Instant now) {
        // Invalid input returns false without touching the database, the same result as a lost
        // compare-and-set.
        if (date == null || expectedTaskId == null || expectedTaskId.isBlank() || replacement == null || now == null)
            return false;
        return database.write(connection -> {
            // Works as a compare-and-set: the row changes only if the date still holds
            // expectedTaskId and the replacement exists in state CONFIRMED. committed_at is reset
            // to now because a new task is committed.
            try (PreparedStatement statement = connection.prepareStatement("""
                    UPDATE daily_task_commitment
                    SET task_id=?, estimated_minutes=?, committed_at=?, updated_at=?
                    WHERE commitment_date=? AND task_id=?
                      AND EXISTS (SELECT 1 FROM task WHERE id=? AND state='CONFIRMED')
                    """)) {
                statement.setString(1, replacement.id());
                statement.setInt(2, replacement.estimatedMinutes());
                statement.setString(3, now.toString());
                statement.setString(4, now.toString());
                statement.setString(5, date.toString());
                statement.setString(6, expectedTaskId);
                statement.setString(7, replacement.id());
                // True only when exactly one row was updated. A changed commitment or an
                // unconfirmed replacement returns false.
                return statement.executeUpdate() == 1;
            }
        }).join();
    }

    /** Restores the immediately preserved previous state when its event remains open. */
    public boolean undoCompletion(final String eventId, final Instant undoneAt) {
        // Three steps in one write: read the open event, restore the task, then close the event. A
        // step that finds nothing returns false.
        return database.write(connection -> {
            final String taskId;
            final String previous;
            try (PreparedStatement query = connection.prepareStatement(
                    "SELECT task_id, previous_state FROM task_completion_event WHERE id=? AND undone_at IS NULL")) {
                // The event id is checked inside the write, so a malformed id throws rather than
                // returning false.
                query.setString(1, opaque(eventId));
                try (ResultSet row = query.executeQuery()) {
                    if (!row.next()) return false;
                    taskId = row.getString(1);
                    previous = row.getString(2);
                }
            }
            try (PreparedStatement updateTask = connection.prepareStatement(
                    "UPDATE task SET state=?, completed_at=NULL WHERE id=? AND state='COMPLETED'")) {
                updateTask.setString(1, previous);
                updateTask.setString(2, taskId);
                if (updateTask.executeUpdate() != 1) return false;
            }
            try (PreparedStatement updateEvent = connection.prepareStatement(
                    "UPDATE task_completion_event SET undone_at=? WHERE id=? AND undone_at IS NULL")) {
                updateEvent.setString(1, undoneAt.toString());
                updateEvent.setString(2, opaque(eventId));
                return updateEvent.executeUpdate() == 1;
            }
        }).join();
    }

    /** Recently completed task with one optional recorded evidence reference. */
    public record RecentCompletion(String eventId, String taskId, String courseId, String taskTitle,
            String sourceKind, String evidenceKind, String evidenceAssetId, String receiptNote, Instant completedAt) {}

    /** One durable asset attached to a task. */
    public record TaskAttachment(String id, String taskId, String assetId, String purpose, String title,
            Instant attachedAt) {}

    /** Non-destructive completion or undo event. */
    public record CompletionHistory(String eventId, String evidenceKind, Instant completedAt, Instant undoneAt) {}

    /** Returns attachments in newest-first order for local detail views. */
    public List<TaskAttachment> taskAttachments(final String taskId) {
        // The inner join leaves out attachments whose learning_asset row is missing. The taskId
        // argument, not a column, fills each record's task id.
        try {
            return database.read(connection -> {
                final ArrayList<TaskAttachment> result = new ArrayList<>();
                try (PreparedStatement query = connection.prepareStatement("""
                        SELECT a.id, a.asset_id, a.purpose, l.title, a.attached_at
                        FROM task_attachment a JOIN learning_asset l ON l.id=a.asset_id
                        WHERE a.task_id=? ORDER BY a.attached_at DESC
                        """)) {
                    query.setString(1, opaque(taskId));
                    try (ResultSet rows = query.executeQuery()) {
                        while (rows.next()) result.add(new TaskAttachment(rows.getString(1), taskId, rows.getString(2),
                                rows.getString(3), rows.getString(4), Instant.parse(rows.getString(5))));
                    }
                }
                return List.copyOf(result);
            });
        } catch (final Exception failure) { throw new IllegalStateException("task attachments unavailable", failure); }
    }

    /** Returns completion and undo events without deleting their history. */
    public List<CompletionHistory> completionHistory(final String taskId) {
        // Undone events are kept and returned with their undo time, and open events carry a null
        // undoneAt.
        try {
            return database.read(connection -> {
                final ArrayList<CompletionHistory> result = new ArrayList<>();
                try (PreparedStatement query = connection.prepareStatement("""
                        SELECT id, evidence_kind, completed_at, undone_at FROM task_completion_event
                        WHERE task_id=? ORDER BY completed_at DESC
                        """)) {
                    query.setString(1, opaque(taskId));
                    try (ResultSet rows = query.executeQuery()) {
                        while (rows.next()) result.add(new CompletionHistory(rows.getString(1), rows.getString(2),
                                Instant.parse(rows.getString(3)), rows.getString(4) == null ? null
                                        : Instant.parse(rows.getString(4))));
                    }
                }
                return List.copyOf(result);
            });
        } catch (final Exception failure) { throw new IllegalStateException("completion history unavailable", failure); }
    }

    /** Completes fixed imported events locally after their time has elapsed. */
    public int completeElapsedFixedEvents(final Instant now) {
        // Completes every open, non-postponed import whose end is at or before now, and returns
        // how many rows changed. No completion event is recorded, so these completions do not
        // appear in recentCompletions.
        return database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    UPDATE task SET state='COMPLETED', completed_at=?
                    WHERE source_kind='CALENDAR_FIXED' AND state NOT IN ('COMPLETED','POSTPONED') AND due_at<=?
                    """)) {
                statement.setString(1, now.toString());
                statement.setString(2, now.toString());
                return statement.executeUpdate();
            }
        }).join();
    }

    /** Student-owned Today projection for a study block. */
    public record PlannedStudyBlock(String id, String taskId, String courseId, String taskTitle,
            Instant plannedStart, int plannedMinutes, boolean confirmed, Instant taskDueAt, int riskScore,
            boolean completable, String sourceKind) {}

    /** Saves a tutor session or refreshes its update time. */
    public void saveTutorSession(final String id, final String courseId, final String pageContext,
            final Instant createdAt) {
        // On conflict only updated_at changes, so course and page context keep the values from the
        // first save. A new row uses createdAt for both timestamps.
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO tutor_session(id, course_id, page_context, created_at, updated_at)
                    VALUES (?, ?, ?, ?, ?)
                    ON CONFLICT(id) DO UPDATE SET updated_at=excluded.updated_at
                    """)) {
                statement.setString(1, opaque(id));
                statement.setString(2, opaque(courseId));
                statement.setString(3, pageContext);
                statement.setString(4, createdAt.toString());
                statement.setString(5, createdAt.toString());
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /** Saves one guided Homework session. */
    public void saveTutorSession(final cn.norlator.core.student.TutorSessionView session) {
        // page_context is always homework, which is what recentTutorSessions filters on. status is
        // ACTIVE only on insert, and later saves do not change course_id or status.
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO tutor_session(id, course_id, page_context, mode, phase, title, task_id,
                                              solution_unlocked, status, created_at, updated_at)
                    VALUES (?, ?, 'homework', ?, ?, ?, ?, ?, 'ACTIVE', ?, ?)
                    ON CONFLICT(id) DO UPDATE SET mode=excluded.mode, phase=excluded.phase, title=excluded.title,
                        task_id=excluded.task_id, solution_unlocked=excluded.solution_unlocked,
                        updated_at=excluded.updated_at
                    """)) {
                statement.setString(1, opaque(session.id()));
                statement.setString(2, opaque(session.courseId()));
                statement.setString(3, session.mode().name());
                statement.setString(4, session.phase().name());
                statement.setString(5, session.title());
                // A null or blank task id is stored as NULL rather than validated.
                statement.setString(6, session.taskId() == null || session.taskId().isBlank()
                        ? null : opaque(session.taskId()));
                statement.setInt(7, session.solutionUnlocked() ? 1 : 0);
                statement.setString(8, session.updatedAt().toString());
                statement.setString(9, session.updatedAt().toString());
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /** User-selected Homework context. */
    public void attachTutorAsset(final String sessionId, final String assetId, final boolean selected,
            final Instant now) {
        // One row per session and asset pair. Repeating the call changes only selected_for_ai, and
        // attached_at keeps the first time.
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO tutor_attachment(session_id, asset_id, selected_for_ai, attached_at)
                    VALUES (?, ?, ?, ?) ON CONFLICT(session_id, asset_id) DO UPDATE SET selected_for_ai=excluded.selected_for_ai
                    """)) {
                statement.setString(1, opaque(sessionId)); statement.setString(2, opaque(assetId));
                statement.setInt(3, selected ? 1 : 0); statement.setString(4, now.toString());
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /** Returns recent Student-owned Homework sessions without reading another product domain. */
    public List<cn.norlator.core.student.TutorSessionView> recentTutorSessions(final int limit) {
        // The limit is checked before read, so a bad limit throws IllegalArgumentException
        // unwrapped.
        if (limit < 1 || limit > 100) throw new IllegalArgumentException("tutor history limit is invalid");
        try {
            return database.read(connection -> {
                final ArrayList<cn.norlator.core.student.TutorSessionView> result = new ArrayList<>();
                try (PreparedStatement statement = connection.prepareStatement("""
                        SELECT id, course_id, mode, phase, title, task_id, solution_unlocked, updated_at
                        FROM tutor_session WHERE page_context='homework' ORDER BY updated_at DESC LIMIT ?
                        """)) {
                    statement.setInt(1, limit);
                    try (ResultSet rows = statement.executeQuery()) {
                        // Mode and phase are restored by enum name, and an unknown name fails the
                        // whole read as IllegalStateException.
                        while (rows.next()) result.add(new cn.norlator.core.student.TutorSessionView(
                                rows.getString(1), rows.getString(2),
                                cn.norlator.core.student.HomeworkTutorMode.valueOf(rows.getString(3)),
                                cn.norlator.core.student.TutorPhase.valueOf(rows.getString(4)), rows.getString(5),
                                rows.getString(6), rows.getInt(7) == 1, Instant.parse(rows.getString(8))));
                    }
                }
                return List.copyOf(result);
            });
        } catch (final Exception failure) { throw new IllegalStateException("tutor history unavailable", failure); }
    }

    /** Student-owned tutor exchange projection. */
    public record TutorTurnView(String role, String integrityClassification, String content, Instant createdAt) {}

    /** Returns persisted turns for one owned tutor session. */
    public List<TutorTurnView> tutorTurns(final String sessionId) {
        // Turns sort by created_at, and id breaks ties for turns stored with the same timestamp.
        try {
            return database.read(connection -> {
                final ArrayList<TutorTurnView> result = new ArrayList<>();
                try (PreparedStatement statement = connection.prepareStatement("""
                        SELECT role, integrity_classification, raw_content, created_at FROM tutor_turn
                        WHERE session_id=? ORDER BY created_at, id
                        """)) {
                    statement.setString(1, opaque(sessionId));
                    try (ResultSet rows = statement.executeQuery()) {
                        while (rows.next()) {
                            result.add(new TutorTurnView(rows.getString(1), rows.getString(2), rows.getString(3),
                                    Instant.parse(rows.getString(4))));
                        }
                    }
                }
                return List.copyOf(result);
            });
        } catch (final Exception failure) {
            throw new IllegalStateException("tutor turns unavailable", failure);
        }
    }

    /** Records explicit cloud consent for one tutor session. */
    public void recordTutorConsent(final String sessionId, final Instant now) {
        // The consent id is derived from the session id, so each session has one row. Granting
        // again refreshes granted_at and clears any withdrawal.
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO consent_record(id, purpose, policy_version, granted_at)
                    VALUES (?, 'HOMEWORK_TUTOR_CLOUD', '1', ?)
                    ON CONFLICT(id) DO UPDATE SET granted_at=excluded.granted_at, withdrawn_at=NULL
                    """)) {
                statement.setString(1, "tutor-consent-" + opaque(sessionId)); statement.setString(2, now.toString());
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /** Records the single explicit approval required for classroom cloud processing. */
    public void recordClassroomConsent(final Instant now) {
        // A fixed id keeps a single classroom consent row. Re-granting reuses it and clears
        // withdrawn_at.
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO consent_record(id, purpose, policy_version, granted_at)
                    VALUES ('classroom-consent', 'CLASSROOM_CLOUD_PROCESSING', '1', ?)
                    ON CONFLICT(id) DO UPDATE SET granted_at=excluded.granted_at, withdrawn_at=NULL
                    """)) { statement.setString(1, now.toString()); statement.executeUpdate(); }
            return null;
        }).join();
    }

    /** Returns whether classroom data can be sent to an external provider. */
    public boolean classroomCloudConsentGranted() {
        // True as soon as any row with this purpose is not withdrawn.
        try {
            return database.read(connection -> {
                try (PreparedStatement statement = connection.prepareStatement("""
                        SELECT granted_at FROM consent_record
                        WHERE purpose='CLASSROOM_CLOUD_PROCESSING' AND withdrawn_at IS NULL
                        """); ResultSet rows = statement.executeQuery()) { return rows.next(); }
            });
        } catch (final Exception failure) { throw new IllegalStateException("classroom consent state unavailable", failure); }
    }

    /** Stores one textual tutor turn under the bounded local raw-content retention policy. */
    public void saveTutorTurn(final String id, final String sessionId, final String role,
            final String integrityClassification, final String rawContent, final Instant createdAt,
            final boolean outputReplaced) {
        // Expiry is twelve calendar months after creation, computed in UTC. plusMonths moves to
        // the last valid day when the target month is shorter.
        final Instant expiresAt = createdAt.atZone(java.time.ZoneOffset.UTC).plusMonths(12L).toInstant();
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO tutor_turn(
                        id, session_id, role, integrity_classification, raw_content,
                        created_at, expires_at, output_replaced
                    ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                    """)) {
                // Insert only, with both ids checked by opaque. expires_at is what
                // deleteExpiredTutorTurns later compares against.
                statement.setString(1, opaque(id));
                statement.setString(2, opaque(sessionId));
                statement.setString(3, role);
                statement.setString(4, integrityClassification);
                statement.setString(5, rawContent);
                statement.setString(6, createdAt.toString());
                statement.setString(7, expiresAt.toString());
                statement.setInt(8, outputReplaced ? 1 : 0);
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /** Stores every sentence-level citation with immutable source values. */
    public void saveCitations(final String ownerType, final String ownerId,
            final List<CitedSentence> sentences) {
        // Sentences are stored by list position. An empty list sends an empty batch and writes
        // nothing.
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO citation(
                        id, owner_type, owner_id, sentence_ordinal, sentence_text, label,
                        source_id, source_hash, source_material_version, source_locator, quote_span, stale
                    ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """)) {
                for (int ordinal = 0; ordinal < sentences.size(); ordinal++) {
                    final CitedSentence sentence = sentences.get(ordinal);
                    final Citation citation = sentence.citation();
                    final SourceRef source = citation.source();
                    // The row id is built from the owner: type Answer, owner a1 and ordinal 2 give
                    // answer-a1-2, which must pass opaque. toLowerCase here uses the default
                    // locale.
                    statement.setString(1, opaque(ownerType.toLowerCase() + "-" + ownerId + "-" + ordinal));
                    statement.setString(2, ownerType);
                    statement.setString(3, opaque(ownerId));
                    statement.setInt(4, ordinal);
                    statement.setString(5, sentence.sentence());
                    statement.setString(6, citation.label().name());
                    // A citation without a source stores NULL for all source columns and for the
                    // quote span, even if the citation carries a span.
                    statement.setString(7, source == null ? null : source.sourceId());
                    statement.setString(8, source == null ? null : source.contentHash());
                    statement.setString(9, source == null ? null : source.materialVersion());
                    statement.setString(10, source == null ? null : source.locator());
                    statement.setString(11, source == null ? null : citation.quoteSpan());
                    statement.setInt(12, citation.stale() ? 1 : 0);
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            return null;
        }).join();
    }

    /** Copies a source file into the Student-managed imports directory, refusing to overwrite. */
    public Path copyReadOnly(final Path source, final String materialId) throws Exception {
        // The check result is discarded, but it throws for ids that could not be used safely in
        // the file name built below.
        opaque(materialId);
        final String fileName = source.getFileName().toString();
        // The extension check ignores case: Notes.MD gets .md, and any other name, such as
        // notes.pdf, gets .txt.
        final String suffix = fileName.toLowerCase().endsWith(".md") ? ".md" : ".txt";
        final Path directory = securePaths.resolve("materials/imports");
        Files.createDirectories(directory);
        final Path target = securePaths.resolve("materials/imports/" + materialId + suffix);
        // Refuses to overwrite an existing import. Files.copy without REPLACE_EXISTING also fails
        // if the target appears after this check.
        if (Files.exists(target)) {
            throw new IllegalArgumentException("managed import target already exists");
        }
        Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
        // Returns a path relative to the product root, such as materials/imports/m1.md, for
        // storing as managed_relative_path.
        return productRoot.relativize(target);
    }

    /** Imports one source, retention state, and all of its chunks atomically. */
    public void save(final Material material, final List<MaterialChunk> chunks) {
        // Writes the material row, its retention row, its retention index row and all chunks in
        // one write call. source_priority stores the tier's search priority so search can sort on
        // a number.
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO material(
                        id, course_id, source_tier, source_priority, title, material_version,
                        content_hash, managed_relative_path, imported_at, expires_at, available
                    ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """)) {
                statement.setString(1, material.id());
                statement.setString(2, material.courseId());
                statement.setString(3, material.sourceTier().name());
                statement.setInt(4, material.sourceTier().searchPriority());
                statement.setString(5, material.title());
                statement.setString(6, material.version());
                statement.setString(7, material.contentHash());
                statement.setString(8, material.managedRelativePath());
                statement.setString(9, material.importedAt().toString());
                statement.setString(10, material.expiresAt().toString());
                statement.setInt(11, material.available() ? 1 : 0);
                statement.executeUpdate();
            }
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO retained_asset(id, product, data_class, relative_path, created_at, expires_at)
                    VALUES (?, 'STUDENT', 'STUDENT_RAW_MATERIAL', ?, ?, ?)
                    """)) {
                // Retention ids are derived from the material id: material m1 gets asset
                // student-material-m1 and index key material-m1.
                statement.setString(1, "student-material-" + material.id());
                statement.setString(2, material.managedRelativePath());
                statement.setString(3, material.importedAt().toString());
                statement.setString(4, material.expiresAt().toString());
                statement.executeUpdate();
            }
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO retained_asset_index(asset_id, index_key) VALUES (?, ?)
                    """)) {
                statement.setString(1, "student-material-" + material.id());
                statement.setString(2, "material-" + material.id());
                statement.executeUpdate();
            }
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO material_chunk(id, material_id, material_version, ordinal, body, locator)
                    VALUES (?, ?, ?, ?, ?, ?)
                    """)) {
                // Every chunk must carry this material's id and version. A mismatch throws inside
                // the write after the material and retention rows were inserted.
                for (final MaterialChunk chunk : chunks) {
                    if (!chunk.materialId().equals(material.id())
                            || !chunk.materialVersion().equals(material.version())) {
                        throw new IllegalArgumentException("chunk does not match material version");
                    }
                    statement.setString(1, chunk.id());
                    statement.setString(2, chunk.materialId());
                    statement.setString(3, chunk.materialVersion());
                    statement.setInt(4, chunk.ordinal());
                    statement.setString(5, chunk.body());
                    statement.setString(6, chunk.locator());
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            return null;
        }).join();
    }

    /** Runs bounded SQLite FTS5 search and orders by source priority before relevance. */
    public List<MaterialSearchHit> search(final String courseId, final String query, final int limit) {
        // The query length and limit are bounded before read, and bad input throws
        // IllegalArgumentException unwrapped.
        if (query == null || query.isBlank() || query.length() > 300 || limit < 1 || limit > 100) {
            throw new IllegalArgumentException("search query or limit is invalid");
        }
        try {
            return database.read(connection -> {
                final ArrayList<MaterialSearchHit> hits = new ArrayList<>();
                try (PreparedStatement statement = connection.prepareStatement("""
                        SELECT m.id, mc.id, m.material_version, m.source_tier, m.title, mc.locator,
                               snippet(material_chunk_fts, 0, '[', ']', '\u2026', 18) AS hit,
                               bm25(material_chunk_fts) AS score, m.available
                        FROM material_chunk_fts
                        JOIN material_chunk mc ON mc.rowid = material_chunk_fts.rowid
                        JOIN material m ON m.id = mc.material_id
                        WHERE material_chunk_fts MATCH ? AND m.course_id = ?
                        ORDER BY m.source_priority ASC, score ASC, mc.ordinal ASC
                        LIMIT ?
                        """)) {
                    // The whole query is wrapped in double quotes with inner quotes doubled, so
                    // FTS5 reads it as one phrase rather than as query syntax. The input big O
                    // becomes the phrase "big O".
                    statement.setString(1, "\"" + query.strip().replace("\"", "\"\"") + "\"");
                    statement.setString(2, opaque(courseId));
                    statement.setInt(3, limit);
                    try (ResultSet rows = statement.executeQuery()) {
                        while (rows.next()) {
                            hits.add(new MaterialSearchHit(rows.getString(1), rows.getString(2),
                                    rows.getString(3), SourceTier.valueOf(rows.getString(4)),
                                    rows.getString(5), rows.getString(6), rows.getString(7),
                                    rows.getDouble(8), rows.getInt(9) == 0));
                        }
                    }
                }
                return List.copyOf(hits);
            });
        } catch (final Exception failure) {
            throw new IllegalStateException("local material search unavailable", failure);
        }
    }

    /** Marks a material unavailable and every citation of it stale. */
    public void markUnavailable(final String materialId) {
        // Both updates run in one write call. The opaque check in the first statement throws
        // before the second statement is reached, so the raw id bound there has already been
        // checked.
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE material SET available = 0 WHERE id = ?")) {
                statement.setString(1, opaque(materialId));
                statement.executeUpdate();
            }
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE citation SET stale = 1 WHERE source_id = ?")) {
                // Citations are matched on source_id, the SourceRef id that saveCitations stored.
                // Citations from any owner that point at this material are marked stale.
                statement.setString(1, materialId);
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /** Inserts a mastery snapshot bound to a Student-owned concept. */
    public void save(final MasterySnapshot snapshot) {
        // Confidence is stored as plain decimal text in the confidence column through
        // insertProgress.
        insertProgress("mastery_snapshot", snapshot.id(), snapshot.courseId(), snapshot.conceptId(),
                snapshot.confidence().toPlainString(), snapshot.observedAt());
    }

    /** Inserts a dated misconception observation. */
    public void save(final Misconception misconception) {
        insertProgress("misconception", misconception.id(), misconception.courseId(),
                misconception.conceptId(), misconception.summary(), misconception.observedAt());
    }

    /** Inserts or replaces the annual archive summary for a course year. */
    public void save(final AnnualArchive archive) {
        // One archive per course and year. A repeat save replaces summary and created_at, while
        // the first id stays.
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO annual_archive(id, course_id, academic_year, summary, created_at)
                    VALUES (?, ?, ?, ?, ?)
                    ON CONFLICT(course_id, academic_year) DO UPDATE SET
                        summary=excluded.summary, created_at=excluded.created_at
                    """)) {
                statement.setString(1, archive.id());
                statement.setString(2, archive.courseId());
                statement.setString(3, archive.academicYear());
                statement.setString(4, archive.summary());
                statement.setString(5, archive.createdAt().toString());
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /** Deletes one Student course row. */
    public int deleteCourseCascade(final String courseId) {
        // Returns 0 when no course has this id. The tasks go first, so their FILE completion events
        // are gone before the course's assets are deleted and would set their evidence to NULL.
        return database.write(connection -> {
            try (java.sql.PreparedStatement tasks = connection.prepareStatement(
                    "DELETE FROM task WHERE course_id = ?")) {
                // An invalid id throws here, before either delete runs.
                tasks.setString(1, opaque(courseId));
                tasks.executeUpdate();
            }
            try (java.sql.PreparedStatement statement = connection.prepareStatement(
                    "DELETE FROM course WHERE id = ?")) {
                statement.setString(1, opaque(courseId));
                return statement.executeUpdate();
            }
        }).join();
    }

    /** Deletes tutor turns that expired at or before the cutoff. */
    public int deleteExpiredTutorTurns(final Instant cutoff) {
        // Turns expiring exactly at the cutoff are deleted too. Returns how many turns were
        // deleted.
        return database.write(connection -> {
            try (java.sql.PreparedStatement statement = connection.prepareStatement(
                    "DELETE FROM tutor_turn WHERE expires_at <= ?")) {
                statement.setString(1, cutoff.toString());
                return statement.executeUpdate();
            }
        }).join();
    }

    /** Marks every imported copy missing from disk stale and searchable-unavailable. */
    public int reconcileMissingMaterialCopies() throws Exception {
        // Two phases: the read collects the ids of available materials whose file is missing, then
        // each id is marked unavailable in its own write. The disk check runs inside the read
        // callback.
        final List<String> missing = database.read(connection -> {
            final ArrayList<String> ids = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT id, managed_relative_path FROM material WHERE available = 1");
                 ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    // Stored relative paths are resolved through securePaths, the same resolver
                    // copyReadOnly used to create them.
                    if (!Files.exists(securePaths.resolve(rows.getString(2)))) ids.add(rows.getString(1));
                }
            }
            return ids;
        });
        missing.forEach(this::markUnavailable);
        // Returns how many materials were newly marked. Rows already unavailable are not counted.
        return missing.size();
    }

    /**
     * The table name is joined into the SQL text, and both callers pass one of two literals. For
     * misconception the statement inserts into summary, and for mastery_snapshot into confidence.
     */
    private void insertProgress(final String table, final String id, final String courseId,
            final String conceptId, final String value, final Instant at) {
        final String valueColumn = table.equals("mastery_snapshot") ? "confidence" : "summary";
        final String sql = "INSERT INTO " + table + "(id, course_id, concept_id, " + valueColumn
                + ", observed_at) VALUES (?, ?, ?, ?, ?)";
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, id);
                statement.setString(2, courseId);
                statement.setString(3, conceptId);
                statement.setString(4, value);
                statement.setString(5, at.toString());
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Reads columns by name because the callers use SELECT *. The SourceRef is rebuilt from the
     * source_* columns that save(CourseRuleVersion) wrote, with true as its final argument.
     */
    private static CourseRuleVersion readRule(final ResultSet row) throws Exception {
        final SourceRef source = new SourceRef(row.getString("source_id"),
                SourceTier.valueOf(row.getString("source_tier")), row.getString("source_hash"),
                row.getString("source_material_version"), row.getString("source_locator"),
                Instant.parse(row.getString("source_observed_at")), true);
        return new CourseRuleVersion(row.getString("id"), row.getString("course_id"),
                row.getString("institution_id"), row.getString("course_code"),
                row.getString("academic_year"), LocalDate.parse(row.getString("valid_from")),
                LocalDate.parse(row.getString("valid_to")), row.getString("source_version"),
                new BigDecimal(row.getString("credits")), row.getString("grading_policy"), source);
    }

    /**
     * Accepts 1 to 160 characters from letters, digits, dot, underscore and hyphen, and returns
     * the value unchanged. course-101 passes, while "a b", an empty string, null or a
     * 161-character id throw.
     */
    private static String opaque(final String value) {
        if (value == null || !value.matches("[A-Za-z0-9._-]{1,160}")) {
            throw new IllegalArgumentException("identifier must be opaque ASCII");
        }
        return value;
    }
}
