package de.quanerio.coinsystem.api.logs.ledger;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.utils.logging.CoinLogger;
import de.quanerio.coinsystem.utils.logging.LedgerLogFile;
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
import java.util.Optional;

/**
 * Transaction ledger: a source/target bookkeeping of coin movements.
 *
 * <p>Every transaction gets one {@code tx_id} and is written as a single row with side-by-side
 * {@code source_*} / {@code target_*} columns.</p>
 *
 * <p>An endpoint can be a player, the {@code SYSTEM}, an {@code ITEM}, or {@code BURN}.</p>
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * // credit a player:
 * TransactionLedger.recordPlayerCredit(LedgerReason.API_DEPOSIT, player.getUniqueId().toString(),
 *         amount, player.getName());
 *
 * // or complete control over source/target:
 * String txId = TransactionLedger.record(LedgerReason.ACCOUNT_TRANSFER, LedgerStatus.COMPLETED,
 *         TransactionLedger.TYPE_PLAYER, fromUuid, fromName,
 *         TransactionLedger.TYPE_PLAYER, toUuid, toName, amount, 0.0, context);
 *
 * // look up a transaction later by its tx id, or get a player's history:
 * Optional<LedgerEntry> entry = TransactionLedger.getTransaction(txId);
 * List<LedgerEntry> history = TransactionLedger.getTransactions(playerUuid, 50);
 * }</pre>
 *
 * <p>Recording is gated by the {@code settings.logs.ledger} config flag (defaults to {@code true}).
 * The reads are blocking (they query the database) — avoid calling them on the server main thread.</p>
 *
 * @see LedgerEntry
 */
public final class TransactionLedger {

    /**
     * Package-visible so LedgerEntry logs its insert failures under this class.
     */
    static final CoinLogger LOGGER = CoinLogger.of(TransactionLedger.class);

    /** Endpoint type constants (the strings stored in the {@code source_type}/{@code target_type} columns). */
    public static final String TYPE_PLAYER = "PLAYER";
    public static final String TYPE_SYSTEM = "SYSTEM";
    public static final String TYPE_ITEM = "ITEM";
    public static final String TYPE_BURN = "BURN";

    private TransactionLedger() {
    }

