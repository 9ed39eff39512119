/*
 * Implements the public coin API as a thin adapter over the static CoinApi helper, converting each
 * player UUID to its string form before delegating. Results, formatting and persistence all come
 * from CoinApi; this class adds only null guards on the transfer paths and reads the version from
 * the plugin description. Methods without a guard call toString on their UUID argument, so a null
 * UUID there throws NullPointerException before CoinApi is reached.
 */
package de.quanerio.coinsystem.api;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.accounts.Account;
import de.quanerio.coinsystem.api.accounts.AccountType;
import de.quanerio.coinsystem.api.enums.TransferResult;
import de.quanerio.coinsystem.utils.cache.CoinPlayer;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.OfflinePlayer;

/**
 * The class holds no fields, so one instance can serve every caller and all state lives behind
 * CoinApi.
 */
public class CoinSystemAPIImpl implements CoinSystemAPI {

    // --- Balance reads ---

    @Override public double getBalance(UUID uuid) { return CoinApi.getBalance(uuid.toString()); }
    /**
     * OfflinePlayer overloads key by getUniqueId().toString(), the same string the UUID overloads
     * build, so both forms reach the same account.
     */
    @Override public double getBalance(OfflinePlayer player) { return CoinApi.getBalance(player.getUniqueId().toString()); }
    @Override public CompletableFuture<Double> getBalanceAsync(UUID uuid) { return CoinApi.getBalanceAsync(uuid.toString()); }


    @Override public boolean has(UUID uuid, double amount) { return CoinApi.has(uuid.toString(), amount); }
    @Override public boolean has(OfflinePlayer player, double amount) { return CoinApi.has(player.getUniqueId().toString(), amount); }
    @Override public boolean isRegistered(UUID uuid) { return CoinApi.isRegistered(uuid.toString()); }
    @Override public CompletableFuture<Boolean> isRegisteredAsync(UUID uuid) { return CoinApi.isRegisteredAsync(uuid.toString()); }
    @Override public CompletableFuture<Boolean> hasAsync(UUID uuid, double amount) { return CoinApi.hasAsync(uuid.toString(), amount); }

    // --- Name & account lookups ---

    @Override public String getName(UUID uuid) { return CoinApi.getName(uuid.toString()); }
    @Override public CoinAccount getAccount(UUID uuid) { return CoinApi.getAccount(uuid.toString()); }
    @Override public CompletableFuture<CoinAccount> getAccountAsync(UUID uuid) { return CoinApi.getAccountAsync(uuid.toString()); }

    // --- Deposits & withdrawals ---

    @Override public void deposit(UUID uuid, double amount) { CoinApi.deposit(uuid.toString(), amount); }
    @Override public void deposit(OfflinePlayer player, double amount) { CoinApi.deposit(player.getUniqueId().toString(), amount); }
    @Override public boolean withdraw(UUID uuid, double amount) { return CoinApi.withdraw(uuid.toString(), amount); }
    @Override public boolean withdraw(OfflinePlayer player, double amount) { return CoinApi.withdraw(player.getUniqueId().toString(), amount); }
    @Override public void setBalance(UUID uuid, double amount) { CoinApi.setBalance(uuid.toString(), amount); }
    @Override public void resetBalance(UUID uuid) { CoinApi.resetBalance(uuid.toString()); }

    // --- Transfers ---

    @Override
    public TransferResult transfer(UUID from, UUID to, double amount) {
        // The sender is checked first: with both ids null the result is SENDER_UNKNOWN, and
        // RECEIVER_UNKNOWN is returned only when from is present and to is null.
        if (from == null || to == null) return from == null ? TransferResult.SENDER_UNKNOWN : TransferResult.RECEIVER_UNKNOWN;
        return CoinApi.transfer(from.toString(), to.toString(), amount);
    }

    @Override
    public TaxedTransferResult transferTaxed(UUID from, UUID to, double amount, boolean taxExempt) {
        // Both ids are passed as null when either is missing, which avoids calling toString on
        // null but means CoinApi cannot tell which side was absent when it builds the failed
        // TaxedTransferResult.
        if (from == null || to == null) return CoinApi.transferTaxed(null, null, amount, taxExempt);
        return CoinApi.transferTaxed(from.toString(), to.toString(), amount, taxExempt);
    }

    // --- Account management ---

    @Override
    public boolean createAccount(OfflinePlayer player) {
        // Returns true whenever a non-null player is given; the value does not reflect anything
        // registerPlayerInDatabase reports.
        if (player == null) return false;
        CoinApi.registerPlayerInDatabase(player);
        return true;
    }

    // --- Async write operations ---

    @Override public CompletableFuture<Void> depositAsync(UUID uuid, double amount) { return CoinApi.depositAsync(uuid.toString(), amount); }
    @Override public CompletableFuture<Boolean> withdrawAsync(UUID uuid, double amount) { return CoinApi.withdrawAsync(uuid.toString(), amount); }
    @Override public CompletableFuture<Void> setBalanceAsync(UUID uuid, double amount) { return CoinApi.setBalanceAsync(uuid.toString(), amount); }

