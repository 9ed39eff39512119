package de.quanerio.coinsystem.api.listeners;

import java.sql.Timestamp;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired for a payment that was sent to a player while they were offline.
 */
public class OfflinePaymentEvent extends Event {

    /**
     * Bukkit needs one static HandlerList per event class, returned by both getHandlers and
     * getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player receiver;
    private final String senderName;
    private final double amount;
    private final String txId;
    private final Timestamp paidAt;

    /**
     * Nothing is checked. paidAt is when the payment was made while the receiver was offline, so
     * it can be well before this event fires. txId links it to log entries.
     */
    public OfflinePaymentEvent(Player receiver, String senderName, double amount,
                               String txId, Timestamp paidAt) {
        this.receiver = receiver;
        this.senderName = senderName;
        this.amount = amount;
        this.txId = txId;
        this.paidAt = paidAt;
    }

    /** Who was credited. */
    public Player getReceiver() { return receiver; }

    /** Sender name. */
    public String getSenderName() { return senderName; }

    /** Amount delivered. */
    public double getAmount() { return amount; }

    /** Transaction id for log correlation. */
    public String getTxId() { return txId; }

    /** When the payment was made. */
    public Timestamp getPaidAt() { return paidAt; }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit finds this by reflection; it has no direct callers.
     */
    @SuppressWarnings("unused")
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
