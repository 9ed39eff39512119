package de.quanerio.coinsystem.utils.taxes;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Confirmation registry for taxed transfers.
 *
 * <ul>
 *   <li>Using the payer's UUID as the map key.</li>
 *   <li>Storing immutable confirmation entries.</li>
 *   <li>Validating the entry on {@link #claim} so the caller can be
 *       sure the request they're approving matches the original
 *       proposal (target player + amount).</li>
 *   <li>Expiring entries after the given timeout so a stale
 *       confirmation can't be replayed later.</li>
 * </ul>
 *
 * <p>Per-payer policy: only one pending confirmation per sender. A
 * new proposal silently replaces an old one.
 *
 * <p>Thread-safe through {@link ConcurrentHashMap}.
 */
public final class TaxConfirmations {

    private TaxConfirmations() {
    }

    private static final Map<UUID, PendingTaxConfirmation> PENDING = new ConcurrentHashMap<>();

    /**
     * Register a fresh confirmation prompt. Overwrites any existing
     * pending request from the same payer.
     */
    public static void remember(UUID payer, UUID target, double amount, long timeoutSeconds) {
        // Deadline is wall-clock millis, e.g. timeoutSeconds 30 gives expiresAt 30,000 ms from
        // now; put replaces any earlier entry for this payer.
        PENDING.put(payer, new PendingTaxConfirmation(
                target,
                amount,
                System.currentTimeMillis() + timeoutSeconds * 1000L
        ));
    }

    /**
     * Validate that {@code payer} previously asked to send
     * {@code amount} to {@code target}, and consume the entry on
     * success. Returns {@code true} only if everything matches and
     * the entry hasn't expired yet.
     */
    public static boolean claim(UUID payer, UUID target, double amount) {
        PendingTaxConfirmation entry = PENDING.get(payer);
        if (entry == null) return false;
        // Stale entries are dropped only when their payer claims; unclaimed ones stay in the map.
        if (entry.isExpired()) {
            PENDING.remove(payer);
            return false;
        }
        // A mismatched claim returns false but keeps the entry, so the original proposal can still
        // be confirmed.
        if (!entry.matches(target, amount)) return false;
        // Removing on success makes each confirmation single-use.
        PENDING.remove(payer);
        return true;
    }

}
