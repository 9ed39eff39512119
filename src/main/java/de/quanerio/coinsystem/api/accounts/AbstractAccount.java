/*
 * Checks every amount before it reaches a subclass hook, and picks one of four CoinApi transfer
 * calls from whether each side is a PLAYER account. Identity fields are fixed at construction.
 * deposit, withdraw and transferTo are final, so no subclass can bypass the amount check. CoinApi
 * receives player sides as UUID strings and other accounts as UUIDs.
 */
package de.quanerio.coinsystem.api.accounts;

import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.api.enums.TransferResult;

import java.sql.Timestamp;
import java.util.UUID;

/**
 * Shared {@link Account} behaviour: amount validation, cross-type
 * transfer routing, and toString. Subclasses only implement the two
 * balance-mutation hooks ({@link #applyDeposit} / {@link #applyWithdraw}).
 */
public abstract class AbstractAccount implements Account {

    private final UUID accountId;
    private final String name;
    private final AccountType type;
    private final String ownerRef;
    private final Timestamp createdAt;

    protected AbstractAccount(UUID accountId, String name, AccountType type,
                              String ownerRef, Timestamp createdAt) {
        // accountId and type must be non-null because transferTo compares ids and routes by type;
        // name, ownerRef and createdAt may be null.
        if (accountId == null) throw new NullPointerException("accountId cannot be null");
        if (type == null) throw new NullPointerException("type cannot be null");
        this.accountId = accountId;
        this.name = name;
        this.type = type;
        this.ownerRef = ownerRef;
        this.createdAt = createdAt;
    }

    @Override
    public final boolean deposit(double amount, String context) {
        // NaN, infinite, zero and negative amounts return false without calling the hook.
        if (!isValidAmount(amount)) return false;
        return applyDeposit(amount, context);
    }

    @Override
    public final boolean withdraw(double amount, String context) {
        if (!isValidAmount(amount)) return false;
        return applyWithdraw(amount, context);
    }

    @Override
    public final boolean transferTo(Account target, double amount) {
        if (target == null || !isValidAmount(amount)) return false;
        // Sameness is judged by account id, not object identity, so two wrappers around one id
        // cannot transfer to each other.
        if (target.getAccountId().equals(this.getAccountId())) return false;

        // Routing example: PLAYER to PLAYER uses transfer with two strings, PLAYER to another type
        // uses transferToAccount, another type to PLAYER uses transferFromAccount, and everything
        // else uses transferAccountToAccount. Any result other than SUCCESS, such as
        // INSUFFICIENT_FUNDS, becomes false, so the caller loses the reason.
        boolean sourceIsPlayer = this.getType() == AccountType.PLAYER;
        boolean targetIsPlayer = target.getType() == AccountType.PLAYER;

        if (sourceIsPlayer && targetIsPlayer) {
            return CoinApi.transfer(this.getAccountId().toString(), target.getAccountId().toString(), amount)
                    == TransferResult.SUCCESS;
        }
        if (sourceIsPlayer) {
            return CoinApi.transferToAccount(this.getAccountId().toString(), target.getAccountId(), amount)
                    == TransferResult.SUCCESS;
        }
        if (targetIsPlayer) {
            return CoinApi.transferFromAccount(this.getAccountId(), target.getAccountId().toString(), amount)
                    == TransferResult.SUCCESS;
        }
        return CoinApi.transferAccountToAccount(this.getAccountId(), target.getAccountId(), amount)
                == TransferResult.SUCCESS;
    }

    /** Only finite, strictly positive amounts are accepted. */
    private static boolean isValidAmount(double amount) {
        // isFinite already rules out NaN and infinities, so the second test only has to reject
        // non-positive values: 0.0 and -0.0 fail, while 0.01 passes.
        return Double.isFinite(amount) && !(amount <= 0.0);
    }

    /** Hook: actually apply the deposit. Called only after validation. */
    protected abstract boolean applyDeposit(double amount, String context);

    /** Hook: actually apply the withdraw. Called only after validation. */
    protected abstract boolean applyWithdraw(double amount, String context);

    @Override
    public String toString() {
        // The format is SimpleName{type:name (accountId)}; a null name prints as "null".
        return getClass().getSimpleName() + "{" + type + ":" + name + " (" + accountId + ")}";
    }

    @Override public UUID getAccountId() { return accountId; }
    @Override public String getName() { return name; }
    @Override public AccountType getType() { return type; }
    @Override public String getOwnerRef() { return ownerRef; }
    @Override public Timestamp getCreatedAt() { return createdAt; }
}