    /**
     * Checks whether ledger recording is active. Gated by the {@code settings.logs.ledger} config
     * flag (defaults to {@code true}); returns {@code true} if the config cannot be read.
     */
    public static boolean isEnabled() {
        try {
            // A missing key yields true, and any exception while reading the config also yields
            // true, so recording stays on when the config cannot be read.
            return CoinSystem.getFileConfig().getOrElse("settings.logs.ledger", true);
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Records one booking and returns its fresh {@code tx_id}.
     *
     * <p>The server id and timestamp are set automatically. If recording is disabled the entry is
     * skipped but a tx id is still returned.</p>
     *
     * @return the generated transaction id ({@code TX-YYYYMMDD-XXXXXX})
     */
    public static String record(LedgerReason reason, LedgerStatus status,
                                String sourceType, String sourceId, String sourceName,
                                String targetType, String targetId, String targetName,
                                double amount, double tax, String context) {
        // The id is generated before the enabled check, so callers always get an id even when
        // nothing is stored or logged.
        String txId = TxIds.newId();
        if (!isEnabled()) return txId;

        // A null server id is stored as an empty string.
        String serverId = CoinSystem.getServerId() != null ? CoinSystem.getServerId() : "";
        new LedgerEntry(txId, reason, status,
                sourceType, sourceId, sourceName,
                targetType, targetId, targetName,
                amount, tax, serverId, context).save();

        // Null status is resolved the same way LedgerEntry does, so the file line and the row
        // agree. The line is written whether or not the row is stored: a missing connection or
        // failed insert still leaves it. If the insert retries with a new id, the line keeps the
        // original one.
        logReadable(txId, reason, status != null ? status : LedgerStatus.COMPLETED,
                sourceType, sourceName, sourceId, targetType, targetName, targetId, amount, tax, context);
        return txId;
    }

    /**
     * Convenience: a player was credited. The source side is {@code ITEM} for item reasons,
     * otherwise {@code SYSTEM}.
     *
     * @param reason  the business reason
     * @param uuid    the credited player's UUID
     * @param amount  the credited amount
     * @param context free-form context
     * @return the generated transaction id
     */
    public static String recordPlayerCredit(LedgerReason reason, String uuid, double amount, String context) {
        // Example: a DEPOSIT_ITEM credit is booked ITEM -> PLAYER, an API_DEPOSIT credit SYSTEM ->
        // PLAYER. The counterparty id and name stay null.
        String counterparty = counterpartyType(reason);
        return record(reason, LedgerStatus.COMPLETED,
                counterparty, null, null,
                TYPE_PLAYER, uuid, playerName(uuid),
                amount, 0.0, context);
    }

    /**
     * Convenience: a player was debited. The target side is {@code ITEM} for item reasons,
     * otherwise {@code SYSTEM}.
     *
     * @param reason  the business reason
     * @param uuid    the debited player's UUID
     * @param amount  the debited amount
     * @param context free-form context
     * @return the generated transaction id
     */
    public static String recordPlayerDebit(LedgerReason reason, String uuid, double amount, String context) {
        String counterparty = counterpartyType(reason);
        return record(reason, LedgerStatus.COMPLETED,
                TYPE_PLAYER, uuid, playerName(uuid),
                counterparty, null, null,
                amount, 0.0, context);
    }

    /**
     * Resolves the current or stored name for a player UUID, or {@code null} if it cannot be resolved.
     */
    public static String playerName(String uuid) {
        try {
            // Any exception yields null; the log line then falls back to the UUID.
            return CoinApi.getKnownPlayerName(uuid);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Picks the counterparty endpoint type for a credit/debit by its reason (item movement vs system). */
    private static String counterpartyType(LedgerReason reason) {
        return reason == LedgerReason.WITHDRAW_ITEM || reason == LedgerReason.DEPOSIT_ITEM
                ? TYPE_ITEM : TYPE_SYSTEM;
    }

    /**
     * Looks up a single ledger row by its transaction id.
     *
     * @return the entry, or empty if not found (or the database is unavailable)
     */
    public static Optional<LedgerEntry> getTransaction(String txId) {
        // A null id or a missing connection returns empty without querying.
        if (txId == null || !CoinSystem.getDatabaseManager().isConnected()) return Optional.empty();
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = connection.prepareStatement(
                     "SELECT * FROM " + CoinSystem.getDatabaseManager().getLedgerTable() + " WHERE tx_id = ?")) {
            ps.setString(1, txId);
            try (ResultSet rs = ps.executeQuery()) {
                // ofNullable because mapRow returns null for rows with an unknown reason or
                // status. Only the first matching row is read.
                if (rs.next()) return Optional.ofNullable(mapRow(rs));
            }
        } catch (SQLException e) {
            LOGGER.error("Failed to read ledger entry {}", txId, e);
        }
        return Optional.empty();
    }

    /**
     * Lists the most recent ledger rows a participant was involved in (as source or target),
     * newest first.
     *
     * @param participantId the participant id (typically a player UUID)
     * @param limit         maximum number of rows to return
     * @return matching entries, newest first (empty on error or if the database is unavailable)
     */
    public static List<LedgerEntry> getTransactions(String participantId, int limit) {
        return getTransactions(participantId, null, limit);
    }

    /**
     * Lists the most recent ledger rows a participant was involved in (as source or target),
     * newest first, optionally filtered to a single {@link LedgerReason}.
     *
     * @param participantId the participant id (typically a player UUID)
     * @param reason        the reason to include, or {@code null} for all reasons
     * @param limit         maximum number of rows to return (clamped to 1..1000)
     * @return matching entries, newest first (empty on error or if the database is unavailable)
     */
    public static List<LedgerEntry> getTransactions(String participantId, LedgerReason reason, int limit) {
        List<LedgerEntry> entries = new ArrayList<>();
        if (participantId == null || !CoinSystem.getDatabaseManager().isConnected()) return entries;

        // limit is an int, safe to interpolate without injection risk.
        int rows = Math.max(1, Math.min(limit, 1000));
        // The limit is clamped to 1..1000 before interpolation: 0 or -3 gives 1, 5000 gives 1000.
        // Newest first holds only as far as id grows with insertion order.
        String sql = "SELECT * FROM " + CoinSystem.getDatabaseManager().getLedgerTable()
                + " WHERE (source_id = ? OR target_id = ?)"
                + (reason != null ? " AND reason = ?" : "")
                + " ORDER BY id DESC LIMIT " + rows;
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, participantId);
            ps.setString(2, participantId);
            // Index 3 exists only when the reason clause was appended; the two conditions must
            // stay in step.
            if (reason != null) ps.setString(3, reason.name());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    LedgerEntry entry = mapRow(rs);
                    // Skipped rows still count against LIMIT, so fewer entries than requested may
                    // come back.
                    if (entry != null) entries.add(entry);
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Failed to read ledger entries of {}", participantId, e);
        }
        return entries;
    }

    /** Hydrates one ledger row, skipping rows that carry an unknown reason/status. */
    private static LedgerEntry mapRow(ResultSet rs) throws SQLException {
        LedgerReason reason;
        LedgerStatus status;
        try {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // for a NULL column; both skip the row. Renaming an enum constant therefore hides
            // existing rows.
            reason = LedgerReason.valueOf(rs.getString("reason"));
            status = LedgerStatus.valueOf(rs.getString("status"));
        } catch (IllegalArgumentException | NullPointerException unknown) {
            return null; // skip rows with an unknown reason/status
        }
        return new LedgerEntry(
                rs.getString("tx_id"), reason, status,
                rs.getString("source_type"), rs.getString("source_id"), rs.getString("source_name"),
                rs.getString("target_type"), rs.getString("target_id"), rs.getString("target_name"),
                rs.getDouble("amount"), rs.getDouble("tax"), rs.getString("server_id"), rs.getString("context"),
                rs.getTimestamp("createdAt"));
    }

    /**
     * Marks every completed row of a transaction as rolled back.
     *
     * @return {@code true} if at least one completed row was marked, {@code false} otherwise
     */
    public static boolean markRolledBack(String txId) {
        // Only rows still COMPLETED change, so a second call returns false; REFUNDED rows are
        // never touched.
        return updateStatus(txId, LedgerStatus.COMPLETED, LedgerStatus.ROLLED_BACK);
    }

    /**
     * Restores all rolled-back rows of a transaction to {@link LedgerStatus#COMPLETED}.
     */
    public static void restoreCompleted(String txId) {
        // The result is discarded; callers cannot tell whether any row was restored.
        updateStatus(txId, LedgerStatus.ROLLED_BACK, LedgerStatus.COMPLETED);
    }

    /** Switches all rows of a transaction from one status to another. */
    private static boolean updateStatus(String txId, LedgerStatus expected, LedgerStatus newStatus) {
        if (!CoinSystem.getDatabaseManager().isConnected()) return false;
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = connection.prepareStatement(
                     "UPDATE " + CoinSystem.getDatabaseManager().getLedgerTable()
                             + " SET status = ? WHERE tx_id = ? AND status = ?")) {
            ps.setString(1, newStatus.name());
            ps.setString(2, txId);
            ps.setString(3, expected.name());
            // The status filter makes the switch conditional: rows already in newStatus or in any
            // other status are left alone.
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            LOGGER.error("Failed to update status of ledger entry {}", txId, e);
            return false;
        }
    }

