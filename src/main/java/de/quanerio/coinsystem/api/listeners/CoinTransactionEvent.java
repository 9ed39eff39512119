/*
 * Cancellable Bukkit event describing one pending balance change: the player's UUID, ADD or
 * REMOVE, and the amount, all fixed at construction. Listeners may set the cancelled flag, and the
 * code that fires the event reads it afterwards. As Bukkit requires, the handler list is static
 * and returned both per instance and through the static getHandlerList.
 */
package de.quanerio.coinsystem.api.listeners;

import de.quanerio.coinsystem.api.enums.TransactionType;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before a player's balance changes. Cancelling it leaves the balance as it was.
 */
public class CoinTransactionEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID uuid;
    private final TransactionType transactionType;
    private final double amount;
    /**
     * Starts false and only setCancelled changes it, so the change goes ahead unless a listener
     * cancels it.
     */
    private boolean cancelled;

    public CoinTransactionEvent(UUID uuid, TransactionType transactionType, double amount) {
        this.uuid = uuid;
        this.transactionType = transactionType;
        this.amount = amount;
    }

    /** Player whose balance changes. */
    public UUID getUuid() { return uuid; }

    /** ADD or REMOVE. */
    public TransactionType getTransactionType() { return transactionType; }

    /** Amount of the change. */
    public double getAmount() { return amount; }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit finds this static method by reflection when listeners are registered, so it may show
     * no direct callers.
     */
    @SuppressWarnings("unused")
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
