/*
 * Holds one proposed transfer (target and amount) with an absolute expiry time in epoch
 * milliseconds, which TaxConfirmations checks on claim, expiry first, before matching.
 */
package de.quanerio.coinsystem.utils.taxes;

import java.util.UUID;

/**
 * One pending tax confirmation.
 */
public final class PendingTaxConfirmation {

    private final UUID target;
    private final double amount;
    private final long expiresAt;

    PendingTaxConfirmation(UUID target, double amount, long expiresAt) {
        this.target = target;
        this.amount = amount;
        this.expiresAt = expiresAt;
    }

    boolean matches(UUID target, double amount) {
        // Double.compare needs an exact value match, so 0.0 and -0.0 differ while NaN matches NaN.
        return this.target.equals(target) && Double.compare(this.amount, amount) == 0;
    }

    boolean isExpired() {
        // An entry counts as expired from its expiry millisecond onward.
        return System.currentTimeMillis() >= expiresAt;
    }
}
