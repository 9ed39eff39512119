/*
 * Cancellable Bukkit event that carries one coin payment between two CoinPlayers. It holds the
 * amount, its TransactionType, and before and after balances for both sides. All payment data is
 * final; only the cancelled flag can change after construction. A single static HandlerList backs
 * both getHandlers and getHandlerList, which Bukkit needs to register listeners.
 */
package de.quanerio.coinsystem.api.listeners;

import de.quanerio.coinsystem.api.enums.TransactionType;
import de.quanerio.coinsystem.utils.cache.CoinPlayer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class PlayerPayPlayerEvent extends Event implements Cancellable {

    private final CoinPlayer coinPlayer;
    private final CoinPlayer coinTargetPlayer;
    private final double payedCoins;
    private final TransactionType transactionType;
    /**
     * The balances are stored exactly as passed; nothing here checks that a new balance equals the
     * old one plus or minus payedCoins.
     */
    private final double oldCoinBalance;
    private final double newCoinBalance;
    private final double targetOldCoinBalance;
    private final double targetNewCoinBalance;
    private boolean isCancelled;

    /**
     * One list per event class; getHandlers and the static getHandlerList must return this same
     * instance, or registered listeners will not receive the event.
     */
    private static final HandlerList handlers = new HandlerList();

    public PlayerPayPlayerEvent(CoinPlayer coinPlayer, CoinPlayer coinTargetPlayer, TransactionType transactionType, double payedCoins, double oldCoinBalance, double newCoinBalance, double targetOldCoinBalance, double targetNewCoinBalance){
        this.coinPlayer = coinPlayer;
        this.coinTargetPlayer = coinTargetPlayer;
        this.payedCoins = payedCoins;
        this.transactionType = transactionType;
        this.oldCoinBalance = oldCoinBalance;
        this.newCoinBalance = newCoinBalance;
        this.targetOldCoinBalance = targetOldCoinBalance;
        this.targetNewCoinBalance = targetNewCoinBalance;
        // Every event starts uncancelled, so a listener has to opt in to cancelling.
        this.isCancelled = false;
    }

    /** Legacy constructor — promotes the int balances to double. */
    @Deprecated
    public PlayerPayPlayerEvent(CoinPlayer coinPlayer, CoinPlayer coinTargetPlayer, TransactionType transactionType, int payedCoins, int oldCoinBalance, int newCoinBalance, int targetOldCoinBalance, int targetNewCoinBalance){
        // Widening int to double is exact for every int, for example 150 becomes 150.0, so legacy
        // callers see the same values through the double getters.
        this(coinPlayer, coinTargetPlayer, transactionType, (double) payedCoins,
                (double) oldCoinBalance, (double) newCoinBalance,
                (double) targetOldCoinBalance, (double) targetNewCoinBalance);
    }

    @Override
    public boolean isCancelled() {
        return isCancelled;
    }

    @Override
    public void setCancelled(boolean b) {
        // The flag is simply overwritten, so a later listener can set it back to false.
        this.isCancelled = b;
    }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    @NotNull
    public static HandlerList getHandlerList() {
        return handlers;
    }

    public CoinPlayer getCoinPlayer() {
        return coinPlayer;
    }

    public CoinPlayer getCoinTargetPlayer() {
        return coinTargetPlayer;
    }

    public double getPayedCoins() {
        return payedCoins;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public double getOldCoinBalance() {
        return oldCoinBalance;
    }

    public double getNewCoinBalance() {
        return newCoinBalance;
    }

    public double getTargetOldCoinBalance() {
        return targetOldCoinBalance;
    }

    public double getTargetNewCoinBalance() {
        return targetNewCoinBalance;
    }
}
