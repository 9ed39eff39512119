package de.quanerio.coinsystem.api.logs.ledger;

/**
 * The reason a ledger booking happened.
 *
 * <p>Stored by name() and read back with valueOf; rows whose reason matches no constant are
 * skipped on read.
 */
public enum LedgerReason {

    PAY,
    PAY_CONSOLE,
    PAY_TAX,
    TRANSFER,
    API_DEPOSIT,
    API_WITHDRAW,
    SET_BALANCE,
    RESET_BALANCE,
    ADMIN_UPDATE,
    WITHDRAW_ITEM,
    DEPOSIT_ITEM,
    VAULT_DEPOSIT,
    VAULT_WITHDRAW,
    STARTER_CREDIT,
    INTEREST,
    ACCOUNT_CREATE,
    ACCOUNT_DELETE,
    ACCOUNT_DEPOSIT,
    ACCOUNT_WITHDRAW,
    ACCOUNT_TRANSFER,
    ROLLBACK
}
