/*
 * Adapts a player wallet to Account. Every CoinApi call is keyed by the player UUID string, the
 * type is always PLAYER, ownerRef is that same string and createdAt is null.
 */
package de.quanerio.coinsystem.api.accounts;

import de.quanerio.coinsystem.api.CoinApi;

import java.util.UUID;

/**
 * {@link Account} implementation that wraps an existing player wallet.
 * Operations delegate to {@link CoinApi}.
 */
public class PlayerAccount extends AbstractAccount {

    public PlayerAccount(UUID playerUuid, String name) {
        // playerUuid.toString() runs before the superclass null check, so a null UUID throws here.
        super(playerUuid, name, AccountType.PLAYER, playerUuid.toString(), null);
    }

    @Override
    public double getBalance() {
        return CoinApi.getBalance(getAccountId().toString());
    }

    @Override
    protected boolean applyDeposit(double amount, String context) {
        // Reports true once CoinApi.deposit returns; context is not forwarded.
        CoinApi.deposit(getAccountId().toString(), amount);
        return true;
    }

    @Override
    protected boolean applyWithdraw(double amount, String context) {
        return CoinApi.withdraw(getAccountId().toString(), amount);
    }
}
