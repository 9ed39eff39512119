/*
 * Immutable record of one player's interest credit: UUID, name and amount, given directly or
 * copied from an InterestPlayer snapshot.
 */
package de.quanerio.coinsystem.utils.interest;

import java.util.UUID;

/**
 * Interest credited to one player in a run.
 */
public final class InterestPayment {

    private final UUID uuid;
    private final String name;
    private final double amount;

    /**
     * Copies UUID and name from the snapshot; a null player throws a NullPointerException.
     */
    public InterestPayment(InterestPlayer player, double amount) {
        this(player.getUuid(), player.getName(), amount);
    }

    public InterestPayment(UUID uuid, String name, double amount) {
        this.uuid = uuid;
        this.name = name;
        this.amount = amount;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public double getAmount() {
        return amount;
    }
}
