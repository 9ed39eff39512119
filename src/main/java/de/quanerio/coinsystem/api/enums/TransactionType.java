package de.quanerio.coinsystem.api.enums;

/** Direction of a wallet change. */
public enum TransactionType {
    /** Wallet balance increased. */
    ADD,
    /** Wallet balance decreased. */
    REMOVE
}
