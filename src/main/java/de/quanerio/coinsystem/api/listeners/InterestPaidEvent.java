package de.quanerio.coinsystem.api.listeners;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired after a run has accrued interest.
 */
public class InterestPaidEvent extends Event {

    /**
     * Bukkit needs one static HandlerList per event class. getHandlers and getHandlerList must
     * return this same instance.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final int playersPaid;
    private final double totalPaid;
    private final double ratePercent;
    private final boolean onlineOnly;
    private final String runId;

    /**
     * Values are stored unchecked. ratePercent is in percent, so 1.5 means 1.5% (a factor of
     * 0.015).
     */
    public InterestPaidEvent(int playersPaid, double totalPaid, double ratePercent,
                             boolean onlineOnly, String runId) {
        this.playersPaid = playersPaid;
        this.totalPaid = totalPaid;
        this.ratePercent = ratePercent;
        this.onlineOnly = onlineOnly;
        this.runId = runId;
    }

    /** Number of accounts credited in this run. */
    public int getPlayersPaid() { return playersPaid; }

    /** Sum of every credited amount. */
    public double getTotalPaid() { return totalPaid; }

    /** Rate applied, in percent. */
    public double getRatePercent() { return ratePercent; }

    /** {@code true} if only online players received interest in this run. */
    public boolean isOnlineOnly() { return onlineOnly; }

    /** Identifier of this run. */
    public String getRunId() { return runId; }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit looks this up reflectively, so it has no direct callers.
     */
    @SuppressWarnings("unused")
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
