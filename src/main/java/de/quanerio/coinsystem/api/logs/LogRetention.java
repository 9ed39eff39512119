/*
 * Deletes log rows older than a configured number of days, off the calling thread. purgeOldAsync
 * reads the day count, computes one cutoff inside the background task, and hands it to purge for
 * each of the three log tables in turn. Each purge borrows its own connection and catches its own
 * SQL errors, so one failing table does not stop the rest.
 */
package de.quanerio.coinsystem.api.logs;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.utils.logging.CoinLogger;
import de.quanerio.coinsystem.utils.mysql.CoinExecutor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Prunes old rows from the three log tables according to
 * {@code settings.logs.retention_days}.
 */
public final class LogRetention {

    private static final CoinLogger LOGGER = CoinLogger.of(LogRetention.class);

    private LogRetention() {}

    /**
     * Runs a single purge based on {@code settings.logs.retention_days}.
     * A non-positive value disables retention.
     */
    public static void purgeOldAsync() {
        // Falls back to 90 days when the setting is absent.
        int retentionDays = CoinSystem.getFileConfig()
                .getOrElse("settings.logs.retention_days", 90);
        if (retentionDays <= 0) {
            return;
        }
        CoinExecutor.run(() -> {
            // Without a connection the run returns without deleting anything.
            if (!CoinSystem.getDatabaseManager().isConnected()) {
                return;
            }
            // Days count as 86400 seconds here, so with 90 days anything created over 2160 hours
            // ago is removed.
            Timestamp cutoff = Timestamp.from(Instant.now().minus(retentionDays, ChronoUnit.DAYS));
            purge(CoinSystem.getDatabaseManager().getTransactionLogTable(), cutoff);
            purge(CoinSystem.getDatabaseManager().getUpdateCoinsLogTable(), cutoff);
            purge(CoinSystem.getDatabaseManager().getCacheLogTable(), cutoff);
        });
    }

    private static void purge(String table, Timestamp cutoff) {
        // The table name is concatenated into the SQL while the cutoff is bound as a parameter.
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = connection.prepareStatement(
                     "DELETE FROM " + table + " WHERE createdAt < ?")) {
            CoinSystem.getDatabaseManager().bindTimestamp(ps, 1, cutoff);
            int removed = ps.executeUpdate();
            // Runs that remove nothing log nothing.
            if (removed > 0) {
                LOGGER.info("Removed {} log rows older than the retention window from {}", removed, table);
            }
        } catch (SQLException e) {
            LOGGER.error("Failed to purge old rows from {}", table, e);
        }
    }
}
