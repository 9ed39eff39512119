package de.quanerio.coinsystem.api;

import de.quanerio.coinsystem.api.accounts.Account;
import de.quanerio.coinsystem.api.accounts.AccountType;
import de.quanerio.coinsystem.api.enums.TransferResult;
import de.quanerio.coinsystem.utils.cache.CoinPlayer;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Public entry point for other plugins. Methods taking a UUID identify players, while the Account
 * methods identify separate accounts by their own account id.
 */
public interface CoinSystemAPI {

    /**
     * Returns the CoinSystem API instance registered via the Bukkit ServicesManager,
     * or {@code null} if none is registered.
     */
    static CoinSystemAPI get() {
        // The service is looked up again on every call. Callers may cache the result, but it is
        // only valid while a registration exists.
        RegisteredServiceProvider<CoinSystemAPI> rsp =
                Bukkit.getServicesManager().getRegistration(CoinSystemAPI.class);
        // A null return means the service is not registered yet or has been removed, so callers
        // must check before use.
        return rsp != null ? rsp.getProvider() : null;
    }

    // --- Balance reads ---

    /**
     * Returns the coin balance for the given player.
     */
    double getBalance(UUID uuid);

    /**
     * Reads the same balance as the UUID overload, using the player's unique id.
     */
    double getBalance(OfflinePlayer player);

    /**
     * Returns the coin balance asynchronously.
     */
    CompletableFuture<Double> getBalanceAsync(UUID uuid);

    boolean has(UUID uuid, double amount);

    boolean has(OfflinePlayer player, double amount);

    boolean isRegistered(UUID uuid);

    CompletableFuture<Boolean> isRegisteredAsync(UUID uuid);

    CompletableFuture<Boolean> hasAsync(UUID uuid, double amount);

    // --- Name & account lookups ---

    /**
     * Returns the player name for the given UUID.
     */
    String getName(UUID uuid);

    /**
     * Returns a {@link CoinAccount} snapshot for the given player.
     */
    CoinAccount getAccount(UUID uuid);

    /**
     * Asynchronous form of getAccount. The snapshot reflects the moment the lookup ran, not the
     * moment the future is read.
     */
    CompletableFuture<CoinAccount> getAccountAsync(UUID uuid);

    // --- Deposits & withdrawals ---

    void deposit(UUID uuid, double amount);

    void deposit(OfflinePlayer player, double amount);

    /**
     * Unlike deposit, this returns a boolean, so callers should check it before treating the coins
     * as removed.
     */
    boolean withdraw(UUID uuid, double amount);

    boolean withdraw(OfflinePlayer player, double amount);

    void setBalance(UUID uuid, double amount);

    void resetBalance(UUID uuid);

    // --- Transfers ---

    TransferResult transfer(UUID from, UUID to, double amount);

    /**
     * Transfers coins with tax applied unless {@code taxExempt} is set.
     */
    TaxedTransferResult transferTaxed(UUID from, UUID to, double amount, boolean taxExempt);

    // --- Account management ---

    boolean createAccount(OfflinePlayer player);

    // --- Async write operations ---

    CompletableFuture<Void> depositAsync(UUID uuid, double amount);

    CompletableFuture<Boolean> withdrawAsync(UUID uuid, double amount);

    CompletableFuture<Void> setBalanceAsync(UUID uuid, double amount);

    /**
     * Asynchronous form of transfer. The result arrives through the future, not as a return value.
     */
    CompletableFuture<TransferResult> transferAsync(UUID from, UUID to, double amount);

    // --- Extended account management ---

    Optional<Account> createCoinAccount(AccountType type, String name, String ownerRef);

    Optional<Account> getAccountById(UUID accountId);

    Optional<Account> getAccountByName(String name);

    List<Account> getAccounts(AccountType type);

    /**
     * Acts on extended accounts by account id, not on player balances.
     */
    boolean deleteAccount(UUID accountId);

    Account getServerAccount();

    Account getOrCreateBankAccount(UUID playerUuid);

    Account getOrCreateGroupAccount(String pluginName, String groupKey, String displayName);

    TransferResult transferToAccount(UUID playerUuid, UUID accountId, double amount);

    TransferResult transferFromAccount(UUID accountId, UUID playerUuid, double amount);

    TransferResult transferAccountToAccount(UUID fromAccountId, UUID toAccountId, double amount);

    // --- Leaderboard ---

    int getRank(UUID uuid);

    /**
     * Returned as a long while individual balances are doubles.
     */
    long getTopBalance();

    String getTopPlayerName();

    List<CoinPlayer> getTopPlayers(int size);

    List<CoinAccount> getTopAccounts(int size);

    CompletableFuture<List<CoinAccount>> getTopAccountsAsync(int size);

    double getTotalBalance();

    long getTotalPlayers();

    // --- Currency & formatting ---

    String getCurrencyName();

    String getCurrencyNameSingular();

    String formatCurrency(double amount);

    /**
     * Separate from formatCurrency; the implementation routes the two to different formatting
     * calls.
     */
    String format(double amount);

    boolean allowsDecimals();

    int getFractionalDigits();

    OptionalDouble parseAmount(String input);

    /**
     * Routed through the implementation, unlike getMaxAccountBalance below, which is a default
     * method that calls CoinApi directly and is not overridden by the implementation.
     */
    double getMaxBalance();

    /** @return the maximum account balance */
    default double getMaxAccountBalance() { return CoinApi.getMaxAccountBalance(); }

    // --- Meta ---

    /**
     * @return the CoinSystem plugin version
     */
    String getApiVersion();
}
