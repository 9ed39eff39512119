package de.quanerio.coinsystem.api.accounts;

import de.quanerio.coinsystem.api.logs.ledger.LedgerReason;
import de.quanerio.coinsystem.utils.accounts.AccountRepository;

import java.sql.Timestamp;
import java.util.UUID;

/**
 * {@link Account} implementation backed directly by {@link AccountRepository}.
 * Used for accounts that aren't player wallets; only the
 * {@link AccountType} differs between them.
 */
public class GenericAccount extends AbstractAccount {

    public GenericAccount(UUID accountId, String name, AccountType type,
                          String ownerRef, Timestamp createdAt) {
        super(accountId, name, type, ownerRef, createdAt);
    }

    @Override
    public double getBalance() {
        // An id with no stored balance reads as 0.0, so it looks the same as an empty account.
        return AccountRepository.liveBalance(getAccountId()).orElse(0.0);
    }

    @Override
    protected boolean applyDeposit(double amount, String context) {
        // The whole account is passed so the ledger entry can record its id and type, tagged as an
        // account deposit.
        return AccountRepository.creditLogged(this, amount, LedgerReason.ACCOUNT_DEPOSIT, context);
    }

    @Override
    protected boolean applyWithdraw(double amount, String context) {
        return AccountRepository.withdrawLogged(this, amount,
                LedgerReason.ACCOUNT_WITHDRAW, context);
    }
}
