package de.quanerio.coinsystem.utils.offline;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.utils.logging.CoinLogger;
import de.quanerio.coinsystem.utils.mysql.CoinExecutor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Queue for payments to receivers who could not be reached at the
 * time of sending. Pending payments are later claimed atomically and
 * delivered.
 * <p>
 * Traceability: the table stores sender (name), receiver (UUID) and
 * the transaction ID.
 */
public final class OfflinePaymentQueue {

    private static final CoinLogger LOGGER = CoinLogger.of(OfflinePaymentQueue.class);

    private OfflinePaymentQueue() {
    }

    /**
     * Holds one row read by claimPending. The receiver is not stored because the caller passes it
     * in.
     */
    public static final class PendingPayment {
        private final long id;
        private final String txId;
        private final String senderName;
        private final double amount;
        private final Timestamp createdAt;

        PendingPayment(long id, String txId, String senderName, double amount, Timestamp createdAt) {
            this.id = id;
            this.txId = txId;
            this.senderName = senderName;
            this.amount = amount;
            this.createdAt = createdAt;
        }

        public long getId() { return id; }

        public String getTxId() { return txId; }

        public String getSenderName() { return senderName; }

        public double getAmount() { return amount; }

        public Timestamp getCreatedAt() { return createdAt; }
    }

    /**
     * Payments are enabled both when the key is absent and when reading the config throws.
     */
    public static boolean isEnabled() {
        try {
            return CoinSystem.getFileConfig().getOrElse("settings.offline_payments.enabled", true);
        } catch (Exception ignored) {
            return true;
        }
    }

    private static String table() {
        return CoinSystem.getDatabaseManager().getOfflinePaymentsTable();
    }

    // ------------------------------------------------------------------
    // Enqueue
    // ------------------------------------------------------------------

