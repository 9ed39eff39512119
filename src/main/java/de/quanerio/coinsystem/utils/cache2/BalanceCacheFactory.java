/*
 * Picks the write-through read cache in network mode and the write-back cache otherwise, and
 * initialises it before handing it out.
 */
package de.quanerio.coinsystem.utils.cache2;

import de.quanerio.coinsystem.CoinSystem;

public final class BalanceCacheFactory {

    private BalanceCacheFactory() {}

    public static BalanceCache create() {
        BalanceCache cache = CoinSystem.isNetworkMode()
                ? new WriteThroughReadBalanceCache()
                : new WriteBackBalanceCache();

        cache.init();
        return cache;
    }

}
