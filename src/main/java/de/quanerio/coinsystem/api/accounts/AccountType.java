package de.quanerio.coinsystem.api.accounts;

import java.util.Locale;

/**
 * Kind of a coin account. Stored by {@link #name()} in coinsystem_accounts.type.
 */
public enum AccountType {

    PLAYER,
    SERVER,
    BANK,
    GROUP;

    /**
     * Trims and upper-cases the input, so " bank " gives BANK. Unknown or null input gives null.
     */
    public static AccountType fromString(String value) {
        if (value == null) {
            return null;
        }
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
