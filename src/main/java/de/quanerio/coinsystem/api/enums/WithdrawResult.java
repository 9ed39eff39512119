package de.quanerio.coinsystem.api.enums;

/** Outcome of a withdraw to a player. */
public enum WithdrawResult {
    /**
     * Only SUCCESS means the withdraw happened; each other constant names why it didn't.
     */
    SUCCESS,
    NOT_ENOUGH_COINS,
    INVENTORY_FULL,
    INVALID_AMOUNT,
    PLAYER_NULL,
    DATABASE_ERROR
}
