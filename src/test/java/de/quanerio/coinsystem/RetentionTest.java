/*
 * Checks that the two purge jobs delete rows older than their window on the default SQLite
 * backend. An old and a fresh row go into the ledger table and into the payments log table through
 * a connection borrowed from the plugin's DatabaseManager; both purges are then started and the
 * test polls until only the two fresh rows are left. Fresh rows take their createdAt from the
 * column default.
 */
package de.quanerio.coinsystem;

import de.quanerio.coinsystem.api.logs.LogRetention;
import de.quanerio.coinsystem.api.logs.ledger.TransactionLedger;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class RetentionTest {

    @TempDir
    Path dir;

    @Test
    void purgesLedgerAndLogRowsOlderThanTheWindowOnSqlite() throws Exception {
        StandInServer server = TestServer.start(dir);
        try {
            // Old rows in the UTC text form that CURRENT_TIMESTAMP writes, fresh ones by that default.
            DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
            // Ten days old, which is past the one-day window handed to the ledger purge below.
            insert("INSERT INTO coinsystem_transactions (tx_id, createdAt) VALUES (?, ?)", "old", utc.format(Instant.now().minus(10, ChronoUnit.DAYS)));
            insert("INSERT INTO coinsystem_transactions (tx_id) VALUES (?)", "fresh");
            // A hundred days old, which is past the 90-day default the log purge falls back to.
            insert("INSERT INTO coinsystem_logs_transactions (payer_name, createdAt) VALUES (?, ?)", "old", utc.format(Instant.now().minus(100, ChronoUnit.DAYS)));
            insert("INSERT INTO coinsystem_logs_transactions (payer_name) VALUES (?)", "fresh");
            TransactionLedger.purgeOldAsync(1);
            // settings.logs.retention_days is absent: 90 days.
            LogRetention.purgeOldAsync();
            // Both purges are started with purgeOldAsync, so the result is polled; UNION ALL keeps
            // duplicates, so "fresh" must appear twice, ledger row first.
            TestServer.await("the old rows purged", () -> names().equals(List.of("fresh", "fresh")));
        } finally {
            server.stop();
        }
    }

    /**
     * Binds each value as a string to its one-based parameter, and the try-with-resources closes
     * the statement and the borrowed connection.
     */
    private static void insert(String sql, String... values) throws SQLException {
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    /** The ledger's tx ids, then the payers of the payments log. */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = connection.prepareStatement(
                     "SELECT tx_id FROM coinsystem_transactions UNION ALL SELECT payer_name FROM coinsystem_logs_transactions");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        } catch (SQLException e) {
            // Rethrown unchecked because names() runs inside a BooleanSupplier, which cannot throw
            // checked exceptions.
            throw new IllegalStateException(e);
        }
        return names;
    }
}
