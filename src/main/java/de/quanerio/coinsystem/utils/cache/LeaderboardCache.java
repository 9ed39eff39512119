/*
 * Serves a leaderboard snapshot (top players, player count, balance total) that a single daemon
 * thread reloads from the database at a fixed rate. Readers only see whole values swapped in
 * through volatile fields, so no locking is needed. A failed or skipped refresh leaves the
 * previous snapshot in place, and an empty list is served until the first successful load.
 */
package de.quanerio.coinsystem.utils.cache;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LeaderboardCache {

    private final ScheduledExecutorService scheduler;
    private final int cacheSize;

    private volatile List<CoinPlayer> topPlayers = Collections.emptyList();
    private volatile double totalBalance = 0D;
    private volatile long totalPlayers = 0L;
    private volatile long lastRefresh = 0L;

    public LeaderboardCache(int refreshSeconds, int cacheSize){
        // Clamped so at least one player is requested, even for zero or negative sizes.
        this.cacheSize = Math.max(1, cacheSize);
        this.scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "CoinSystem-Leaderboard");
            thread.setDaemon(true);
            return thread;
        });
        // Periods under five seconds are raised to five, e.g. 2 becomes 5; the first run starts
        // immediately.
        int period = Math.max(5, refreshSeconds);
        this.scheduler.scheduleAtFixedRate(this::refresh, 0L, period, TimeUnit.SECONDS);
    }

    public void refresh(){
        try {
            if(!CoinSystem.getDatabaseManager().isConnected()) return;

            ArrayList<CoinPlayer> top = CoinApi.getTopCoinPlayers(this.cacheSize);
            // A null result keeps the old list, while the totals below may still be updated.
            if(top != null) this.topPlayers = top;

            String table = CoinSystem.getDatabaseManager().getPlayerTable();
            try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
                Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) AS cnt, COALESCE(SUM(balance), 0) AS total FROM " + table)) {
                if(resultSet.next()){
                    this.totalPlayers = resultSet.getLong("cnt");
                    this.totalBalance = resultSet.getDouble("total");
                }
            }
            // Set only after every step succeeded, so it marks the last complete refresh.
            this.lastRefresh = System.currentTimeMillis();
        } catch (SQLException | RuntimeException e) {
            // keep serving the last known snapshot
        }
    }

    public List<CoinPlayer> getTopPlayers(){
        return this.topPlayers;
    }

    public List<CoinPlayer> getTop(int size){
        // Read once so the size check and subList work on the same list even if a refresh swaps it
        // meanwhile.
        List<CoinPlayer> snapshot = this.topPlayers;
        // Returns the shared snapshot itself when it is not longer than requested; shorter
        // requests get a copy. A negative size makes subList throw.
        if(size >= snapshot.size()) return snapshot;
        return new ArrayList<>(snapshot.subList(0, size));
    }

    public CoinPlayer getAt(int rank){
        List<CoinPlayer> snapshot = this.topPlayers;
        // Ranks are 1-based: with 10 entries, rank 1 gives index 0 and rank 0 or 11 gives null.
        int index = rank - 1;
        if(index < 0 || index >= snapshot.size()) return null;
        return snapshot.get(index);
    }

    public double getTotalBalance() { return totalBalance; }
    public long getTotalPlayers() { return totalPlayers; }
    public long getLastRefresh() { return lastRefresh; }
    public boolean isEmpty() { return topPlayers.isEmpty(); }

    public void shutdown(){
        // Interrupts a running refresh and stops further runs; the cache cannot be restarted.
        this.scheduler.shutdownNow();
    }

}
