package de.quanerio.coinsystem.api.logs.admin.updatecoins;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.enums.TransactionType;
import de.quanerio.coinsystem.utils.logging.CoinLogger;
import de.quanerio.coinsystem.utils.mysql.CoinExecutor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Locale;

import org.bukkit.entity.Player;

/**
 * An admin balance change as a log row. Constructing it writes nothing; save() queues the insert.
 * New entries keep databaseId 0 because the generated key is never read back.
 */
public class UpdateCoinsLog {

    private static final CoinLogger LOGGER = CoinLogger.of(UpdateCoinsLog.class);

    private int databaseId = 0;
    private final String adminUuid;
    private final String adminName;
    private final String receiverUuid;
    private final String receiverName;
    private final double updatedCoins;
    private final Timestamp createdAt;
    private final TransactionType transactionType;

    /**
     * Constructor for existing records.
     * Validation is skipped; values are taken as-is.
     */
    public UpdateCoinsLog(int databaseId, String adminUUID, String adminName, String receiverUuid, String receiverName, TransactionType transactionType, double updatedCoins, Timestamp createdAt) {
        this.databaseId = databaseId;
        this.adminUuid = adminUUID;
        this.adminName = adminName;
        this.receiverUuid = receiverUuid;
        this.receiverName = receiverName;
        this.updatedCoins = updatedCoins;
        this.createdAt = createdAt;
        this.transactionType = transactionType;
    }

    /** @deprecated Use the {@code double} overload. */
    @Deprecated
    public UpdateCoinsLog(int databaseId, String adminUUID, String adminName, String receiverUuid, String receiverName, TransactionType transactionType, int updatedCoins, Timestamp createdAt) {
        // The int widens to double exactly, so this overload stores the same amount as the double
        // one.
        this(databaseId, adminUUID, adminName, receiverUuid, receiverName, transactionType, (double) updatedCoins, createdAt);
    }

    /**
     * Creates a new, unsaved admin transaction log entry. Persist it explicitly with
     * {@link #save()} once you want it written.
     *
     * @param admin           the admin performing the transaction
     * @param receiverUuid    UUID of the player whose balance was changed
     * @param receiverName    name of that player
     * @param transactionType what happened
     * @param updatedCoins    the amount that was applied (positive)
     * @throws NullPointerException if {@code admin} is {@code null}
     * @throws NullPointerException if {@code receiverUuid} is {@code null}
     * @throws NullPointerException if {@code updatedCoins} is negative or zero
     */
    public UpdateCoinsLog(Player admin, String receiverUuid, String receiverName, TransactionType transactionType, double updatedCoins) {
        // All checks run before any field is set, so a rejected call leaves no half-built object.
        if (admin == null) {
            throw new NullPointerException("Player cannot be null");
        }
        if (receiverUuid == null) {
            throw new NullPointerException("receiverUuid cannot be null");
        }
        // Zero and negative amounts are rejected; NaN passes, since every comparison with NaN is
        // false.
        if (updatedCoins <= 0) {
            throw new NullPointerException("updatedCoins must be greater than 0");
        }

        this.adminUuid = admin.getUniqueId().toString();
        this.adminName = admin.getName();
        this.receiverUuid = receiverUuid;
        this.receiverName = receiverName;
        this.transactionType = transactionType;
        this.updatedCoins = updatedCoins;
        // The timestamp is taken at construction, not when the row is written, and the insert does
        // not send it.
        this.createdAt = Timestamp.from(Instant.now());
    }

    /** @deprecated Use the {@code double} overload. */
    @Deprecated
    public UpdateCoinsLog(Player admin, String receiverUuid, String receiverName, TransactionType transactionType, int updatedCoins) {
        this(admin, receiverUuid, receiverName, transactionType, (double) updatedCoins);
    }

    /** Writes this admin transaction log entry via the {@link CoinExecutor}. @return this log for chaining */
    public UpdateCoinsLog save() {
        CoinExecutor.run(this::insert);
        return this;
    }

    private void insert() {
        // Without a connection the entry is dropped silently; nothing is kept for later.
        if (!CoinSystem.getDatabaseManager().isConnected()) return;

        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = connection.prepareStatement(
                     "INSERT INTO " + CoinSystem.getDatabaseManager().getUpdateCoinsLogTable()
                             + " (admin_uuid, admin_name, receiver_uuid, receiver_name, transaction_type, updated_coins) VALUES (?,?,?,?,?,?)")) {

            ps.setString(1, adminUuid);
            ps.setString(2, adminName);
            ps.setString(3, receiverUuid);
            ps.setString(4, receiverName);
            // Locale.ROOT keeps upper-casing independent of the server's default locale.
            ps.setString(5, transactionType.name().toUpperCase(Locale.ROOT));
            ps.setDouble(6, updatedCoins);
            ps.executeUpdate();
        } catch (SQLException e) {
            // Failures are only logged; save() has already returned this, so callers get no
            // signal.
            LOGGER.error("Failed to write update-coins log (admin {} -> {})", adminName, receiverName, e);
        }
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public String getAdminUuid() {
        return adminUuid;
    }

    public String getAdminName() {
        return adminName;
    }

    public String getReceiverUuid() {
        return receiverUuid;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public double getUpdatedCoins() {
        return updatedCoins;
    }

    public Timestamp getCreatedAt() {
        return createdAt;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }
}
