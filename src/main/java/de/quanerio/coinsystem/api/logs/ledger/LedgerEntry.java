package de.quanerio.coinsystem.api.logs.ledger;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.utils.mysql.CoinExecutor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Locale;

/**
 * One booked coin transaction in the ledger table.
 *
 * <p>Endpoints are described by a type ({@link TransactionLedger#TYPE_PLAYER},
 * {@link TransactionLedger#TYPE_SYSTEM}, {@link TransactionLedger#TYPE_ITEM},
 * {@link TransactionLedger#TYPE_BURN}) plus a participant id. The entry itself is not
 * auto-saved: use {@link #save()} to write it.</p>
 *
 * <pre>{@code
 * String txId = TransactionLedger.recordPlayerCredit(LedgerReason.PAY, uuid, amount, "payer");
 * }</pre>
 *
 * @see TransactionLedger
 */
public class LedgerEntry {

    /**
     * Not final because insert() replaces it once on a duplicate-key error, so getTxId() can
     * change after save() runs.
     */
    private String txId;
    private final LedgerReason reason;
    private final LedgerStatus status;

    private final String sourceType;
    private final String sourceId;
    private final String sourceName;

    private final String targetType;
    private final String targetId;
    private final String targetName;

    private final double amount;
    private final double tax;

    private final String serverId;
    private final String context;
    private final Timestamp createdAt;

    /**
     * Creates a new, unsaved ledger entry. Persist it explicitly with {@link #save()} once you
     * want it booked. For the common bookkeeping prefer the {@link TransactionLedger} facade,
     * which assigns the tx id, resolves the server id and writes the readable log line.
     *
     * @param txId       the shared transaction id
     * @param reason     what kind of transaction this is
     * @param status     booking status (defaults to {@link LedgerStatus#COMPLETED} when {@code null})
     * @param sourceType {@link TransactionLedger#TYPE_PLAYER}, SYSTEM, ITEM or BURN
     * @param sourceId   source participant id (UUID for players, otherwise {@code null})
     * @param sourceName source display name (may be {@code null})
     * @param targetType {@link TransactionLedger#TYPE_PLAYER}, SYSTEM, ITEM or BURN
     * @param targetId   target participant id (UUID for players, otherwise {@code null})
     * @param targetName target display name (may be {@code null})
     * @param amount     booked amount
     * @param tax        tax taken (0 if none)
     * @param serverId   server this was booked on
     * @param context    free-form context string; may be {@code null}
     */
    public LedgerEntry(String txId, LedgerReason reason, LedgerStatus status,
                       String sourceType, String sourceId, String sourceName,
                       String targetType, String targetId, String targetName,
                       double amount, double tax, String serverId, String context) {
        // This constructor stamps the current time; hydration from the database passes the stored
        // timestamp instead.
        this(txId, reason, status, sourceType, sourceId, sourceName, targetType, targetId, targetName,
                amount, tax, serverId, context, Timestamp.from(Instant.now()));
    }

    /** Also used internally to hydrate entries from the database. */
    LedgerEntry(String txId, LedgerReason reason, LedgerStatus status,
                String sourceType, String sourceId, String sourceName,
                String targetType, String targetId, String targetName,
                double amount, double tax, String serverId, String context, Timestamp createdAt) {
        // Only txId and reason are required; endpoints, amounts, serverId, context and createdAt
        // are taken as given.
        if (txId == null) {
            throw new NullPointerException("txId cannot be null");
        }
        if (reason == null) {
            throw new NullPointerException("reason cannot be null");
        }
        this.txId = txId;
        this.reason = reason;
        // A null status becomes COMPLETED, the same status TransactionLedger writes to the log
        // file.
        this.status = status != null ? status : LedgerStatus.COMPLETED;
        this.sourceType = sourceType;
        this.sourceId = sourceId;
        this.sourceName = sourceName;
        this.targetType = targetType;
        this.targetId = targetId;
        this.targetName = targetName;
        this.amount = amount;
        this.tax = tax;
        this.serverId = serverId;
        this.context = context;
        this.createdAt = createdAt;
    }

    /** Writes this ledger entry via the {@link CoinExecutor}. @return this entry for chaining */
    public LedgerEntry save() {
        CoinExecutor.run(this::insert);
        return this;
    }

    private void insert() {
        // Without a connection the entry is dropped silently and no id is regenerated.
        if (!CoinSystem.getDatabaseManager().isConnected()) return;

        try {
            insertOnce();
        } catch (SQLException e) {
            // There is only one retry: a second failure, duplicate or not, is logged with the
            // regenerated id and the row is not stored. After a retry the stored id no longer
            // matches one a caller read before save(), such as the id returned by
            // TransactionLedger.record.
            if (isDuplicateTxId(e)) {
                // Extremely unlikely tx-id collision — regenerate once and retry.
                txId = TxIds.newId();
                try {
                    insertOnce();
                } catch (SQLException retry) {
                    TransactionLedger.LOGGER.error("Failed to write ledger entry {} ({})", txId, reason, retry);
                }
            } else {
                TransactionLedger.LOGGER.error("Failed to write ledger entry {} ({})", txId, reason, e);
            }
        }
    }

    private void insertOnce() throws SQLException {
        // Each attempt borrows its own connection, so the retry does not run on the one the first
        // attempt used.
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = connection.prepareStatement(
                     "INSERT INTO " + CoinSystem.getDatabaseManager().getLedgerTable()
                             + " (tx_id, reason, status, source_type, source_id, source_name,"
                             + " target_type, target_id, target_name, amount, tax, server_id, context)"
                             + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)")) {

            // Parameter indexes follow the column list above; createdAt is not part of it.
            ps.setString(1, txId);
            ps.setString(2, reason.name());
            ps.setString(3, status.name());
            ps.setString(4, sourceType);
            ps.setString(5, sourceId);
            ps.setString(6, sourceName);
            ps.setString(7, targetType);
            ps.setString(8, targetId);
            ps.setString(9, targetName);
            ps.setDouble(10, amount);
            ps.setDouble(11, tax);
            ps.setString(12, serverId);
            ps.setString(13, context);
            ps.executeUpdate();
        }
    }

    private static boolean isDuplicateTxId(SQLException e) {
        // Any integrity-constraint violation counts, as does any message containing UNIQUE in any
        // case, so other constraint errors also trigger a retry with a new id.
        if (e instanceof SQLIntegrityConstraintViolationException) return true;
        String message = e.getMessage();
        return message != null && message.toUpperCase(Locale.ROOT).contains("UNIQUE");
    }

    public String getTxId() {
        return txId;
    }

    public LedgerReason getReason() {
        return reason;
    }

    public LedgerStatus getStatus() {
        return status;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getTargetType() {
        return targetType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getTargetName() {
        return targetName;
    }

    public double getAmount() {
        return amount;
    }

    public double getTax() {
        return tax;
    }

    public String getServerId() {
        return serverId;
    }

    public String getContext() {
        return context;
    }

    public Timestamp getCreatedAt() {
        return createdAt;
    }
}