    @Override
    public CompletableFuture<TransferResult> transferAsync(UUID from, UUID to, double amount) {
        // The null case returns an already completed future with the same codes as the synchronous
        // transfer, so callers can chain on it without any async work being started.
        if (from == null || to == null) return CompletableFuture.completedFuture(from == null ? TransferResult.SENDER_UNKNOWN : TransferResult.RECEIVER_UNKNOWN);
        return CoinApi.transferAsync(from.toString(), to.toString(), amount);
    }

    // --- Extended account management ---

    @Override public Optional<Account> createCoinAccount(AccountType type, String name, String ownerRef) { return CoinApi.createAccount(type, name, ownerRef); }
    /**
     * Account ids are passed as UUID objects without conversion, so null handling for them is left
     * to CoinApi.
     */
    @Override public Optional<Account> getAccountById(UUID accountId) { return CoinApi.getAccountById(accountId); }
    @Override public Optional<Account> getAccountByName(String name) { return CoinApi.getAccountByName(name); }
    @Override public List<Account> getAccounts(AccountType type) { return CoinApi.getAccounts(type); }
    @Override public boolean deleteAccount(UUID accountId) { return CoinApi.deleteAccount(accountId); }
    @Override public Account getServerAccount() { return CoinApi.getServerAccount(); }
    @Override public Account getOrCreateBankAccount(UUID playerUuid) { return CoinApi.getOrCreateBankAccount(playerUuid); }
    @Override public Account getOrCreateGroupAccount(String pluginName, String groupKey, String displayName) { return CoinApi.getOrCreateGroupAccount(pluginName, groupKey, displayName); }
    /**
     * Only the player side is guarded here; a null accountId is passed through to CoinApi.
     */
    @Override public TransferResult transferToAccount(UUID playerUuid, UUID accountId, double amount) { if (playerUuid == null) return TransferResult.SENDER_UNKNOWN; return CoinApi.transferToAccount(playerUuid.toString(), accountId, amount); }
    /**
     * Mirrors transferToAccount with the roles reversed, so a missing player is reported as
     * RECEIVER_UNKNOWN rather than SENDER_UNKNOWN.
     */
    @Override public TransferResult transferFromAccount(UUID accountId, UUID playerUuid, double amount) { if (playerUuid == null) return TransferResult.RECEIVER_UNKNOWN; return CoinApi.transferFromAccount(accountId, playerUuid.toString(), amount); }
    @Override public TransferResult transferAccountToAccount(UUID fromAccountId, UUID toAccountId, double amount) { return CoinApi.transferAccountToAccount(fromAccountId, toAccountId, amount); }

    // --- Leaderboard ---

    @Override public int getRank(UUID uuid) { return CoinApi.getPlayerRank(uuid.toString()); }
    @Override public long getTopBalance() { return CoinApi.getTopBalance(); }
    @Override public String getTopPlayerName() { return CoinApi.getTopPlayerName(); }
    /**
     * Returns CoinPlayer cache entries from getTopCoinPlayers, whereas getTopAccounts returns
     * CoinAccount snapshots.
     */
    @Override public List<CoinPlayer> getTopPlayers(int size) { return CoinApi.getTopCoinPlayers(size); }
    @Override public List<CoinAccount> getTopAccounts(int size) { return CoinApi.getTopAccounts(size); }
    @Override public CompletableFuture<List<CoinAccount>> getTopAccountsAsync(int size) { return CoinApi.getTopAccountsAsync(size); }
    @Override public double getTotalBalance() { return CoinApi.getTotalBalance(); }
    @Override public long getTotalPlayers() { return CoinApi.getTotalPlayers(); }

    // --- Currency & formatting ---

    @Override public String getCurrencyName() { return CoinApi.getCurrencyName(); }
    @Override public String getCurrencyNameSingular() { return CoinApi.getCurrencyNameSingular(); }
    @Override public String formatCurrency(double amount) { return CoinApi.formatCurrency(amount); }
    /**
     * format and formatCurrency call different CoinApi methods, formatWithCurrency and
     * formatCurrency, so their output can differ for the same amount.
     */
    @Override public String format(double amount) { return CoinApi.formatWithCurrency(amount); }
    @Override public boolean allowsDecimals() { return CoinApi.allowsDecimals(); }
    @Override public int getFractionalDigits() { return CoinApi.getFractionalDigits(); }
    @Override public OptionalDouble parseAmount(String input) { return CoinApi.parseAmount(input); }
    @Override public double getMaxBalance() { return CoinApi.getMaxBalance(); }

    // --- Meta ---

    @Override
    public String getApiVersion() {
        // Reads the version from the running plugin's description, so CoinSystem.getInstance()
        // must return the loaded plugin when this is called.
        return CoinSystem.getInstance().getDescription().getVersion();
    }
}
