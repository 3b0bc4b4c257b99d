/*
 * Hook that receives a migration's version and connection just before it commits and can throw to
 * abort it; NONE does nothing.
 */
package cn.norlator.store;

import java.sql.Connection;

@FunctionalInterface
public interface MigrationFaultInjector {
    MigrationFaultInjector NONE = (version, connection) -> { };

    /** Called before a migration commits. */
    void beforeCommit(int version, Connection connection) throws Exception;
}
