/*
 * Keeps each online player's balance in a CoinPlayer held in the shared expiring map, changes it
 * in memory and writes it to the database later. Balance calls use the cached entry when there is
 * one and otherwise fall through to BalanceRepository. Entries are exported asynchronously on
 * removal, on the periodic flush when they have a pending change, and on flushAll. load waits
 * briefly for a running removal export of the same UUID, so that export finishes before a fresh
 * entry is built. init starts the periodic flush, and shutdown stops it.
 */
package de.quanerio.coinsystem.utils.cache2;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.api.logs.cache.CacheLog;
import de.quanerio.coinsystem.api.logs.cache.enums.CachelogType;
import net.jodah.expiringmap.ExpiringMap;
import de.quanerio.coinsystem.utils.cache.CoinPlayer;
import de.quanerio.coinsystem.utils.logging.CoinLogger;
import de.quanerio.coinsystem.utils.mysql.CoinExecutor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WriteBackBalanceCache implements BalanceCache {

    private static final CoinLogger LOGGER = CoinLogger.of(WriteBackBalanceCache.class);
    /**
     * Static, so every instance of this class shares the running exports.
     */
    private static final Map<UUID, CompletableFuture<Void>> RUNNING_FLUSHES = new ConcurrentHashMap<>();

    /**
     * Null when the interval is zero or below, and after shutdown.
     */
    private ScheduledExecutorService flushWorker;

    @Override
    public String displayName() {
        return "Write-Back";
    }

    @Override
    public void init() {
        // An interval of zero or below disables periodic flushing; no thread is created.
        if (flushIntervalSeconds() <= 0) return;

        // A daemon thread, so the pending schedule does not keep the JVM alive.
        flushWorker = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "CoinSystem-CacheFlush");
            thread.setDaemon(true);
            return thread;
        });
        int intervalSeconds = flushIntervalSeconds();
        // With a fixed delay, a slow flush pushes the next run back instead of overlapping it; the
        // first run comes one interval after init.
        flushWorker.scheduleWithFixedDelay(this::flushPending, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }

    private int flushIntervalSeconds() {
        return CoinSystem.getFileConfig().getOrElse("settings.cache.flush_interval_seconds", 60);
    }

    // ---> Utils

    @Override
    public boolean isActive() {
        return CoinSystem.isCacheActive() && CoinSystem.getCacheHelper() != null && CoinSystem.getCacheHelper().getCoinPlayerCache() != null;
    }

    private ExpiringMap<UUID, CoinPlayer> cache() {
        return CoinSystem.getCacheHelper().getCoinPlayerCache();
    }

    private CoinPlayer cachedPlayer(UUID uuid) {
        // Returns null while the cache is inactive, which sends callers down the database path.
        return isActive() ? cache().get(uuid) : null;
    }

    // ---> Cache

    @Override
    public void load(UUID uuid) {
        if (!isActive()) return;

        // Waits up to five seconds for an export started by remove, so it completes before the new
        // entry takes over the player's state.
        awaitRunningFlush(uuid);

        CoinPlayer previous = cache().get(uuid);
        boolean hadEntry = previous != null;
        // An entry that is still cached (a second login) is replaced below; its unsaved changes
        // are exported first so they are not lost.
        if (hadEntry) previous.exportPlayerDataToDatabase();

        CoinPlayer coinPlayer = new CoinPlayer(uuid.toString());
        cache().put(uuid, coinPlayer, CoinSystem.getExpirationPolicy(), CoinSystem.getCacheHelper().getRenewTime(), TimeUnit.SECONDS);

        if (CoinSystem.getFileConfig().getOrElse("settings.logs.cache.import", true)) {
            // hadEntry doubles as readDatabase: on a first login the logged database value is the
            // cached balance itself, and no live read is made.
            logCache(coinPlayer, CachelogType.IMPORT, hadEntry);
        }
    }

    private void awaitRunningFlush(UUID uuid) {
        CompletableFuture<Void> running = RUNNING_FLUSHES.get(uuid);
        if (running == null) return;

        try {
            // A timeout or failed export is logged and load carries on; an interrupt restores the
            // flag and also carries on.
            running.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOGGER.error("Waiting for the pending balance flush of {} failed", uuid, e);
        }
    }

    private void logCache(CoinPlayer coinPlayer, CachelogType type) {
        logCache(coinPlayer, type, true);
    }

    private void logCache(CoinPlayer coinPlayer, CachelogType type, boolean readDatabase) {
        double coinPlayerBalance = coinPlayer.getCoinPlayerBalance();
        // When readDatabase is false, both logged columns hold the cached balance.
        double databaseCoins = readDatabase ? coinPlayer.getForcedLiveBalance() : coinPlayerBalance;

        new CacheLog(coinPlayer.getUuid(), resolveName(coinPlayer), type, databaseCoins, coinPlayerBalance).save();
    }

    private String resolveName(CoinPlayer coinPlayer) {
        // Falls back to a name lookup through CoinApi when the entry holds no name.
        return coinPlayer.getName() != null ? coinPlayer.getName() : CoinApi.getCurrentPlayerName(coinPlayer.getUuid());
    }

    @Override
    public void remove(UUID uuid) {
        if (!isActive()) return;

        // Removing first means balance calls made during the export go to the database path
        // instead of this entry.
        CoinPlayer coinPlayer = cache().remove(uuid);
        if (coinPlayer == null) return;

        CompletableFuture<Void> flush = CoinExecutor.run(() -> {
            if (CoinSystem.getFileConfig().getOrElse("settings.logs.cache.export", true)) {
                logCache(coinPlayer, CachelogType.EXPORT);
            }
            coinPlayer.exportPlayerDataToDatabase();
        });
        RUNNING_FLUSHES.put(uuid, flush);
        // Registered so load can wait on it; the two-argument remove leaves a newer export for the
        // same UUID in place.
        flush.whenComplete((ignored, error) -> RUNNING_FLUSHES.remove(uuid, flush));
    }

    @Override
    public void invalidate(UUID uuid) {
        // Drops the cached entry without exporting it.
        if (isActive()) cache().remove(uuid);
    }

    private void flushPending() {
        try {
            // The interval is read again, so a config change to zero stops the work, and a run is
            // skipped entirely while the database is down.
            if (flushIntervalSeconds() <= 0 || !isActive() || cache().isEmpty()) return;
            if (!CoinSystem.getDatabaseManager().isConnected()) {
                LOGGER.warn("Skipping the periodic cache flush - the database is not connected.");
                return;
            }

            for (CoinPlayer coinPlayer : cache().values()) {
                if (!coinPlayer.hasPendingChange()) continue;
                coinPlayer.exportPlayerDataToDatabase();
            }
        } catch (RuntimeException e) {
            LOGGER.error("Periodic cache flush failed", e);
        }
    }

    @Override
    public void flushAll() {
        // Unlike the periodic flush, this exports every entry, pending change or not, on the
        // calling thread, logging each export when enabled.
        if (!isActive() || cache().isEmpty()) return;

        for (CoinPlayer coinPlayer : cache().values()) {
            if (CoinSystem.getFileConfig().getOrElse("settings.logs.cache.export", true)) {
                logCache(coinPlayer, CachelogType.EXPORT);
            }
            coinPlayer.exportPlayerDataToDatabase();
        }
    }

    @Override
    public void shutdown() {
        if (flushWorker != null) {
            // shutdownNow interrupts a flush in progress and does not run a final one.
            flushWorker.shutdownNow();
            flushWorker = null;
        }
    }

    // ---> Balancing

    @Override
    public double get(UUID uuid) {
        CoinPlayer cached = cachedPlayer(uuid);
        if (cached != null) return cached.getCoinPlayerBalance();

        // Uncached players are read live; a missing row or lost connection reads as 0.
        return BalanceRepository.liveBalance(uuid.toString()).orElse(0D);
    }

    @Override
    public boolean credit(UUID uuid, double amount, boolean allowNegative) {
        CoinPlayer cached = cachedPlayer(uuid);
        if (cached != null) {
            // Cached changes always report success; only the database path can return false.
            cached.credit(amount, allowNegative);
            return true;
        }

        return BalanceRepository.applyDelta(uuid.toString(), amount, allowNegative);
    }

    @Override
    public boolean debitFloor(UUID uuid, double amount, boolean allowNegative) {
        CoinPlayer cached = cachedPlayer(uuid);
        if (cached != null) {
            cached.debit(amount, allowNegative);
            return true;
        }

        // The debit goes in as a negative delta, so applyDelta floors the result at zero unless
        // negatives are allowed; debiting 30 from 20 leaves 0.
        return BalanceRepository.applyDelta(uuid.toString(), -amount, allowNegative);
    }

    @Override
    public boolean withdraw(UUID uuid, double amount, boolean allowNegative) {
        CoinPlayer cached = cachedPlayer(uuid);
        // Unlike debitFloor this can fail: the result comes from the entry or from withdrawAtomic,
        // which refuses an uncovered amount unless negatives are allowed.
        if (cached != null) return cached.withdraw(amount, allowNegative);

        return BalanceRepository.withdrawAtomic(uuid.toString(), amount, allowNegative);
    }

    @Override
    public void set(UUID uuid, double amount) {
        CoinPlayer cached = cachedPlayer(uuid);
        if (cached != null) {
            cached.setCoinPlayerBalance(amount);
            return;
        }

        // Uncached players get the amount written directly, without rounding or cap.
        BalanceRepository.setBalanceDb(uuid.toString(), amount);
    }

}
