/*
 * Callback run against a JDBC connection, returning a value or throwing.
 */
package cn.norlator.store;

import java.sql.Connection;

@FunctionalInterface
public interface SqlWork<T> {
    T apply(Connection connection) throws Exception;
}
