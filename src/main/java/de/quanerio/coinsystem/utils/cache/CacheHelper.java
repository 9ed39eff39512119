/*
 * Keeps a size-bounded, per-entry-expiring cache of CoinPlayer objects keyed by player UUID, built
 * once from the config in the constructor. When an entry expires, a listener off the calling
 * thread may log a cache-refresh entry, writes the player's pending balance change to the database
 * and, if the player is still online, puts a freshly built CoinPlayer back for renewTime seconds.
 * The cache field stays null when the configured size is too large, so callers must check it
 * before use.
 */
package de.quanerio.coinsystem.utils.cache;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.logs.cache.CacheLog;
import de.quanerio.coinsystem.api.logs.cache.enums.CachelogType;
import net.jodah.expiringmap.ExpiringMap;
import com.electronwill.nightconfig.core.file.FileConfig;
import de.quanerio.coinsystem.utils.logging.CoinLogger;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;

public  class CacheHelper {

    public static CoinLogger logger = CoinLogger.of(CacheHelper.class);
    /**
     * Null when the size check in the constructor fails; otherwise set once and never replaced.
     */
    private final ExpiringMap<UUID, CoinPlayer> coinPlayerCache;
    /**
     * Lifetime in seconds given to entries re-added by the expiration listener; defaults to 300
     * when the config key is absent.
     */
    private final int renewTime;

    @SuppressWarnings("unchecked")
    public CacheHelper(){

        FileConfig fileConfig = CoinSystem.getFileConfig();

        this.renewTime = fileConfig.getOrElse("settings.cache.expire_renew_time_in_seconds", 300);
        int maxCacheSize = CoinSystem.getInstance().getMaxCacheSize();
        // Only a size of exactly Integer.MAX_VALUE can reach this branch, since an int cannot be
        // larger.
        if(maxCacheSize >= Integer.MAX_VALUE){
            this.coinPlayerCache = null;
            CoinSystem.setStartupFailed(true, "§cCacheSize is to big in config. Limit is: 2147483646. We dont recommend such a big amount.");
            return;
        }

        this.coinPlayerCache = ExpiringMap.builder().maxSize(maxCacheSize)
                .variableExpiration().asyncExpirationListener((key, value) -> {
                    CoinPlayer coinPlayer = (CoinPlayer) value;
                    // Taken before the export below, while the expired object still holds its own
                    // reference.
                    Player player = coinPlayer.getPlayer();

                    if(CoinSystem.getFileConfig().getOrElse("settings.logs.cache.refresh", true)){
                        double databaseCoins = coinPlayer.getForcedLiveBalance();
                        double coinPlayerBalance = coinPlayer.getCoinPlayerBalance();
                        new CacheLog(coinPlayer.getUuid(), coinPlayer.getName(), CachelogType.REFRESH, databaseCoins, coinPlayerBalance).save();
                    }
                    // The pending change is written before any new entry is built, so the
                    // replacement starts from the balance after this write.
                    coinPlayer.exportPlayerDataToDatabase();
                    logger.debug("Exported {} to database. DONE.", coinPlayer.getName());

                    ExpiringMap<UUID, CoinPlayer> cache = CoinSystem.getCacheHelper().getCoinPlayerCache();
                    // Offline players are simply dropped from the cache after their export.
                    if(!coinPlayer.isOnline()){
                        return;
                    }
                    UUID uuid = (UUID) key;

                    CoinPlayer updatedCoinPlayer = new CoinPlayer(player);
                    cache.put(uuid, updatedCoinPlayer, CoinSystem.getExpirationPolicy(), renewTime, TimeUnit.SECONDS);
                    logger.debug("Refreshed {} in cache. DONE.", coinPlayer.getName());
                }).build();

    }

    public static CoinLogger getLogger() {
        return logger;
    }

    public ExpiringMap<UUID, CoinPlayer> getCoinPlayerCache() {
        return coinPlayerCache;
    }

    public int getRenewTime() {
        return renewTime;
    }

}
