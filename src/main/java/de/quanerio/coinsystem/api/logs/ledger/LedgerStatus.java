package de.quanerio.coinsystem.api.logs.ledger;

/**
 * Booking status of a ledger entry. A transaction is booked {@link #COMPLETED}; if it is later
 * rolled back, its rows change status instead of being deleted.
 *
 * <p>Names are stored in the status column and parsed back with valueOf when rows are read.
 */
public enum LedgerStatus {
    /** The transaction is in effect. */
    COMPLETED,
    REFUNDED,
    /** The transaction was rolled back. */
    ROLLED_BACK
}
