package de.quanerio.coinsystem.api;

import java.util.UUID;

/**
 * Read-only snapshot of a coin account.
 *
 * <p>Returned by {@link CoinSystemAPI#getAccount} and {@link CoinSystemAPI#getAccountAsync}.
 * Fields reflect the account state at the time the object was created and are not updated
 * automatically.
 *
 * <p>Immutable: every field is final and set once in the constructor, so a held snapshot can go
 * stale after later balance changes.
 */
public final class CoinAccount {

    private final UUID uuid;
    private final String name;
    private final double balance;
    private final int rank;
    private final boolean registered;

    /**
     * Values are stored as given without validation, so a null uuid or name, or a negative
     * balance, is kept unchanged.
     */
    public CoinAccount(UUID uuid, String name, double balance, int rank, boolean registered) {
        this.uuid = uuid;
        this.name = name;
        this.balance = balance;
        this.rank = rank;
        this.registered = registered;
    }

    /** @return the player UUID */
    public UUID getUuid() { return uuid; }

    /** @return the player name */
    public String getName() { return name; }

    /** @return the balance at the time of lookup */
    public double getBalance() { return balance; }

    /** @return the balance formatted as a currency string */
    public String getFormattedBalance() { return CoinApi.formatCurrency(balance); }

    /** @return the balance rank */
    public int getRank() { return rank; }

    /** @return {@code true} if the account is registered */
    public boolean isRegistered() { return registered; }

    /**
     * Lists every field, including the unformatted raw balance.
     */
    @Override
    public String toString() {
        return "CoinAccount{uuid=" + uuid + ", name=" + name + ", balance=" + balance
                + ", rank=" + rank + ", registered=" + registered + "}";
    }
}
