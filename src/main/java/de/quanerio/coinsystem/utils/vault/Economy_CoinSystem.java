package de.quanerio.coinsystem.utils.vault;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.api.logs.ledger.LedgerReason;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

/**
 * Vault economy provider. Every call is delegated to the static {@link CoinApi}, so balances,
 * {@code CoinTransactionEvent}s and ledger entries ({@link LedgerReason#VAULT_DEPOSIT} and
 * {@link LedgerReason#VAULT_WITHDRAW}) are the plugin's own.
 *
 * <p>Vault transfers are never taxed. Worlds are ignored, and banks are not supported: the bank
 * methods answer {@link ResponseType#NOT_IMPLEMENTED}. A refused change answers
 * {@link ResponseType#FAILURE} with a reason instead of throwing.
 */
public class Economy_CoinSystem implements Economy {

    private static final String NO_BANKS = "CoinSystem does not support banks through Vault";

    @Override
    public boolean isEnabled() {
        CoinSystem plugin = CoinSystem.getInstance();
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public String getName() {
        return "CoinSystem";
    }

    @Override
    public boolean hasBankSupport() {
        return false;
    }

    @Override
    public int fractionalDigits() {
        return CoinApi.getFractionalDigits();
    }

    @Override
    public String format(double amount) {
        return CoinApi.formatCurrency(amount);
    }

    @Override
    public String currencyNamePlural() {
        return CoinApi.getCurrencyName();
    }

    @Override
    public String currencyNameSingular() {
        return CoinApi.getCurrencyNameSingular();
    }

    // --- Accounts ---

    @Override
    public boolean hasAccount(String playerName) {
        // A name resolves only through the stored player names, so a resolved name is registered.
        return idOf(playerName) != null;
    }

    @Override
    public boolean hasAccount(OfflinePlayer player) {
        String id = idOf(player);
        return id != null && CoinApi.isRegistered(id);
    }

    @Override
    public boolean hasAccount(String playerName, String worldName) {
        return hasAccount(playerName);
    }

    @Override
    public boolean hasAccount(OfflinePlayer player, String worldName) {
        return hasAccount(player);
    }

    /**
     * A name unknown to the database has no UUID to register under (resolving it would need a
     * blocking Mojang lookup), and a known name already has its account, so this returns
     * {@code false} in both cases.
     */
    @Override
    public boolean createPlayerAccount(String playerName) {
        String id = idOf(playerName);
        return id != null && CoinApi.registerPlayerInDatabaseNow(id, playerName);
    }

    /**
     * @return {@code true} if a new account was created, {@code false} if the player already had
     *         one or the registration failed
     */
    @Override
    public boolean createPlayerAccount(OfflinePlayer player) {
        String id = idOf(player);
        if (id == null || player.getName() == null) {
            return false;
        }
        return CoinApi.registerPlayerInDatabaseNow(id, player.getName());
    }

    @Override
    public boolean createPlayerAccount(String playerName, String worldName) {
        return createPlayerAccount(playerName);
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player, String worldName) {
        return createPlayerAccount(player);
    }

    // --- Balances ---

    @Override
    public double getBalance(String playerName) {
        return balanceOf(idOf(playerName));
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balanceOf(idOf(player));
    }

    @Override
    public double getBalance(String playerName, String world) {
        return getBalance(playerName);
    }

    @Override
    public double getBalance(OfflinePlayer player, String world) {
        return getBalance(player);
    }

    @Override
    public boolean has(String playerName, double amount) {
        String id = idOf(playerName);
        return id != null && CoinApi.has(id, amount);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        String id = idOf(player);
        return id != null && CoinApi.has(id, amount);
    }

    @Override
    public boolean has(String playerName, String worldName, double amount) {
        return has(playerName, amount);
    }

    @Override
    public boolean has(OfflinePlayer player, String worldName, double amount) {
        return has(player, amount);
    }

    // --- Withdrawals & deposits ---

    @Override
    public EconomyResponse withdrawPlayer(String playerName, double amount) {
        return debit(idOf(playerName), amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        return debit(idOf(player), amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(String playerName, String worldName, double amount) {
        return withdrawPlayer(playerName, amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, String worldName, double amount) {
        return withdrawPlayer(player, amount);
    }

    @Override
    public EconomyResponse depositPlayer(String playerName, double amount) {
        return credit(idOf(playerName), amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        return credit(idOf(player), amount);
    }

    @Override
    public EconomyResponse depositPlayer(String playerName, String worldName, double amount) {
        return depositPlayer(playerName, amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, String worldName, double amount) {
        return depositPlayer(player, amount);
    }

    // --- Banks (not supported) ---

    @Override
    public EconomyResponse createBank(String name, String player) {
        return noBanks();
    }

    @Override
    public EconomyResponse createBank(String name, OfflinePlayer player) {
        return noBanks();
    }

    @Override
    public EconomyResponse deleteBank(String name) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankBalance(String name) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankHas(String name, double amount) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankWithdraw(String name, double amount) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankDeposit(String name, double amount) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankOwner(String name, String playerName) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankOwner(String name, OfflinePlayer player) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankMember(String name, String playerName) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankMember(String name, OfflinePlayer player) {
        return noBanks();
    }

    @Override
    public List<String> getBanks() {
        return new ArrayList<>();
    }

    // --- Helpers ---

    /** @return the player's UUID as string, or {@code null} without a player */
    private static String idOf(OfflinePlayer player) {
        if (player == null || player.getUniqueId() == null) {
            return null;
        }
        return player.getUniqueId().toString();
    }

    /** Resolves a name through the stored player names (no Mojang lookup); {@code null} if unknown. */
    private static String idOf(String playerName) {
        return CoinApi.findUuidByName(playerName).map(UUID::toString).orElse(null);
    }

    /** @return the balance, {@code 0} for an unknown player */
    private static double balanceOf(String id) {
        return id == null ? 0 : CoinApi.getBalance(id);
    }

    /** Credits coins under {@link LedgerReason#VAULT_DEPOSIT}, untaxed. */
    private static EconomyResponse credit(String id, double amount) {
        if (id == null) {
            return failure(amount, 0, "Unknown player");
        }
        if (!Double.isFinite(amount) || amount <= 0) {
            return failure(amount, balanceOf(id), "Amount must be greater than 0");
        }
        if (CoinApi.creditPlayer(id, amount, LedgerReason.VAULT_DEPOSIT, null)) {
            return new EconomyResponse(amount, balanceOf(id), ResponseType.SUCCESS, null);
        }
        // The reason is only looked up after a refusal, to keep the success path at one call.
        if (!CoinApi.isRegistered(id)) {
            return failure(amount, 0, "Unknown player");
        }
        return failure(amount, balanceOf(id), "The deposit was refused");
    }

    /** Debits coins under {@link LedgerReason#VAULT_WITHDRAW}, untaxed. */
    private static EconomyResponse debit(String id, double amount) {
        if (id == null) {
            return failure(amount, 0, "Unknown player");
        }
        if (!Double.isFinite(amount) || amount <= 0) {
            return failure(amount, balanceOf(id), "Amount must be greater than 0");
        }
        if (CoinApi.withdraw(id, amount, LedgerReason.VAULT_WITHDRAW, null)) {
            return new EconomyResponse(amount, balanceOf(id), ResponseType.SUCCESS, null);
        }
        if (!CoinApi.isRegistered(id)) {
            return failure(amount, 0, "Unknown player");
        }
        if (!CoinApi.has(id, amount)) {
            return failure(amount, balanceOf(id), "Not enough " + CoinApi.getCurrencyName());
        }
        return failure(amount, balanceOf(id), "The withdrawal was refused");
    }

    private static EconomyResponse failure(double amount, double balance, String reason) {
        return new EconomyResponse(amount, balance, ResponseType.FAILURE, reason);
    }

    private static EconomyResponse noBanks() {
        return new EconomyResponse(0, 0, ResponseType.NOT_IMPLEMENTED, NO_BANKS);
    }
}
