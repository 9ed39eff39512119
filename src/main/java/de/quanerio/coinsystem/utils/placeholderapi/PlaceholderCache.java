package de.quanerio.coinsystem.utils.placeholderapi;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.utils.cache.CoinPlayer;
import de.quanerio.coinsystem.utils.cache.LeaderboardCache;
import de.quanerio.coinsystem.utils.mysql.CoinExecutor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache for per-player PlaceholderAPI values (balance and rank).
 * <p>
 * If the coin cache is active the balance is taken from it directly.
 * Otherwise balance and rank are kept in a per-player snapshot that is
 * refreshed asynchronously once it is stale.
 */
public final class PlaceholderCache {

    private PlaceholderCache() {
    }

    /** Cached values for one player. */
    private static final class Snapshot {
        /** Last read balance. */
        volatile double balance;
        /** Cached rank; {@code -1} = unknown/not yet requested. */
        volatile int rank = -1;
        /** Epoch millis of the last refresh; {@code 0} = never. */
        volatile long refreshedAt;
        /** Set while a refresh is pending, so only one is scheduled at a time. */
        volatile boolean refreshing;
    }

    /**
     * One snapshot per player UUID, kept until remove() or clear().
     */
    private static final Map<UUID, Snapshot> SNAPSHOTS = new ConcurrentHashMap<>();

    private static long cacheMillis() {
        int seconds = CoinSystem.getFileConfig().getOrElse("settings.placeholders.cache_seconds", 5);
        // At least one second. A configured 0 or negative value gives 1000 ms, and the default 5
        // gives 5000 ms.
        return Math.max(1, seconds) * 1000L;
    }

    // ------------------------------------------------------------------
    // Public API (PlaceHolders)
    // ------------------------------------------------------------------

    /** Balance from the coin cache if active, otherwise from the snapshot; null until first refreshed. */
    public static Double balanceOf(UUID uuid) {
        if (CoinApi.isCacheActive()) {
            // With the coin cache active, the snapshot is neither created nor consulted.
            return CoinApi.getBalance(uuid.toString());
        }
        // Cache off: use the snapshot, refreshed asynchronously.
        Snapshot snapshot = touch(uuid);
        // refreshedAt == 0 means never refreshed (or invalidated). That yields null, which
        // PlaceHolders shows as "...".
        return snapshot.refreshedAt == 0L ? null : snapshot.balance;
    }

    /** Rank on the leaderboard: own top cache if possible, otherwise DB COUNT. */
    public static int rankOf(UUID uuid) {
        // Read directly from the own top cache.
        LeaderboardCache lb = CoinSystem.getLeaderboardCache();
        // A position in the leaderboard cache wins. The DB-based snapshot rank is only used for
        // players not in that list.
        if (lb != null) {
            List<CoinPlayer> top = lb.getTopPlayers();
            for (int i = 0; i < top.size(); i++) {
                if (top.get(i).getUuid().equals(uuid.toString())) {
                    return i + 1;
                }
            }
        }
        Snapshot snapshot = touch(uuid);
        return snapshot.refreshedAt == 0L ? -1 : snapshot.rank;
    }

    /** Refreshes a player's snapshot synchronously so the rank is instantly available. */
    public static void warm(UUID uuid) {
        // Runs on the calling thread and blocks on the database. It does not check or set the
        // refreshing flag.
        Snapshot snapshot = SNAPSHOTS.computeIfAbsent(uuid, u -> new Snapshot());
        refresh(uuid, snapshot);
    }

    /** Invalidates a player's cache. */
    public static void invalidate(UUID uuid) {
        Snapshot snapshot = SNAPSHOTS.get(uuid);
        if (snapshot != null) {
            // Resetting to 0 makes the next touch stale and makes balanceOf return null until a
            // refresh completes.
            snapshot.refreshedAt = 0L;
        }
    }

    /** Removes a player. */
    public static void remove(UUID uuid) {
        SNAPSHOTS.remove(uuid);
    }

    /** Clears the whole cache. */
    public static void clear() {
        SNAPSHOTS.clear();
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    /**
     * Returns the snapshot and triggers a refresh <b>asynchronously</b>
     * if it is considered stale. The PAPI call itself never blocks —
     * the value is simply slightly delayed.
     */
    private static Snapshot touch(UUID uuid) {
        Snapshot snapshot = SNAPSHOTS.computeIfAbsent(uuid, u -> new Snapshot());
        // With refreshedAt == 0 the difference equals the current epoch millis, so a new snapshot
        // is always stale.
        boolean stale = (System.currentTimeMillis() - snapshot.refreshedAt) >= cacheMillis();
        // The flag keeps repeated placeholder requests from queueing a refresh each time while one
        // is still pending.
        if (stale && !snapshot.refreshing) {
            snapshot.refreshing = true;
            CoinExecutor.run(() -> refresh(uuid, snapshot));
        }
        return snapshot;
    }

    /** Reads balance and rank and stores them in the snapshot. */
    private static void refresh(UUID uuid, Snapshot snapshot) {
        try {
            if (!CoinSystem.getDatabaseManager().isConnected()) {
                // Without a connection refreshedAt stays unchanged, so the snapshot remains stale
                // and the next touch retries.
                return;
            }
            double balance = CoinApi.getBalance(uuid.toString());
            snapshot.balance = balance;

            // Rank: count players ranked higher.
            snapshot.rank = readRank(balance);
            snapshot.refreshedAt = System.currentTimeMillis();
        } catch (RuntimeException ignored) {
            // keep old values on error
        } finally {
            // Cleared on every path so that later touches can schedule a refresh again.
            snapshot.refreshing = false;
        }
    }

    /**
     * Rank = 1 + number of players with more coins in the DB.
     * Only an aggregate COUNT is read.
     */
    private static int readRank(double balance) {
        String table = CoinSystem.getDatabaseManager().getPlayerTable();
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = connection.prepareStatement(
                     "SELECT COUNT(*) FROM " + table + " WHERE balance > ?")) {
            ps.setDouble(1, balance);
            try (ResultSet rs = ps.executeQuery()) {
                // Equal balances share a rank. With balances 300, 200 and 200, both 200 players
                // are rank 2.
                return rs.next() ? rs.getInt(1) + 1 : -1;
            }
        } catch (SQLException e) {
            return -1;
        }
    }
}
