package de.quanerio.coinsystem.utils.accounts;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.api.accounts.Account;
import de.quanerio.coinsystem.api.accounts.AccountType;
import de.quanerio.coinsystem.api.accounts.GenericAccount;
import de.quanerio.coinsystem.api.logs.ledger.LedgerReason;
import de.quanerio.coinsystem.api.logs.ledger.LedgerStatus;
import de.quanerio.coinsystem.api.logs.ledger.TransactionLedger;
import de.quanerio.coinsystem.utils.cache2.BalanceRepository;
import de.quanerio.coinsystem.utils.logging.CoinLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.UUID;

/**
 * Direct persistence of accounts in the accounts table.
 *
 * <p>Balances are always mutated with atomic SQL conditions (capacity and /
 * or availability guards are part of the statement), which closes the
 * read&ndash;check&ndash;write race window.
 *
 * <p>Use {@link #creditLogged}/{@link #withdrawLogged} to record balance
 * changes via {@link TransactionLedger}.
 */
public final class AccountRepository {

    private static final CoinLogger LOGGER = CoinLogger.of(AccountRepository.class);

    private AccountRepository() {
    }

    /**
     * Table name is resolved per call and concatenated into the SQL text; only values go through
     * placeholders.
     */
    private static String table() {
        return CoinSystem.getDatabaseManager().getAccountsTable();
    }

    private static boolean offline() {
        return !CoinSystem.getDatabaseManager().isConnected();
    }

    /** Current balance from the database; empty if unknown. */
    public static OptionalDouble liveBalance(UUID accountId) {
        // Empty covers a null id, an offline database, a missing row and a failed query alike, so
        // callers cannot tell a missing account from an outage.
        if (accountId == null || offline()) {
            return OptionalDouble.empty();
        }
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
            PreparedStatement ps = connection
                .prepareStatement("SELECT balance FROM " + table() + " WHERE account_uuid = ?")) {
            ps.setString(1, accountId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return OptionalDouble.of(rs.getDouble("balance"));
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Failed to read account balance of {}", accountId, e);
        }
        return OptionalDouble.empty();
    }

    public static Optional<GenericAccount> findById(UUID accountId) {
        if (accountId == null) {
            return Optional.empty();
        }
        return findBy("account_uuid = ?", ps -> ps.setString(1, accountId.toString()));
    }

    public static Optional<GenericAccount> findByName(String name) {
        if (name == null) {
            return Optional.empty();
        }
        return findBy("name = ?", ps -> ps.setString(1, name));
    }

    public static Optional<GenericAccount> findByOwnerRef(AccountType type, String ownerRef) {
        if (type == null || ownerRef == null) {
            return Optional.empty();
        }
        return findBy("type = ? AND owner_ref = ?", ps -> {
            ps.setString(1, type.name());
            ps.setString(2, ownerRef);
        });
    }

    /** All accounts of one type, ordered by name. */
    public static List<Account> listByType(AccountType type) {
        List<Account> accounts = new ArrayList<>();
        if (type == null || offline()) {
            return accounts;
        }
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
            PreparedStatement ps = connection.prepareStatement("SELECT account_uuid, name, type, owner_ref, createdAt FROM "
                + table() + " WHERE type = ? ORDER BY name")) {
            ps.setString(1, type.name());
            try (ResultSet rs = ps.executeQuery()) {
                // Rows read before a SQLException stay in the returned list, so an error mid-scan
                // yields a partial list rather than an empty one.
                while (rs.next()) {
                    accounts.add(fromRow(rs));
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Failed to list {} accounts", type, e);
        }
        return accounts;
    }

    /**
     * Inserts a new account.
     *
     * @return {@code true} if created
     */
    public static boolean insert(UUID accountId, String name, AccountType type, String ownerRef, double balance) {
        // accountId and type must be non-null: both are dereferenced below, and a
        // NullPointerException is not handled by the SQLException catch.
        if (offline()) {
            return false;
        }
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
            PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO " + table() + " (account_uuid, name, type, owner_ref, balance) VALUES (?,?,?,?,?)")) {
            ps.setString(1, accountId.toString());
            ps.setString(2, name);
            ps.setString(3, type.name());
            ps.setString(4, ownerRef);
            // The starting balance is rounded with the same rule the update statements apply, so
            // inserted and updated balances share one precision.
            ps.setDouble(5, BalanceRepository.roundCurrency(balance));
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            // e.g. duplicate name -> treat as not created
            LOGGER.debug("Could not insert account {} ({}): {}", name, accountId, e.getMessage());
            return false;
        }
    }

