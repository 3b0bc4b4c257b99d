/*
 * Manages links between classroom sessions and course learning assets in
 * classroom_session_material. A selection first goes through normalizedSelection, which checks
 * identity, strips and de-duplicates it. validateAssets then runs inside the write and checks each
 * asset's course, kind, availability and readiness before anything is inserted. Inserts skip links
 * that already exist, so repeating an attach changes nothing. allowedAssetIds applies the course,
 * availability and readiness filters again when reading, so a link whose asset stops being ready
 * stays in the table but is no longer returned.
 */
package cn.norlator.store;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class ClassroomMaterialRepository {
    private final LocalDatabase database;

    public ClassroomMaterialRepository(LocalDatabase database) {
        this.database = database;
    }

    public void attach(String sessionId, String courseId, String assetId) {
        // List.of throws NullPointerException for a null assetId, so that case fails before the
        // identity checks in normalizedSelection.
        attachAll(sessionId, courseId, List.of(assetId));
    }

    public void attachAll(String sessionId, String courseId, List<String> assetIds) {
        List<String> selected = normalizedSelection(sessionId, courseId, assetIds);
        // An empty selection returns without touching the database.
        if (selected.isEmpty()) return;
        database.write(connection -> {
            // Only the three classroom kinds pass here; attachSelectedAll differs only in also
            // accepting MANUAL_IMPORT assets.
            validateAssets(connection, courseId, selected, false, false);
            insertAll(connection, sessionId, courseId, selected);
            return null;
        }).join();
    }

    public void attachSelectedAll(String sessionId, String courseId, List<String> assetIds) {
        List<String> selected = normalizedSelection(sessionId, courseId, assetIds);
        if (selected.isEmpty()) return;
        database.write(connection -> {
            validateAssets(connection, courseId, selected, true, false);
            insertAll(connection, sessionId, courseId, selected);
            return null;
        }).join();
    }

    private static void insertAll(java.sql.Connection connection, String sessionId, String courseId,
                                  List<String> selected)
            throws Exception {
        // All rows go in one batch; a session and asset pair that is already linked is skipped by
        // ON CONFLICT instead of failing the batch.
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO classroom_session_material(session_id, course_id, asset_id)
                VALUES (?, ?, ?)
                ON CONFLICT(session_id, asset_id) DO NOTHING
                """)) {
            for (String assetId : selected) {
                statement.setString(1, sessionId);
                statement.setString(2, courseId);
                statement.setString(3, assetId);
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Both sessions are checked against the same course, and every selected asset must belong to
     * that course.
     */
    public void moveAll(String sourceSessionId, String targetSessionId, String courseId,
                        List<String> assetIds) {
        requireAssigned(sourceSessionId, courseId, "source-session");
        requireAssigned(targetSessionId, courseId, "target-session");
        // Target session identity is checked again inside normalizedSelection; an empty selection
        // still runs the delete below and so just clears a source session that is not the target.
        List<String> selected = normalizedSelection(targetSessionId, courseId, assetIds);
        database.write(connection -> {
            // Moves also accept MANUAL_IMPORT. Validation and the source check below both run
            // before the first insert, so a rejected asset stops the move before the target gains
            // any link.
            validateAssets(connection, courseId, selected, false, true);
            if (!selected.isEmpty()) {
                try (PreparedStatement source = connection.prepareStatement("""
                        SELECT COUNT(*) FROM classroom_session_material
                        WHERE session_id=? AND course_id=? AND asset_id=?
                        """)) {
                    for (String assetId : selected) {
                        source.setString(1, sourceSessionId);
                        source.setString(2, courseId);
                        source.setString(3, assetId);
                        try (ResultSet row = source.executeQuery()) {
                            // Each selected asset must already be linked to the source session
                            // under this course; a count of 0 for any one of them rejects the
                            // whole move.
                            if (!row.next() || row.getInt(1) != 1) {
                                throw new IllegalArgumentException("课程资料临时关联缺失，已拒绝迁移");
                            }
                        }
                    }
                }
                // Target links are added before source links are removed, and links the target
                // already has to the same assets are left as they are.
                try (PreparedStatement insert = connection.prepareStatement("""
                        INSERT INTO classroom_session_material(session_id, course_id, asset_id)
                        VALUES (?, ?, ?)
                        ON CONFLICT(session_id, asset_id) DO NOTHING
                        """)) {
                    for (String assetId : selected) {
                        insert.setString(1, targetSessionId);
                        insert.setString(2, courseId);
                        insert.setString(3, assetId);
                        insert.addBatch();
                    }
                    insert.executeBatch();
                }
            }
            // Every source link for the course is removed, including links not in the selection,
            // so unselected materials are dropped rather than left behind. A move within one
            // session removes nothing, since its links are also the target's.
            if (sourceSessionId.equals(targetSessionId)) return null;
            try (PreparedStatement delete = connection.prepareStatement("""
                    DELETE FROM classroom_session_material WHERE session_id=? AND course_id=?
                    """)) {
                delete.setString(1, sourceSessionId);
                delete.setString(2, courseId);
                delete.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Removes every link the session has within this course; the session's links under other
     * course ids stay.
     */
    public void clear(String sessionId, String courseId) {
        requireAssigned(sessionId, courseId, "session-materials");
        database.write(connection -> {
            try (PreparedStatement delete = connection.prepareStatement("""
                    DELETE FROM classroom_session_material WHERE session_id=? AND course_id=?
                    """)) {
                delete.setString(1, sessionId);
                delete.setString(2, courseId);
                delete.executeUpdate();
            }
            return null;
        }).join();
    }

    public void attachReadyCourseMaterials(String sessionId, String courseId) {
        requireAssigned(sessionId, courseId, "course-assets");
        database.write(connection -> {
            // One INSERT … SELECT links every available, READY asset of the course with a
            // classroom kind. MANUAL_IMPORT assets are not picked up, and existing links are left
            // untouched.
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO classroom_session_material(session_id, course_id, asset_id)
                    SELECT ?, ?, id FROM learning_asset
                    WHERE course_id=? AND source_kind IN
                          ('CLASSROOM_MATERIAL','CLASSROOM_BOARD_PHOTO','CLASSROOM_SCREENSHOT')
                      AND available=1 AND processing_state='READY'
                    ON CONFLICT(session_id, asset_id) DO NOTHING
                    """)) {
                statement.setString(1, sessionId);
                statement.setString(2, courseId);
                statement.setString(3, courseId);
                statement.executeUpdate();
            }
            return null;
        }).join();
    }

    /**
     * Unlike the other public methods this one only reads, but requireAssigned still rejects a
     * blank id or course-inbox before the query runs.
     */
    public List<String> allowedAssetIds(String sessionId, String courseId) throws Exception {
        requireAssigned(sessionId, courseId, "placeholder");
        return database.read(connection -> {
                ArrayList<String> ids = new ArrayList<>();
                // The join re-checks the asset itself, so a link to an asset that moved to another
                // course, became unavailable or is no longer READY is filtered out.
                try (PreparedStatement query = connection.prepareStatement("""
                        SELECT link.asset_id
                        FROM classroom_session_material link
                        JOIN learning_asset asset ON asset.id=link.asset_id
                        WHERE link.session_id=? AND link.course_id=?
                          AND asset.course_id=? AND asset.available=1
                          AND asset.processing_state='READY'
                        ORDER BY link.attached_at, link.asset_id
                        """)) {
                    query.setString(1, sessionId);
                    query.setString(2, courseId);
                    query.setString(3, courseId);
                    try (ResultSet rows = query.executeQuery()) {
                        while (rows.next()) {
                            ids.add(rows.getString(1));
                        }
                    }
                }
                // Rows come in attach order with ties broken by asset id, so the order stays
                // stable, and they are returned as an unmodifiable copy.
                return List.copyOf(ids);
        });
    }

    /**
     * Rejects a null or blank session or course id, and refuses the course id course-inbox
     * outright.
     */
    private static void requireAssigned(String sessionId, String courseId, String assetId) {
        if (sessionId == null || sessionId.isBlank() || courseId == null || courseId.isBlank()
                || assetId == null || assetId.isBlank()) {
            throw new IllegalArgumentException("classroom material identity is required");
        }
        if ("course-inbox".equals(courseId)) {
            throw new IllegalArgumentException("未归类资料不能参与课堂概括");
        }
    }

    private static List<String> normalizedSelection(String sessionId, String courseId,
                                                    List<String> assetIds) {
        requireAssigned(sessionId, courseId, "selected-assets");
        if (assetIds == null) {
            throw new IllegalArgumentException("classroom material selection is required");
        }
        // LinkedHashSet drops repeats but keeps first-seen order, so [" a", "a", "b"] becomes [a,
        // b]; any null or blank entry fails the whole selection.
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        for (String assetId : assetIds) {
            if (assetId == null || assetId.isBlank()) {
                throw new IllegalArgumentException("classroom material identity is required");
            }
            selected.add(assetId.strip());
        }
        return List.copyOf(selected);
    }

    private static void validateAssets(java.sql.Connection connection, String courseId,
                                       List<String> assetIds, boolean selectedOnly,
                                       boolean movingExistingSelection)
            throws Exception {
        if (assetIds.isEmpty()) return;
        try (PreparedStatement query = connection.prepareStatement("""
                SELECT course_id, source_kind, available, processing_state
                FROM learning_asset WHERE id=?
                """)) {
            // Assets are checked one at a time with the same prepared query, in selection order,
            // and the first failure aborts the call.
            for (String assetId : assetIds) {
                query.setString(1, assetId);
                try (ResultSet row = query.executeQuery()) {
                    if (!row.next()) {
                        throw new IllegalArgumentException("所选课程资料不存在或已删除");
                    }
                    if (!courseId.equals(row.getString(1))) {
                        throw new IllegalArgumentException("不能使用其他课程的资料");
                    }
                    String kind = row.getString(2);
                    boolean classroomKind = List.of("CLASSROOM_MATERIAL", "CLASSROOM_BOARD_PHOTO",
                            "CLASSROOM_SCREENSHOT").contains(kind);
                    boolean selectedKind = classroomKind
                            || "MANUAL_IMPORT".equals(kind);
                    // Moves and attachSelectedAll accept the classroom kinds plus MANUAL_IMPORT,
                    // while a plain attach accepts only the classroom kinds; for example, a
                    // MANUAL_IMPORT asset passes attachSelectedAll but fails attachAll.
                    boolean allowedKind = movingExistingSelection ? selectedKind
                            : selectedOnly ? selectedKind : classroomKind;
                    if (!allowedKind) {
                        throw new IllegalArgumentException("所选内容不是可用于课堂精读的课程资料");
                    }
                    // available must be exactly 1 and processing_state exactly READY; an asset
                    // that is still processing is rejected even if its course and kind match.
                    if (row.getInt(3) != 1 || !"READY".equals(row.getString(4))) {
                        throw new IllegalArgumentException("所选课程资料尚不可用");
                    }
                }
            }
        }
    }
}
