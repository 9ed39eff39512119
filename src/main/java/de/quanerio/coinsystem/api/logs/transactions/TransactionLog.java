/*
 * Builds a record of one coin payment between a payer and a receiver and writes it to the
 * transaction log table. The full constructors take every field as given, while the Player
 * constructors check their input and stamp the current time. save() passes insert to
 * CoinExecutor.run. insert skips the write when the database is not connected and logs SQL
 * failures instead of throwing, so callers never get an exception from a failed write.
 */
package de.quanerio.coinsystem.api.logs.transactions;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.utils.logging.CoinLogger;
import de.quanerio.coinsystem.utils.mysql.CoinExecutor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;

import org.bukkit.entity.Player;

/**
 * Represents a transaction log entry in the CoinSystem plugin.
 */
public class TransactionLog {

    private static final CoinLogger LOGGER = CoinLogger.of(TransactionLog.class);

    /**
     * Only the full constructors set this; the Player constructors leave it at 0, and insert does
     * not read back a generated key, so a saved entry still reports 0.
     */
    private int databaseId = 0;
    private final String payerUuid;
    private final String payerName;
    private final String receiverUuid;
    private final String receiverName;
    private final double payedCoins;
    private final Timestamp createdAt;

    /**
     * Copies every value as given, including id and timestamp, with no null or range checks,
     * unlike the Player constructor.
     */
    public TransactionLog(int databaseId,
                          String payerUUID,
                          String payerName,
                          String receiverUuid,
                          String receiverName,
                          double payedCoins,
                          Timestamp createdAt) {
        this.databaseId = databaseId;
        this.payerUuid = payerUUID;
        this.payerName = payerName;
        this.receiverUuid = receiverUuid;
        this.receiverName = receiverName;
        this.payedCoins = payedCoins;
        this.createdAt = createdAt;
    }

    /**
     * @deprecated Use {@link #TransactionLog(int, String, String, String, String, double, Timestamp)} instead.
     */
    @Deprecated
    public TransactionLog(int databaseId,
                          String payerUUID,
                          String payerName,
                          String receiverUuid,
                          String receiverName,
                          int payedCoins,
                          Timestamp createdAt) {
        // Widening int to double is exact, so 25 becomes 25.0 and both constructors yield the same
        // entry.
        this(databaseId, payerUUID, payerName, receiverUuid, receiverName, (double) payedCoins, createdAt);
    }

    /**
     * Rejects a null payer or receiverUuid with NullPointerException and any amount of zero or
     * below with IllegalArgumentException: 0 and -5 fail, 0.01 passes; receiverName is not checked
     * and may be null.
     */
    public TransactionLog(Player payer, String receiverUuid, String receiverName, double payedCoins) {
        if(payer == null) throw new NullPointerException("Player cannot be null");
        if(receiverUuid == null) throw new NullPointerException("receiverUuid cannot be null");
        if(payedCoins <= 0) throw new IllegalArgumentException("payedCoins must be greater than 0");

        this.payerUuid = payer.getUniqueId().toString();
        this.payerName = payer.getName();
        this.receiverUuid = receiverUuid;
        this.receiverName = receiverName;
        this.payedCoins = payedCoins;

        // The time is taken when the object is built, not when insert runs; insert does not write
        // this column.
        this.createdAt = Timestamp.from(Instant.now());
    }

    /**
     * @deprecated Use {@link #TransactionLog(Player, String, String, double)} instead.
     */
    @Deprecated
    public TransactionLog(Player payer, String receiverUuid, String receiverName, int payedCoins) {
        this(payer, receiverUuid, receiverName, (double) payedCoins);
    }

    /**
     * Returns the same instance so creation and saving can be chained; insert catches its own SQL
     * errors, so a failed write does not reach the caller.
     */
    public TransactionLog save() {
        CoinExecutor.run(this::insert);
        return this;
    }

    private void insert() {
        // With no connection the entry is dropped without any log message.
        if(!CoinSystem.getDatabaseManager().isConnected()) return;
        // Only the table name is concatenated into the SQL; the five values are bound as
        // parameters below.
        String sql = "INSERT INTO " + CoinSystem.getDatabaseManager().getTransactionLogTable() + " (payer_uuid, payer_name, receiver_uuid, receiver_name, payed_coins) VALUES (?,?,?,?,?)";
        // Try-with-resources closes the statement and then the connection, even when executeUpdate
        // throws.
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, payerUuid);
            ps.setString(2, payerName);
            ps.setString(3, receiverUuid);
            ps.setString(4, receiverName);
            ps.setDouble(5, payedCoins);
            ps.executeUpdate();
        } catch (SQLException e) {
            // The exception goes last so the logger can attach it after filling the two
            // placeholders.
            LOGGER.error("Failed to write transaction log ({} -> {})", payerName, receiverName, e);
        }
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public String getPayerUuid() {
        return payerUuid;
    }

    public String getPayerName() {
        return payerName;
    }

    public String getReceiverUuid() {
        return receiverUuid;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public double getPayedCoins() {
        return payedCoins;
    }

    public Timestamp getCreatedAt() {
        return createdAt;
    }

}
