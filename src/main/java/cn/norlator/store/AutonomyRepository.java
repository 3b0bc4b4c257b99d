/*
 * Tracks a long-running autonomy run in the local database: which run is active, which owner holds
 * each service lease, and one health checkpoint per run per date. beginOrResume yields the run
 * whose id is then passed to checkpoint and checkpointCount. Write methods join database.write and
 * let failures propagate. active and checkpointCount instead catch any read exception and return
 * an empty or zero result.
 */
package cn.norlator.store;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Optional;
import java.util.UUID;

public final class AutonomyRepository {
    /**
     * Snapshot of an autonomy_run row; lastCheckpointAt is null until the run's first checkpoint.
     */
    public record RunStatus(String id, Instant startedAt, String status,
                            Instant lastCheckpointAt, int unexplainedGaps) {}
    private final LocalDatabase database;
    public AutonomyRepository(LocalDatabase database) { this.database = database; }
    /**
     * Resumes the newest ACTIVE run if one exists. Otherwise it inserts a new ACTIVE run with a
     * 90-day target and returns it with no checkpoint and zero gaps.
     */
    public RunStatus beginOrResume(Instant now) {
        return database.write(connection -> {
            try (var query = connection.prepareStatement("SELECT id,started_at,status,last_checkpoint_at,unexplained_gap_count FROM autonomy_run WHERE status='ACTIVE' ORDER BY started_at DESC LIMIT 1");
                 var rows = query.executeQuery()) {
                if (rows.next()) return run(rows);
            }
            String id = "autonomy-" + UUID.randomUUID();
            try (var insert = connection.prepareStatement("INSERT INTO autonomy_run(id,started_at,target_days,status) VALUES(?,?,90,'ACTIVE')")) {
                insert.setString(1, id); insert.setString(2, now.toString()); insert.executeUpdate();
            }
            return new RunStatus(id, now, "ACTIVE", null, 0);
        }).join();
    }
    /**
     * Takes or renews a lease as an upsert. A new service row is inserted; an existing row is
     * overwritten only if it has expired by now or already belongs to this owner. executeUpdate
     * reports 1 when the insert or update applied and 0 when the WHERE blocked it, so false means
     * another owner holds an unexpired lease.
     */
    public boolean acquireLease(String service, String owner, Instant now, Instant expires) {
        return database.write(connection -> {
            // expires_at and acquired_at are ISO-8601 strings, so the <= in the WHERE clause
            // compares text.
            try (var statement = connection.prepareStatement("""
                    INSERT INTO service_lease(service_id,owner_id,acquired_at,heartbeat_at,expires_at) VALUES(?,?,?,?,?)
                    ON CONFLICT(service_id) DO UPDATE SET owner_id=excluded.owner_id, acquired_at=excluded.acquired_at,
                      heartbeat_at=excluded.heartbeat_at, expires_at=excluded.expires_at
                    WHERE service_lease.expires_at<=excluded.acquired_at OR service_lease.owner_id=excluded.owner_id
                    """)) {
                statement.setString(1, service); statement.setString(2, owner);
                statement.setString(3, now.toString()); statement.setString(4, now.toString());
                statement.setString(5, expires.toString());
                return statement.executeUpdate() == 1;
            }
        }).join();
    }
    /**
     * Upserts one checkpoint per run and date, with id health-<runId>-<date>, so a second call for
     * the same date overwrites the counters and details. Null details are stored as {}. It then
     * stamps the run's last_checkpoint_at.
     */
    public void checkpoint(String runId, LocalDate date, Instant now, String databaseState,
                           String blackboardState, int queueDepth, int failures,
                           int recoveries, String detailsJson) {
        database.write(connection -> {
            try (var statement = connection.prepareStatement("""
                    INSERT INTO daily_health_checkpoint(id,run_id,checkpoint_date,recorded_at,database_state,
                      blackboard_state,queue_depth,failure_count,recovery_count,details_json)
                    VALUES(?,?,?,?,?,?,?,?,?,?)
                    ON CONFLICT(run_id,checkpoint_date) DO UPDATE SET recorded_at=excluded.recorded_at,
                      database_state=excluded.database_state,blackboard_state=excluded.blackboard_state,
                      queue_depth=excluded.queue_depth,failure_count=excluded.failure_count,
                      recovery_count=excluded.recovery_count,details_json=excluded.details_json
                    """)) {
                statement.setString(1, "health-" + runId + "-" + date); statement.setString(2, runId);
                statement.setString(3, date.toString()); statement.setString(4, now.toString());
                statement.setString(5, databaseState); statement.setString(6, blackboardState);
                statement.setInt(7, queueDepth); statement.setInt(8, failures);
                statement.setInt(9, recoveries); statement.setString(10, detailsJson == null ? "{}" : detailsJson);
                statement.executeUpdate();
            }
            try (var update = connection.prepareStatement("UPDATE autonomy_run SET last_checkpoint_at=? WHERE id=?")) {
                update.setString(1, now.toString()); update.setString(2, runId); update.executeUpdate();
            }
            return null;
        }).join();
    }
    /**
     * Same lookup as beginOrResume but read-only; any failure is reported as no active run.
     */
    public Optional<RunStatus> active() {
        try {
            return database.read(connection -> {
                try (var query = connection.prepareStatement("SELECT id,started_at,status,last_checkpoint_at,unexplained_gap_count FROM autonomy_run WHERE status='ACTIVE' ORDER BY started_at DESC LIMIT 1");
                     var rows = query.executeQuery()) {
                    return rows.next() ? Optional.of(run(rows)) : Optional.empty();
                }
            });
        } catch (Exception failure) {
            return Optional.empty();
        }
    }

    /**
     * Counts a run's checkpoints, returning 0 both for an unknown run and when the read fails.
     */
    public long checkpointCount(String runId) {
        try {
            return database.read(connection -> {
                try (var query = connection.prepareStatement(
                    "SELECT count(*) FROM daily_health_checkpoint WHERE run_id=?")) {
                    query.setString(1, runId);
                    try (var rows = query.executeQuery()) { return rows.getLong(1); }
                }
            });
        } catch (Exception failure) {
            return 0L;
        }
    }

    /**
     * Maps the autonomy_run SELECT columns; a null last_checkpoint_at stays null instead of being
     * parsed.
     */
    private static RunStatus run(java.sql.ResultSet rows) throws java.sql.SQLException {
        String checkpoint = rows.getString(4);
        return new RunStatus(rows.getString(1), Instant.parse(rows.getString(2)), rows.getString(3),
            checkpoint == null ? null : Instant.parse(checkpoint), rows.getInt(5));
    }
}
