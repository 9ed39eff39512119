/*
 * Defines the contract a database backend fulfils: connecting, creating tables, lending JDBC
 * connections and naming each table used in SQL.
 */
package de.quanerio.coinsystem.utils.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public interface DatabaseManager {
    boolean connect();

    void disconnect();

    void createTables();

    Connection borrowConnection() throws SQLException;

    /**
     * @deprecated Use {@link #borrowConnection()} and try-with-resources.
     */
    @Deprecated
    default Connection getConnection() {
        // Swallows the SQLException and returns null, so callers must check for null;
        // borrowConnection surfaces the cause instead.
        try {
            return borrowConnection();
        } catch (SQLException e) {
            return null;
        }
    }

    boolean isConnected();

    String getPlayerTable();

    String getTransactionLogTable();

    String getUpdateCoinsLogTable();

    String getCacheLogTable();

    String getLedgerTable();

    String getMetaTable();

    String getAccountsTable();

    String getOfflinePaymentsTable();

    String getDatabaseType();

    /**
     * Binds a point in time for a comparison with a createdAt column.
     */
    default void bindTimestamp(PreparedStatement ps, int index, Timestamp value) throws SQLException {
        // The default binds the value as a JDBC Timestamp; an implementation can override it for a
        // column stored in another form.
        ps.setTimestamp(index, value);
    }
}
