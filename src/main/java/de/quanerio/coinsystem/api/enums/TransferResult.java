package de.quanerio.coinsystem.api.enums;

/**
 * Outcome of a transfer. {@link #SUCCESS} is the only successful value.
 */
public enum TransferResult {
    SUCCESS,
    INVALID_AMOUNT,
    SAME_PLAYER,
    SENDER_UNKNOWN,
    RECEIVER_UNKNOWN,
    INSUFFICIENT_FUNDS,
    LIMIT_REACHED;

    /**
     * Same as comparing with SUCCESS; every other constant is a failure reason.
     */
    public boolean isSuccess() {
        return this == SUCCESS;
    }
}
