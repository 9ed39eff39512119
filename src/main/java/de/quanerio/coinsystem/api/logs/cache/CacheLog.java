package de.quanerio.coinsystem.api.logs.cache;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.logs.cache.enums.CachelogType;
import de.quanerio.coinsystem.utils.logging.CoinLogger;
import de.quanerio.coinsystem.utils.mysql.CoinExecutor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Objects;

import org.bukkit.entity.Player;

/**
 * Represents a single cache-synchronisation log entry (import, export or refresh of a
 * player's coins).
 *
 * <p>Constructing it does <b>not</b> write to the database; call {@link #save()} to persist it.</p>
 *
 * <pre>{@code
 * new CacheLog(player, CachelogType.REFRESH, dbBalance, cacheBalance).save();
 * }</pre>
 *
 * @see #save()
 */
public class CacheLog {

    private static final CoinLogger LOGGER = CoinLogger.of(CacheLog.class);

    /**
     * Only the record constructor sets this; new entries keep 0 and the insert never reads the
     * generated key back.
     */
    private int databaseId;
    private final String playerUuid;
    private final String playerName;
    private final CachelogType cachelogType;
    private final double databaseCoins;
    private final double cacheCoins;
    private final Timestamp createdAt;

    /**
     * Constructor for existing records.
     * It does <em>not</em> trigger validation, so existing (possibly inconsistent)
     * values can still be loaded.
     *
     * @param databaseId    database id of the record
     * @param playerName    player's name
     * @param playerUuid    player's UUID
     * @param cachelogType  what kind of cache sync this was
     * @param databaseCoins balance in the database at that moment
     * @param cacheCoins    balance in the cache at that moment
     * @param createdAt     timestamp when the sync happened
     */
    public CacheLog(int databaseId, String playerName, String playerUuid, CachelogType cachelogType, double databaseCoins, double cacheCoins, Timestamp createdAt) {
        // The argument order here is name before UUID, while the other constructors take the UUID
        // first.
        this.databaseId = databaseId;
        this.playerName = playerName;
        this.playerUuid = playerUuid;
        this.cachelogType = cachelogType;
        this.databaseCoins = databaseCoins;
        this.cacheCoins = cacheCoins;
        this.createdAt = createdAt;
    }

    /**
     * Creates a new, unsaved cache-sync log entry. Persist it explicitly with
     * {@link #save()} once you want it written.
     *
     * @param playerUuid    UUID of the synced player
     * @param playerName    name of that player
     * @param cachelogType  what kind of cache sync this was
     * @param databaseCoins balance in the database at that moment
     * @param cacheCoins    balance in the cache at that moment
     * @throws NullPointerException if {@code playerUuid} is {@code null}
     * @throws NullPointerException if {@code cachelogType} is {@code null}
     */
    public CacheLog(String playerUuid, String playerName, CachelogType cachelogType, double databaseCoins, double cacheCoins) {
        // Only the UUID and type are required; the name and both coin values are taken as given.
        if (playerUuid == null) {
            throw new NullPointerException("playerUuid cannot be null");
        }

        if (cachelogType == null) {
            throw new NullPointerException("cachelogType cannot be null");
        }

        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.cachelogType = cachelogType;
        this.databaseCoins = databaseCoins;
        this.cacheCoins = cacheCoins;
        // Stamped at construction; the insert does not write this value.
        this.createdAt = Timestamp.from(Instant.now());
    }

    public CacheLog(Player player, CachelogType cachelogType, double databaseCoins, double cacheCoins) {
        // requireNonNull runs before getUniqueId, so a null player fails with its message.
        // getName() is evaluated after that check and never sees null.
        this(Objects.requireNonNull(player, "Player cannot be null").getUniqueId().toString(), player.getName(), cachelogType, databaseCoins, cacheCoins);
    }

    /** Writes this cache-sync log entry via the {@link CoinExecutor}. @return this log for chaining */
    public CacheLog save() {
        CoinExecutor.run(this::insert);
        return this;
    }

    private void insert() {
        // Without a connection the entry is dropped silently.
        if (!CoinSystem.getDatabaseManager().isConnected()) return;

        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = connection.prepareStatement(
                     "INSERT INTO " + CoinSystem.getDatabaseManager().getCacheLogTable()
                             + " (player_uuid, player_name, log_type, database_coins, cache_coins) VALUES (?,?,?,?,?)")) {

            ps.setString(1, playerUuid);
            ps.setString(2, playerName);
            // Stored by constant name, so log_type values depend on the CachelogType names.
            ps.setString(3, cachelogType.name());
            ps.setDouble(4, databaseCoins);
            ps.setDouble(5, cacheCoins);
            ps.executeUpdate();
        } catch (SQLException e) {
            // Failures are only logged and never reach the caller of save().
            LOGGER.error("Failed to write cache log for {}", playerName, e);
        }
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public String getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public CachelogType getCachelogType() {
        return cachelogType;
    }

    public double getDatabaseCoins() {
        return databaseCoins;
    }

    public double getCacheCoins() {
        return cacheCoins;
    }

    public Timestamp getCreatedAt() {
        return createdAt;
    }

}
