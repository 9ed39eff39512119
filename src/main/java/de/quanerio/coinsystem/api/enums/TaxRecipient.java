package de.quanerio.coinsystem.api.enums;

import java.util.Locale;

/**
 * Where collected tax coins go.
 *
 * <p>{@link #BURN} is the default for missing or unknown input.
 */
public enum TaxRecipient {
    BURN,
    SERVER_ACCOUNT,
    CUSTOM_ACCOUNT;

    /**
     * Trims and upper-cases with Locale.ROOT, so " server_account " gives SERVER_ACCOUNT under any
     * default locale.
     */
    public static TaxRecipient fromString(String input) {
        if (input == null) return BURN;
        try {
            return TaxRecipient.valueOf(input.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            // Null or unknown names fall back to BURN.
            return BURN;
        }
    }
}
