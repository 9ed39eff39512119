package de.quanerio.coinsystem.utils.interest;

/**
 * Result of one interest payout run: how many players were paid and the total
 * interest credited. Immutable, with neutral element {@link #none()}.
 */
public final class InterestPayoutResult {

    /**
     * A single shared instance works because both fields are final.
     */
    private static final InterestPayoutResult NONE = new InterestPayoutResult(0, 0D);

    private final int playersPaid;
    private final double totalPaid;

    private InterestPayoutResult(int playersPaid, double totalPaid) {
        this.playersPaid = playersPaid;
        this.totalPaid = totalPaid;
    }

    /** The neutral element — a run that paid nobody. */
    public static InterestPayoutResult none() {
        return NONE;
    }

    /**
     * No validation is done: negative or non-finite values are stored as given.
     */
    public static InterestPayoutResult of(int playersPaid, double totalPaid) {
        return new InterestPayoutResult(playersPaid, totalPaid);
    }

    /** Sums two results (associative, neutral element {@link #none()}). */
    public InterestPayoutResult plus(InterestPayoutResult other) {
        // playersPaid wraps silently past Integer.MAX_VALUE. totalPaid carries double rounding,
        // for example 0.1 + 0.2 gives 0.30000000000000004.
        return new InterestPayoutResult(this.playersPaid + other.playersPaid, this.totalPaid + other.totalPaid);
    }

    public int getPlayersPaid() {
        return playersPaid;
    }

    public double getTotalPaid() {
        return totalPaid;
    }
}