    /**
     * Deletes an account, but only when its balance is exactly 0 (the WHERE
     * clause guards against coin destruction).
     */
    public static boolean deleteIfEmpty(UUID accountId) {
        if (accountId == null || offline()) {
            return false;
        }
        // A false result means either no such account or a non-zero balance; the two cases are not
        // distinguished.
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
            PreparedStatement ps = connection
                .prepareStatement("DELETE FROM " + table() + " WHERE account_uuid = ? AND balance = 0")) {
            ps.setString(1, accountId.toString());
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            LOGGER.error("Failed to delete account {}", accountId, e);
            return false;
        }
    }

    /**
     * Credits the account atomically, respecting the global maximum account
     * balance. Guard and update run in one statement, so two concurrent
     * credits cannot both pass a stale limit check.
     *
     * <p>Limit {@code <= 0}: no limit check at all.
     *
     * @return {@code true} if the whole amount was credited
     */
    public static boolean creditAtomic(UUID accountId, double amount) {
        final double cap = CoinApi.getMaxAccountBalance();
        // A cap of zero or below delegates before the null/offline check; creditUncapped repeats
        // that check itself.
        if (cap <= 0) {
            return creditUncapped(accountId, amount);
        }
        if (accountId == null || offline()) {
            return false;
        }
        // balanceExpression adds no placeholder, so the parameter indices below stay the same
        // whether rounding is on or off.
        final String newBalance = balanceExpression("balance + ?");
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
            PreparedStatement ps = connection
                .prepareStatement(
                    "UPDATE " + table() + " SET balance = " + newBalance + " WHERE account_uuid = ? AND balance + ? <= ?")) {
            // SET (amount) then WHERE (uuid, amount, cap)
            ps.setDouble(1, amount);
            // Example: balance 900, cap 1000, amount 150 gives 1050 > 1000, so no row matches and
            // false is returned. The credit is all or nothing, never clipped to the cap, and false
            // also means the account does not exist.
            ps.setString(2, accountId.toString());
            ps.setDouble(3, amount);
            ps.setDouble(4, cap);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            LOGGER.error("Failed to credit {} to account {}", amount, accountId, e);
            return false;
        }
    }

    /**
     * Credits the account without limit check.
     *
     * @return {@code true} if the account was found
     */
    public static boolean creditUncapped(UUID accountId, double amount) {
        if (accountId == null || offline()) {
            return false;
        }
        final String newBalance = balanceExpression("balance + ?");
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
            PreparedStatement ps = connection
                .prepareStatement("UPDATE " + table() + " SET balance = " + newBalance + " WHERE account_uuid = ?")) {
            ps.setDouble(1, amount);
            ps.setString(2, accountId.toString());
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            LOGGER.error("Failed to credit {} to account {}", amount, accountId, e);
            return false;
        }
    }

    /**
     * Withdraws from the account atomically - only succeeds when the balance
     * is sufficient (guard is part of the WHERE clause).
     *
     * @return {@code true} if the whole amount was withdrawn
     */
    public static boolean withdrawAtomic(UUID accountId, double amount) {
        if (accountId == null || offline()) {
            return false;
        }
        final String newBalance = balanceExpression("balance - ?");
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
            PreparedStatement ps = connection
                .prepareStatement(
                    "UPDATE " + table() + " SET balance = " + newBalance + " WHERE account_uuid = ? AND balance >= ?")) {
            // SET (amount) then WHERE (uuid, amount)
            ps.setDouble(1, amount);
            // Example: balance 40 and amount 50 fail the guard, so no row changes and false is
            // returned; the same false also means the account does not exist.
            ps.setString(2, accountId.toString());
            ps.setDouble(3, amount);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            LOGGER.error("Failed to withdraw {} from account {}", amount, accountId, e);
            return false;
        }
    }

    /**
     * Ledger-recorded credit of a system account (deposit-type). The atomic
     * update is performed first; only successful changes are logged.
     *
     * @return {@code true} if credited and logged
     */
    public static boolean creditLogged(Account account, double amount, LedgerReason reason, String context) {
        // account must be non-null. The balance changes first, so the ledger only records a change
        // that actually took place.
        if (!creditAtomic(account.getAccountId(), amount)) {
            return false;
        }
        // Credit direction: "SYSTEM" is the source side and the account the target; withdrawLogged
        // swaps the two sides.
        TransactionLedger.record(reason, LedgerStatus.COMPLETED,
            "SYSTEM", null, null,
            account.getType().name(), account.getAccountId().toString(), account.getName(),
            amount, 0D, context);
        return true;
    }

    /**
     * Ledger-recorded withdrawal from a system account (withdraw-type).
     *
     * @return {@code true} if withdrawn and logged
     */
    public static boolean withdrawLogged(Account account, double amount, LedgerReason reason, String context) {
        if (!withdrawAtomic(account.getAccountId(), amount)) {
            return false;
        }
        TransactionLedger.record(reason, LedgerStatus.COMPLETED,
            account.getType().name(), account.getAccountId().toString(), account.getName(),
            "SYSTEM", null, null,
            amount, 0D, context);
        return true;
    }

    /**
     * Wraps the balance expression in a SQL {@code ROUND} to the configured
     * fractional digits when rounding is enabled (see
     * {@link BalanceRepository#roundCurrency(double)}); otherwise returns it unchanged.
     */
    private static String balanceExpression(String inner) {
        // With rounding on and, say, 2 fractional digits, "balance + ?" becomes "ROUND(balance +
        // ?, 2)"; the digit count is inlined as text, not bound.
        return BalanceRepository.isRoundingEnabled()
            ? "ROUND(" + inner + ", " + CoinApi.getFractionalDigits() + ")"
            : inner;
    }

    /**
     * where is inserted verbatim into the SQL, so it must be a constant fragment whose
     * placeholders the filler binds in order from index 1.
     */
    private static Optional<GenericAccount> findBy(String where, StatementFiller filler) {
        if (offline()) {
            return Optional.empty();
        }
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
            PreparedStatement ps = connection
                .prepareStatement("SELECT account_uuid, name, type, owner_ref, createdAt FROM " + table()
                    + " WHERE " + where)) {
            filler.fill(ps);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is used; if the column is not unique, which row comes first
                // is up to the database.
                if (rs.next()) {
                    return Optional.of(fromRow(rs));
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Failed to look up account ({})", where, e);
        }
        return Optional.empty();
    }

    private static GenericAccount fromRow(ResultSet rs) throws SQLException {
        return new GenericAccount(
            UUID.fromString(rs.getString("account_uuid")),
            rs.getString("name"),
            AccountType.fromString(rs.getString("type")),
            rs.getString("owner_ref"),
            rs.getTimestamp("createdAt"));
    }

    @FunctionalInterface
    private interface StatementFiller {
        /**
         * Lets the lookup lambdas throw SQLException, which a plain Consumer cannot.
         */
        void fill(PreparedStatement statement) throws SQLException;
    }

}
