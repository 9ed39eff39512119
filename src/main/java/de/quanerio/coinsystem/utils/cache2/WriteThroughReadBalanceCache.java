/*
 * In network mode every balance write goes straight to the database, and only reads are cached, in
 * a short-lived per-node map. After each successful write the local entry is dropped and
 * NetworkSync, when present, is told the balance changed, so the next get on this node reads the
 * live value. Entries expire a fixed time after they are stored, which bounds how long a value
 * changed elsewhere can be served.
 */
package de.quanerio.coinsystem.utils.cache2;

import de.quanerio.coinsystem.CoinSystem;
import net.jodah.expiringmap.ExpirationPolicy;
import net.jodah.expiringmap.ExpiringMap;
import de.quanerio.coinsystem.utils.network.NetworkSync;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class WriteThroughReadBalanceCache implements BalanceCache {

    /**
     * Null until init runs; each method checks it, so calls made before init go straight to the
     * database.
     */
    private ExpiringMap<UUID, Double> readCache;

    @Override
    public String displayName() {
        return "Write-Through (Network)";
    }

    @Override
    public void init() {
        int ttl = CoinSystem.getNetworkFileConfig().getOrElse("network.cache_ttl_seconds", 5);
        // A non-positive TTL falls back to five seconds, so entries always expire.
        if (ttl <= 0) ttl = 5;

        // The CREATED policy means reads do not extend an entry's lifetime.
        this.readCache = ExpiringMap.builder().
                expirationPolicy(ExpirationPolicy.CREATED).
                expiration(ttl, TimeUnit.SECONDS).
                build();
    }

    // ---> Utils

    @Override
    public boolean isActive() {
        return readCache != null;
    }

    // ---> Cache

    @Override
    public void load(UUID uuid) {
        if (readCache != null) {
            // Preloads the live balance; a missing row or database outage caches 0 until the entry
            // expires.
            readCache.put(uuid, BalanceRepository.liveBalance(uuid.toString()).orElse(0D));
        }
    }

    @Override
    public void remove(UUID uuid) {
        invalidate(uuid);
    }

    @Override
    public void invalidate(UUID uuid) {
        if (readCache != null) readCache.remove(uuid);
    }

    @Override
    public void flushAll() {
        // NOTE: There are no local writes in this mode, so nothing a node-local cache holds
        // can ever be newer than what is already in the database.
    }

    @Override
    public void shutdown() {
        if (readCache != null) {
            readCache.clear();
        }
    }

    // ---> Balancing

    @Override
    public double get(UUID uuid) {
        if (readCache != null) {
            Double cached = readCache.get(uuid);
            if (cached != null) return cached;
        }

        // On a miss the live value is read and cached, including a 0 for a missing row.
        double live = BalanceRepository.liveBalance(uuid.toString()).orElse(0D);
        if (readCache != null) readCache.put(uuid, live);
        return live;
    }

    @Override
    public boolean credit(UUID uuid, double amount, boolean allowNegative) {
        boolean applied = BalanceRepository.applyDelta(uuid.toString(), amount, allowNegative);
        if (applied) afterWrite(uuid);
        return applied;
    }

    @Override
    public boolean debitFloor(UUID uuid, double amount, boolean allowNegative) {
        boolean applied = BalanceRepository.applyDelta(uuid.toString(), -amount, allowNegative);
        if (applied) afterWrite(uuid);
        return applied;
    }

    @Override
    public boolean withdraw(UUID uuid, double amount, boolean allowNegative) {
        boolean applied = BalanceRepository.withdrawAtomic(uuid.toString(), amount, allowNegative);
        if (applied) afterWrite(uuid);
        return applied;
    }

    @Override
    public void set(UUID uuid, double amount) {
        // setBalanceDb reports no result, so this always invalidates and notifies.
        BalanceRepository.setBalanceDb(uuid.toString(), amount);
        afterWrite(uuid);
    }

    private void afterWrite(UUID uuid) {
        // Dropping the entry rather than storing a value makes the next get read the rounded,
        // capped result the database computed.
        invalidate(uuid);

        NetworkSync networkSync = CoinSystem.getNetworkSync();
        if (networkSync != null) networkSync.onBalanceChanged(uuid);
    }

}
