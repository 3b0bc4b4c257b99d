/*
 * Lifecycle modes of the local database; DatabaseState treats only READ_WRITE as writable.
 */
package cn.norlator.store;

public enum DatabaseMode {
    UNINITIALIZED,
    READ_WRITE,
    READ_ONLY_RECOVERY,
    CLOSED
}
