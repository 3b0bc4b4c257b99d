/*
 * Snapshot of database mode, schema version, FTS5 support and reason text; writable only in
 * READ_WRITE.
 */
package cn.norlator.store;

public record DatabaseState(DatabaseMode mode, int schemaVersion, boolean fts5Available, String safeReason) {
    public boolean writable() {
        return mode == DatabaseMode.READ_WRITE;
    }
}
