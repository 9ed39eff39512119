/*
 * Declares the balance-store contract that the write-back and network write-through strategies
 * both implement: lifecycle hooks, per-player cache entry handling, and UUID-keyed balance reads
 * and writes, most of which report success as a boolean.
 */
package de.quanerio.coinsystem.utils.cache2;

import java.util.UUID;

public interface BalanceCache {

    String displayName();

    void init();

    void flushAll();

    void shutdown();

    // ---> Utils

    boolean isActive();

    // ---> Cache

    void load(UUID uuid);

    void remove(UUID uuid);

    void invalidate(UUID uuid);

    // ---> Balancing

    double get(UUID uuid);

    boolean credit(UUID uuid, double amount, boolean allowNegative);

    boolean debitFloor(UUID uuid, double amount, boolean allowNegative);

    boolean withdraw(UUID uuid, double amount, boolean allowNegative);

    void set(UUID uuid, double amount);

}
