package de.quanerio.coinsystem.api.accounts;

import java.sql.Timestamp;
import java.util.UUID;

/**
 * Polymorphic handle for a money holder in the coin system. Both player
 * wallets and CoinAccounts can be wrapped in an {@code Account}, which
 * hides the underlying storage model from callers.
 */
public interface Account {

    /** Stable identity. For player accounts this is the player UUID. */
    UUID getAccountId();

    /** Optional display name. */
    String getName();

    /** Account flavour — drives the routing in {@link #transferTo(Account, double)}. */
    AccountType getType();

    /** Free-form owner reference; for player accounts the player UUID string. May be null. */
    String getOwnerRef();

    /** Current balance. */
    double getBalance();

    /** When this account was created (may be null). */
    Timestamp getCreatedAt();

    /** Credit this account. */
    boolean deposit(double amount, String context);

    /** Debit this account. */
    boolean withdraw(double amount, String context);

    /**
     * Move coins from this account to {@code target}. Routes through
     * {@link de.quanerio.coinsystem.api.CoinApi} based on the combination
     * of account types.
     */
    boolean transferTo(Account target, double amount);
}