    /** Enqueues an offline payment. Returns true on success. */
    public static boolean enqueue(String txId, UUID receiverUuid, String senderName, double amount) {
        // Without a connection nothing is queued and false is returned, so the caller must deliver
        // the payment another way or drop it.
        if (receiverUuid == null || !CoinSystem.getDatabaseManager().isConnected()) {
            return false;
        }
        // try-with-resources closes the statement and gives back the borrowed connection on every
        // path, including the error path.
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = connection.prepareStatement(
                     "INSERT INTO " + table() + " (tx_id, receiver_uuid, sender_name, amount) VALUES (?,?,?,?)")) {
            ps.setString(1, txId);
            ps.setString(2, receiverUuid.toString());
            ps.setString(3, senderName);
            ps.setDouble(4, amount);
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            LOGGER.error("Failed to enqueue offline payment for {}", receiverUuid, e);
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Claim (atomic)
    // ------------------------------------------------------------------

    /**
     * Claims all pending payments for the given receiver — atomically.
     * Only returns rows where {@code delivered} was successfully set to
     * {@code 1} (Compare-And-Swap), so no offline payment can be
     * delivered twice even if two servers check simultaneously.
     */
    public static List<PendingPayment> claimPending(UUID receiverUuid) {
        List<PendingPayment> claimed = new ArrayList<>();
        if (receiverUuid == null || !CoinSystem.getDatabaseManager().isConnected()) {
            return claimed;
        }

        // The SELECT only finds candidates. Each row belongs to this caller only if claimRow's
        // conditional UPDATE succeeds on the same connection.
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = connection.prepareStatement(
                     "SELECT id, tx_id, sender_name, amount, createdAt FROM " + table()
                             + " WHERE receiver_uuid = ? AND delivered = 0 ORDER BY id")) {
            ps.setString(1, receiverUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    PendingPayment pp = new PendingPayment(
                            rs.getLong("id"),
                            rs.getString("tx_id"),
                            rs.getString("sender_name"),
                            rs.getDouble("amount"),
                            rs.getTimestamp("createdAt")
                    );
                    // Atomically claim each row via CAS.
                    if (claimRow(connection, "id = ?", stmt -> stmt.setLong(3, pp.getId()))) {
                        claimed.add(pp);
                    }
                }
            }
        } catch (SQLException e) {
            // If an SQL error occurs mid-loop, rows already claimed are still returned. They are
            // marked delivered, so the caller must deliver them or unclaim them.
            LOGGER.error("Failed to claim offline payments for {}", receiverUuid, e);
        }
        return claimed;
    }

    /**
     * Claims a single offline payment atomically by TX ID.
     *
     * @param txId the transaction ID
     * @return true if claimed (not already delivered by someone else)
     */
    public static boolean claimByTxId(String txId) {
        if (txId == null || txId.isEmpty() || !CoinSystem.getDatabaseManager().isConnected()) {
            return false;
        }
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection()) {
            // Index 3 for the same reason as in claimPending: the two SET parameters come first.
            return claimRow(connection, "tx_id = ?", stmt -> stmt.setString(3, txId));
        } catch (SQLException e) {
            LOGGER.error("Failed to claim offline payment {}", txId, e);
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Unclaim (rollback in case of error)
    // ------------------------------------------------------------------

    /** Releases a claimed offline payment so it can be claimed again later. */
    public static void unclaim(long id) {
        // Runs later on CoinExecutor, not on the calling thread. Failures are only logged. Index 1
        // because revert's SET clause has no parameters.
        CoinExecutor.run(() -> revert("id = ?", stmt -> stmt.setLong(1, id)));
    }

    /** Releases a claimed offline payment (by transaction ID). */
    public static void unclaimByTxId(String txId) {
        if (txId == null || txId.isEmpty()) {
            return;
        }
        CoinExecutor.run(() -> revert("tx_id = ?", stmt -> stmt.setString(1, txId)));
    }

    // ------------------------------------------------------------------
    // Cleanup (erase-after retention)
    // ------------------------------------------------------------------

    /**
     * Deletes rows that were <b>successfully delivered</b> longer ago
     * than {@code retentionDays} days.
     */
    public static void purgeOldAsync(int retentionDays) {
        // A zero or negative retention turns purging off rather than deleting every delivered row.
        if (retentionDays <= 0) {
            return;
        }
        CoinExecutor.run(() -> {
            if (!CoinSystem.getDatabaseManager().isConnected()) {
                return;
            }
            // The cutoff is taken when the task runs. For example, with 7 days it removes rows
            // delivered more than 7×24 hours before that moment.
            Timestamp cutoff = Timestamp.from(Instant.now().minus(retentionDays, ChronoUnit.DAYS));
            try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
                 PreparedStatement ps = connection.prepareStatement(
                         "DELETE FROM " + table() + " WHERE delivered = 1 AND deliveredAt < ?")) {
                ps.setTimestamp(1, cutoff);
                ps.executeUpdate();
            } catch (SQLException e) {
                LOGGER.error("Failed to purge delivered offline payments", e);
            }
        });
    }

    // ------------------------------------------------------------------
    // Internal helpers
    // ------------------------------------------------------------------

    /**
     * CAS: marks a row as delivered *only* if not already delivered.
     * Returns {@code true} when this caller actually got the claim.
     */
    private static boolean claimRow(Connection connection, String where, StatementFiller filler) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE " + table() + " SET delivered = 1, delivered_by = ?, deliveredAt = ? WHERE " + where
                        + " AND delivered = 0")) {
            // A missing server ID is stored as an empty string instead of NULL.
            ps.setString(1, CoinSystem.getServerId() != null ? CoinSystem.getServerId() : "");
            ps.setTimestamp(2, Timestamp.from(Instant.now()));
            filler.fill(ps);
            return ps.executeUpdate() > 0;
        }
    }

    private static void revert(String where, StatementFiller filler) {
        if (!CoinSystem.getDatabaseManager().isConnected()) {
            return;
        }
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = connection.prepareStatement(
                     "UPDATE " + table()
                             + " SET delivered = 0, delivered_by = NULL, deliveredAt = NULL WHERE " + where)) {
            filler.fill(ps);
            ps.executeUpdate();
        } catch (SQLException e) {
            LOGGER.error("Failed to revert an offline payment claim", e);
        }
    }

    /** Fills the WHERE parameters for the shared claim helpers. */
    private interface StatementFiller {
        void fill(PreparedStatement statement) throws SQLException;
    }
}