    /**
     * Purges ledger rows older than a retention window.
     *
     * @param retentionDays keep this many days of history; no-op if {@code <= 0}
     */
    public static void purgeOldAsync(int retentionDays) {
        // Checked before scheduling, so zero or negative retention never deletes anything.
        if (retentionDays <= 0) return;
        CoinExecutor.run(() -> {
            if (!CoinSystem.getDatabaseManager().isConnected()) return;
            // Example: retentionDays 30 deletes rows whose createdAt is strictly older than 30 ×
            // 24 hours before the task runs.
            Timestamp cutoff = Timestamp.from(Instant.now().minus(retentionDays, ChronoUnit.DAYS));
            try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
                 PreparedStatement ps = connection.prepareStatement(
                         "DELETE FROM " + CoinSystem.getDatabaseManager().getLedgerTable() + " WHERE createdAt < ?")) {
                CoinSystem.getDatabaseManager().bindTimestamp(ps, 1, cutoff);
                ps.executeUpdate();
            } catch (SQLException e) {
                LOGGER.error("Failed to purge old ledger entries", e);
            }
        });
    }

    /** Appends a human-readable one-liner for the transaction to the ledger log file. */
    private static void logReadable(String txId, LedgerReason reason, LedgerStatus status,
                                    String sourceType, String sourceName, String sourceId,
                                    String targetType, String targetName, String targetId,
                                    double amount, double tax, String context) {
        // Tax is shown only when it is not exactly 0.0, and context only when non-null and
        // non-empty.
        LedgerLogFile.append(txId + " " + reason + " " + status + " "
                + endpoint(sourceType, sourceName, sourceId) + " -> "
                + endpoint(targetType, targetName, targetId)
                + " amount=" + CoinApi.formatPlain(amount)
                + (tax != 0.0 ? " tax=" + CoinApi.formatPlain(tax) : "")
                + (context != null && !context.isEmpty() ? " (" + context + ")" : ""));
    }

    private static String endpoint(String type, String name, String id) {
        // The name wins over the id. Example: ("PLAYER", null, "u1") gives "PLAYER:u1"; (null,
        // null, null) gives "SYSTEM".
        String label = name != null ? name : id;
        return (type != null ? type : TYPE_SYSTEM) + (label != null ? ":" + label : "");
    }
}
