/*
 * Non-cancellable Bukkit event that records one taxed payment. It holds the payer and receiver
 * UUIDs, the gross, net and tax amounts, the TaxRecipient and a transaction id. Values are stored
 * as given; nothing here checks that net plus tax equals gross. A caller passing gross 100 and tax
 * 5 must supply net 95 itself.
 */
package de.quanerio.coinsystem.api.listeners;

import de.quanerio.coinsystem.api.enums.TaxRecipient;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when tax has been withheld from a payment.
 */
public class TaxAppliedEvent extends Event {

    /**
     * Shared by all instances; getHandlers and getHandlerList both return it so Bukkit can
     * register and dispatch listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID payer;
    private final UUID receiver;
    private final double grossAmount;
    private final double netAmount;
    private final double taxAmount;
    private final TaxRecipient recipient;
    private final String txId;

    public TaxAppliedEvent(UUID payer, UUID receiver, double grossAmount,
                           double netAmount, double taxAmount, TaxRecipient recipient,
                           String txId) {
        this.payer = payer;
        this.receiver = receiver;
        this.grossAmount = grossAmount;
        this.netAmount = netAmount;
        this.taxAmount = taxAmount;
        this.recipient = recipient;
        this.txId = txId;
    }

    /** Sender UUID. */
    public UUID getPayer() { return payer; }

    /** Receiver UUID. */
    public UUID getReceiver() { return receiver; }

    /** What the sender debited. */
    public double getGrossAmount() { return grossAmount; }

    /** What the receiver was credited. */
    public double getNetAmount() { return netAmount; }

    /** Withheld portion. */
    public double getTaxAmount() { return taxAmount; }

    /** Where the tax went. */
    public TaxRecipient getRecipient() { return recipient; }

    /** Transaction id. */
    public String getTxId() { return txId; }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit finds this static accessor by reflection, which is why no code here calls it.
     */
    @SuppressWarnings("unused")
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
