package de.quanerio.coinsystem.api;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.accounts.Account;
import de.quanerio.coinsystem.api.accounts.AccountType;
import de.quanerio.coinsystem.api.accounts.GenericAccount;
import de.quanerio.coinsystem.api.enums.TaxRecipient;
import de.quanerio.coinsystem.api.enums.TransactionType;
import de.quanerio.coinsystem.api.enums.TransferResult;
import de.quanerio.coinsystem.api.enums.WithdrawResult;
import de.quanerio.coinsystem.api.listeners.CoinTransactionEvent;
import de.quanerio.coinsystem.api.listeners.TaxAppliedEvent;
import de.quanerio.coinsystem.api.logs.ledger.LedgerEntry;
import de.quanerio.coinsystem.api.logs.ledger.LedgerReason;
import de.quanerio.coinsystem.api.logs.ledger.LedgerStatus;
import de.quanerio.coinsystem.api.logs.ledger.TransactionLedger;
import org.apache.commons.io.IOUtils;
import net.jodah.expiringmap.ExpiringMap;
import org.json.JSONException;
import org.json.JSONObject;
import de.quanerio.coinsystem.utils.CoinFunctions;
import de.quanerio.coinsystem.utils.accounts.AccountRepository;
import de.quanerio.coinsystem.utils.cache.CoinPlayer;
import de.quanerio.coinsystem.utils.cache.LeaderboardCache;
import de.quanerio.coinsystem.utils.cache2.BalanceCache;
import de.quanerio.coinsystem.utils.cache2.BalanceRepository;
import de.quanerio.coinsystem.utils.logging.CoinLogger;
import de.quanerio.coinsystem.utils.mysql.CoinExecutor;
import de.quanerio.coinsystem.utils.placeholderapi.PlaceholderCache;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Public API facade of the CoinSystem plugin.
 */
public class CoinApi {

    private static final CoinLogger LOGGER = CoinLogger.of(CoinApi.class);

    // =========================================================================
    //  Keys & basic balance access
    // =========================================================================

    /**
     * @return the {@link NamespacedKey} used to tag withdrawn coin items
     */
    public static NamespacedKey withdrawKey() {
        // A new key is built on each call. NamespacedKey instances with the same namespace and key
        // compare equal, so items tagged by an earlier call still match.
        return new NamespacedKey(CoinSystem.getInstance(), "withdraw_coins");
    }

    /**
     * Gets the balance of a player.
     * <p>
     * Reads from the balance cache if it is initialized, otherwise falls back to a
     * live database read.
     *
     * @param org_uuid UUID of the player to query
     * @return the player's balance
     * @throws NullPointerException if {@code org_uuid} is null
     */
    public static double getBalance(String org_uuid) throws NullPointerException {
        if (org_uuid == null) {
            throw new NullPointerException("UUID cannot be null");
        }
        // A malformed UUID string throws IllegalArgumentException here, before the cache is
        // consulted.
        UUID uuid = UUID.fromString(org_uuid);
        BalanceCache cache = CoinSystem.getBalanceCache();
        // Without an initialized balance cache, every call reads the database, and a player with
        // no stored balance reads as 0.
        if (cache != null) {
            return cache.get(uuid);
        }
        return getLiveBalance(org_uuid);
    }

    /**
     * Overloaded variant that takes the player's {@link UUID} directly.
     *
     * @param uuid UUID of the player to query
     * @return the player's balance
     */
    public static double getBalance(UUID uuid) {
        if (uuid == null) {
            throw new NullPointerException("UUID cannot be null");
        }
        return getBalance(uuid.toString());
    }

    /**
     * Gets the balance of a player asynchronously, without blocking the calling thread.
     *
     * @param org_uuid UUID of the player to query
     * @return a future resolving to the player's balance
     */
    public static CompletableFuture<Double> getBalanceAsync(String org_uuid) {
        return CoinExecutor.supply(() -> getBalance(org_uuid));
    }

    /**
     * Overloaded variant of {@link #getBalanceAsync(String)} taking a {@link UUID}.
     *
     * @param uuid UUID of the player to query
     * @return a future resolving to the player's balance
     */
    public static CompletableFuture<Double> getBalanceAsync(UUID uuid) {
        // uuid.toString() runs on the calling thread, so a null UUID throws here, not inside the
        // future.
        return getBalanceAsync(uuid.toString());
    }

    /**
     * Gets the balance of a player as an integer value.
     *
     * @param org_uuid UUID of the player to query
     * @return the player's balance without its fractional part
     * @throws NullPointerException if {@code org_uuid} is null
     * @deprecated use {@link #getBalance(String)}, coins are stored as decimals
     */
    @Deprecated
    public static int getPlayerBalance(String org_uuid) throws NullPointerException {
        // Coins are stored as decimals; this truncates the fractional part.
        return (int) getBalance(org_uuid);
    }

    /**
     * Reads the live balance directly from the database, bypassing the cache.
     * Returns {@code 0} if the player has no stored balance.
     */
    public static double getLiveBalance(String org_uuid) {
        return BalanceRepository.liveBalance(org_uuid).orElse(0D);
    }

    /**
     * Gets the live balance of a player directly from the database, bypassing the
     * cache. Returns {@code -1} if the player does not exist in the database.
     *
     * @param org_uuid UUID of the player to query
     * @return the live balance, or {@code -1} if the player is not registered
     * @throws NullPointerException if {@code org_uuid} is null
     * @deprecated use {@link #getBalance(String)}
     */
    @Deprecated
    public static int getForcedLivePlayerBalance(String org_uuid) throws NullPointerException {
        if (org_uuid == null) {
            throw new NullPointerException("UUID cannot be null");
        }
        OptionalDouble balance = BalanceRepository.liveBalance(org_uuid);
        // -1 marks an unknown player, unlike getLiveBalance, which returns 0 for the same case.
        // Balances are truncated toward zero, e.g. 12.9 becomes 12.
        return balance.isPresent() ? (int) balance.getAsDouble() : -1;
    }

    /**
     * Checks whether a player already has a database account.
     *
     * @param org_uuid UUID of the player to look up
     * @return {@code true} if the player is registered, {@code false} otherwise
     */
    public static boolean isRegistered(String org_uuid) {
        return findPlayerInDatabase(org_uuid);
    }

    /**
     * Checks whether the player table in the database contains the given UUID.
     *
     * @param uuid UUID of the player to look up
     * @return {@code true} if a row exists, {@code false} otherwise
     * @throws NullPointerException if {@code uuid} is null
     */
    public static boolean findPlayerInDatabase(String uuid) throws NullPointerException {
        if (uuid == null) {
            throw new NullPointerException("UUID cannot be null");
        }
        // A disconnected database reports every player as unregistered, and so does a failed query
        // below. The result alone cannot tell "unknown" from "unavailable".
        if (!CoinSystem.getDatabaseManager().isConnected()) {
            return false;
        }
        String table = CoinSystem.getDatabaseManager().getPlayerTable();
        try (Connection con = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = con.prepareStatement("SELECT uuid FROM " + table + " WHERE uuid = ?")) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            LOGGER.error("Failed to look up player {}", uuid, e);
            return false;
        }
    }

    /**
     * @return {@code true} while the in-memory player cache is active
     */
    public static boolean isCacheActive() {
        return CoinSystem.isCacheActive();
    }

    // =========================================================================
    //  Balance mutation (event-aware, audited)
    // =========================================================================

    /**
     * Adds or removes coins from a player, depending on the given {@link TransactionType}.
     * The change is audit-logged
     * ({@link LedgerReason#API_DEPOSIT}/{@link LedgerReason#API_WITHDRAW}).
     *
     * <p><b>Thread note:</b> on the main server thread the change fires a
     * {@link CoinTransactionEvent} that may be cancelled by listeners. If the event is
     * cancelled the update is skipped (this never happens when invoked off the main thread).
     *
     * @param org_uuid UUID of the player
     * @param type     whether to {@link TransactionType#ADD} or {@link TransactionType#REMOVE}
     * @param value    the amount of coins (must be a finite number &gt; 0)
     * @throws NullPointerException     if {@code org_uuid} or {@code type} is null
     * @throws IllegalArgumentException if {@code value} is not finite or not &gt; 0
     */
    public static void updateBalance(String org_uuid, TransactionType type, double value) {
        // The ledger reason follows the type: ADD logs API_DEPOSIT, anything else API_WITHDRAW.
        updateBalance(org_uuid, type, value,
                type == TransactionType.ADD ? LedgerReason.API_DEPOSIT : LedgerReason.API_WITHDRAW, null, null, null);
    }

    /**
     * Adds or removes coins from a player with an explicit ledger classification and an
     * optional acting party. The change is audited under the given {@code reason}; an
     * {@code actorId}/{@code actorName} turns the entry into a two-sided entry instead of
     * a single-sided credit/debit.
     *
     * <p><b>Thread note:</b> on the main server thread the change fires a
     * {@link CoinTransactionEvent}; a cancelled event skips the update (never the case
     * off the main thread).
     *
     * @param org_uuid  UUID of the player
     * @param type      whether to {@link TransactionType#ADD} or {@link TransactionType#REMOVE}
     * @param value     the amount of coins (must be a finite number &gt; 0)
     * @param reason    the ledger classification
     * @param actorId   UUID of the acting party, or {@code null} for a plain single-sided change
     * @param actorName display name of the acting party, or {@code null}
     * @param context   free-form context/remark, or {@code null}
     * @throws NullPointerException     if {@code org_uuid} or {@code type} is null
     * @throws IllegalArgumentException if {@code value} is not finite or not &gt; 0
     */
    public static void updateBalance(String org_uuid, TransactionType type, double value,
                                     LedgerReason reason, String actorId, String actorName, String context) {
        applyBalanceChange(org_uuid, type, value, reason, actorId, actorName, context);
    }

    /**
     * Credits coins to a player, audited under the given reason.
     *
     * <p>On the main server thread a cancellable {@link CoinTransactionEvent} may veto
     * the credit (the return value is then {@code false}).
     *
     * @param org_uuid UUID of the player to credit
     * @param amount   the amount to credit (must be &gt; 0)
     * @param reason   the ledger classification of the credit
     * @param context  free-form context/remark, or {@code null}
     * @return {@code true} if the credit was applied
     */
    public static boolean creditPlayer(String org_uuid, double amount, LedgerReason reason, String context) {
        return applyBalanceChange(org_uuid, TransactionType.ADD, amount, reason, null, null, context);
    }

    /**
     * Shared core of balance mutation. Validates the input, fires the event on the main
     * thread, applies the change and, if it was applied, records a single-sided ledger
     * entry (or a two-sided entry when an actor is given) under the caller's reason.
     */
    private static boolean applyBalanceChange(String org_uuid, TransactionType type, double value,
                                              LedgerReason reason, String actorId, String actorName, String context) {
        if (org_uuid == null) {
            throw new NullPointerException("UUID cannot be null");
        }
        if (type == null) {
            throw new NullPointerException("TransactionType cannot be null");
        }
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Value must be a finite number");
        }
        if (value <= 0) {
            throw new IllegalArgumentException("Value must be greater than 0 to update a balance");
        }
        UUID uuid = UUID.fromString(org_uuid);
        // The cancellable event fires only on the main thread. From CoinExecutor or other
        // asynchronous callers the change is applied without asking listeners.
        if (Bukkit.isPrimaryThread()) {
            CoinTransactionEvent event = new CoinTransactionEvent(uuid, type, value);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return false;
            }
        }
        // allow_negative_balance defaults to false when the key is absent.
        boolean allowNegative = CoinSystem.getFileConfig()
                .getOrElse("settings.economy.allow_negative_balance", false);
        boolean applied;
        if (type == TransactionType.ADD) {
            // ADD goes through credit and REMOVE through debitFloor, both with the
            // negative-balance flag. A false result means nothing was applied, and then neither
            // the placeholder refresh nor the ledger entry happens.
            applied = CoinSystem.getBalanceCache().credit(uuid, value, allowNegative);
        } else {
            applied = CoinSystem.getBalanceCache().debitFloor(uuid, value, allowNegative);
        }
        if (applied) {
            PlaceholderCache.invalidate(uuid);
            recordDirectional(reason, type, org_uuid, value, actorId, actorName, context);
        }
        return applied;
    }

    /** Records a single-sided ledger entry under the caller's reason, or a two-sided one when an actor is given. */
    private static void recordDirectional(LedgerReason reason, TransactionType type, String org_uuid,
                                          double value, String actorId, String actorName, String context) {
        // Without any actor the change is logged single-sided under the caller's reason. With only
        // actorName set, the actor is typed SYSTEM with a null id; with actorId set, it is typed
        // PLAYER.
        if (actorId == null && actorName == null) {
            if (type == TransactionType.ADD) {
                TransactionLedger.recordPlayerCredit(reason, org_uuid, value, context);
            } else {
                TransactionLedger.recordPlayerDebit(reason, org_uuid, value, context);
            }
            return;
        }
        String actorType = actorId != null ? "PLAYER" : "SYSTEM";
        // For ADD the actor is the source and the player the target. For REMOVE the player is the
        // source and the actor the target. Rollback depends on this direction, since it takes from
        // the target and gives to the source.
        if (type == TransactionType.ADD) {
            TransactionLedger.record(reason, LedgerStatus.COMPLETED,
                    actorType, actorId, actorName, "PLAYER", org_uuid,
                    TransactionLedger.playerName(org_uuid), value, 0, context);
        } else {
            TransactionLedger.record(reason, LedgerStatus.COMPLETED,
                    "PLAYER", org_uuid, TransactionLedger.playerName(org_uuid),
                    actorType, actorId, actorName, value, 0, context);
        }
    }

    /**
     * Adds or removes coins from a player, depending on the given {@link TransactionType}.
     *
     * @deprecated use {@link #updateBalance(String, TransactionType, double)}; coins are
     *             now stored as decimals
     */
    @Deprecated
    public static void updatePlayerBalance(String org_uuid, TransactionType type, int value) throws NullPointerException {
        updateBalance(org_uuid, type, value);
    }

    /** Adds coins to a player. Convenience for {@link #updateBalance(String, TransactionType, double)}. */
    public static void deposit(String org_uuid, double amount) {
        // deposit returns nothing, so a credit vetoed by a listener or refused by the cache goes
        // unreported. creditPlayer returns that result.
        updateBalance(org_uuid, TransactionType.ADD, amount);
    }

    /** Credits coins with an explicit ledger classification; see {@link #updateBalance(String, TransactionType, double, LedgerReason, String, String, String)}. */
    public static void deposit(String org_uuid, double amount, LedgerReason reason, String context) {
        updateBalance(org_uuid, TransactionType.ADD, amount, reason, null, null, context);
    }

    /**
     * Removes coins from a player.
     *
     * @return {@code true} if the coins were withdrawn, {@code false} if the withdrawal
     *         was refused
     */
    public static boolean withdraw(String org_uuid, double amount) {
        return withdraw(org_uuid, amount, LedgerReason.API_WITHDRAW, null);
    }

    /** Debits coins under an explicit ledger classification; see the withdraw contract above. */
    public static boolean withdraw(String org_uuid, double amount, LedgerReason reason, String context) {
        if (!withdrawInternal(org_uuid, amount)) {
            return false;
        }
        // The debit entry is written only after the coins were actually removed.
        TransactionLedger.recordPlayerDebit(reason, org_uuid, amount, context);
        return true;
    }

    /** Audit-free debit core shared by {@link #withdraw(String, double)} and {@link #transfer}. */
    private static boolean withdrawInternal(String org_uuid, double amount) {
        // Invalid input returns false instead of throwing, unlike applyBalanceChange. A malformed
        // UUID string still throws from UUID.fromString below.
        if (org_uuid == null || !Double.isFinite(amount) || amount <= 0) {
            return false;
        }
        UUID uuid = UUID.fromString(org_uuid);
        boolean allowNegative = CoinSystem.getFileConfig()
                .getOrElse("settings.economy.allow_negative_balance", false);
        if (Bukkit.isPrimaryThread()) {
            CoinTransactionEvent event = new CoinTransactionEvent(uuid, TransactionType.REMOVE, amount);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return false;
            }
        }
        // No ledger entry is written here; callers record it. This lets transfers write one
        // two-sided entry instead of a separate debit and credit.
        boolean removed = CoinSystem.getBalanceCache().withdraw(uuid, amount, allowNegative);
        if (removed) {
            PlaceholderCache.invalidate(uuid);
        }
        return removed;
    }

    /** Sets a player's balance to an absolute value (respecting the maximum balance). */
    public static void setBalance(String org_uuid, double value) {
        setBalanceInternal(org_uuid, value, LedgerReason.SET_BALANCE);
    }

    /**
     * Sets a player's balance to an absolute value (rounded, capped and, unless negative
     * balances are allowed, floored at zero) and records a SYSTEM→PLAYER ledger entry
     * with the new amount and the old balance as context.
     */
    private static void setBalanceInternal(String org_uuid, double value, LedgerReason reason) {
        if (org_uuid == null) {
            throw new NullPointerException("UUID cannot be null");
        }
        // A NaN or infinite value is ignored silently: nothing changes and no entry is written. A
        // null UUID still throws above.
        if (!Double.isFinite(value)) {
            return;
        }
        UUID uuid = UUID.fromString(org_uuid);
        boolean allowNegative = CoinSystem.getFileConfig()
                .getOrElse("settings.economy.allow_negative_balance", false);
        // The value is rounded first, then capped at the maximum balance, then floored at 0 unless
        // negative balances are allowed. For example, -20 becomes 0 with the default setting.
        value = BalanceRepository.capBalance(BalanceRepository.roundCurrency(value));
        if (!allowNegative && value < 0) {
            value = 0;
        }
        // The old balance is read before the set so the ledger context shows it, e.g. "old=150".
        // The entry's amount is the new absolute balance, not a difference, and isRollbackable
        // excludes SET_BALANCE and RESET_BALANCE.
        double oldBalance = getBalance(org_uuid);
        // No CoinTransactionEvent is fired for absolute sets, on any thread.
        CoinSystem.getBalanceCache().set(uuid, value);
        PlaceholderCache.invalidate(uuid);
        TransactionLedger.record(reason, LedgerStatus.COMPLETED,
                "SYSTEM", null, null, "PLAYER", org_uuid, TransactionLedger.playerName(org_uuid),
                value, 0, "old=" + formatPlain(oldBalance));
    }

    /** @return the configured maximum player balance */
    public static double getMaxBalance() {
        return BalanceRepository.getMaxBalance();
    }

    /** @return the configured maximum an account can hold, {@code 0} if not set */
    public static double getMaxAccountBalance() {
        Object raw = CoinSystem.getFileConfig().get("settings.economy.max_account_balance");
        // A missing or non-numeric value reads as 0.
        return raw instanceof Number ? ((Number) raw).doubleValue() : 0;
    }

    /**
     * Checks whether a player's balance is at least the given amount.
     */
    public static boolean has(String org_uuid, double amount) {
        // This reads the cached balance, and a NaN amount always yields false.
        return getBalance(org_uuid) >= amount;
    }

    /** Resets a player's balance to the configured starter coins. */
    public static void resetBalance(String org_uuid) {
        // Read as a double, the same way registration reads the key.
        double starter = CoinSystem.getFileConfig().<Number>getOrElse("settings.default_starter_coins", 0).doubleValue();
        // A negative starter value is treated as 0.
        setBalanceInternal(org_uuid, Math.max(0, starter), LedgerReason.RESET_BALANCE);
    }

    // =========================================================================
    //  Transfers
    // =========================================================================

    /**
     * Transfers coins from one player to another. Fails fast on an invalid amount,
     * a missing UUID, equal senders/receivers or an unregistered receiver; the sender
     * is debited, then the receiver is credited — a rejected credit rolls the debit back.
     *
     * @param from_UUID sending player's UUID
     * @param to_UUID   receiving player's UUID
     * @param amount    the amount of coins to transfer
     * @return the outcome; {@link TransferResult#SUCCESS} on success
     */
    public static TransferResult transfer(String from_UUID, String to_UUID, double amount) {
        if (!Double.isFinite(amount) || amount <= 0) {
            return TransferResult.INVALID_AMOUNT;
        }
        if (from_UUID == null || to_UUID == null) {
            // A null sender and a null receiver are both reported as SENDER_UNKNOWN.
            return TransferResult.SENDER_UNKNOWN;
        }
        // The comparison ignores case, so the same UUID written in upper and lower case counts as
        // the same player.
        if (from_UUID.equalsIgnoreCase(to_UUID)) {
            return TransferResult.SAME_PLAYER;
        }
        if (!isRegistered(to_UUID)) {
            return TransferResult.RECEIVER_UNKNOWN;
        }
        if (!withdrawInternal(from_UUID, amount)) {
            // A debit is refused for a cancelled event, an insufficient balance or an unknown
            // sender. Every registered sender is reported as INSUFFICIENT_FUNDS, including when a
            // listener cancelled the debit.
            return debitFailureReason(from_UUID);
        }
        if (!creditForTransfer(UUID.fromString(to_UUID), amount)) {
            // Credit refused: refund the sender.
            rawCredit(UUID.fromString(from_UUID), amount);
            // At this point the debit has been refunded via rawCredit, and the REFUNDED entry is
            // the only ledger trace of the attempt. The caller sees RECEIVER_UNKNOWN whatever the
            // cause of the refusal.
            recordTransfer(LedgerReason.TRANSFER, LedgerStatus.REFUNDED, from_UUID, to_UUID, amount, 0, null);
            return TransferResult.RECEIVER_UNKNOWN;
        }
        recordTransfer(LedgerReason.TRANSFER, LedgerStatus.COMPLETED, from_UUID, to_UUID, amount, 0, null);
        return TransferResult.SUCCESS;
    }

    /** Classifies a failed debit: unknown sender vs. insufficient funds. */
    private static TransferResult debitFailureReason(String from_UUID) {
        return isRegistered(from_UUID) ? TransferResult.INSUFFICIENT_FUNDS : TransferResult.SENDER_UNKNOWN;
    }

    /**
     * Writes one player→player transfer entry with the given status and returns its
     * transaction id.
     */
    static String recordTransfer(LedgerReason reason, LedgerStatus status, String fromUuid,
                                 String toUuid, double amount, double tax, String context) {
        return TransactionLedger.record(reason, status,
                "PLAYER", fromUuid, TransactionLedger.playerName(fromUuid),
                "PLAYER", toUuid, TransactionLedger.playerName(toUuid), amount, tax, context);
    }

    /**
     * Transfers coins from one player to another with the configured transfer tax applied.
     * If taxes are disabled the gross equals the net amount.
     */
    public static TaxedTransferResult transferTaxed(String from_UUID, String to_UUID, double amount) {
        return transferTaxed(from_UUID, to_UUID, amount, false);
    }

    /**
     * Transfers coins from one player to another with tax, optionally exempting the tax.
     * The tax (if any) is debited on top of the sent amount and routed to the configured
     * recipient; the receiver always gets the full {@code amount}. If the recipient
     * account cannot be resolved or credited, the tax is refunded to the sender.
     *
     * @param taxExempt when {@code true}, no tax is applied regardless of configuration
     */
    public static TaxedTransferResult transferTaxed(String from_UUID, String to_UUID, double amount, boolean taxExempt) {
        if (!Double.isFinite(amount) || amount <= 0) {
            return TaxedTransferResult.failed(TransferResult.INVALID_AMOUNT, amount);
        }
        if (from_UUID == null || to_UUID == null) {
            return TaxedTransferResult.failed(TransferResult.SENDER_UNKNOWN, amount);
        }
        if (from_UUID.equalsIgnoreCase(to_UUID)) {
            return TaxedTransferResult.failed(TransferResult.SAME_PLAYER, amount);
        }
        // Receiver registration is checked before anything is debited, so an unknown receiver
        // never needs a refund.
        if (!isRegistered(to_UUID)) {
            return TaxedTransferResult.failed(TransferResult.RECEIVER_UNKNOWN, amount);
        }
        double tax = taxExempt ? 0 : computeTax(amount);
        // The sender pays the amount plus the tax, rounded as currency. With amount 100 and a 5
        // percent rate, the tax is 5 and the gross 105, while the receiver still gets 100.
        double gross = BalanceRepository.roundCurrency(amount + tax);
        if (!withdrawInternal(from_UUID, gross)) {
            // On a failed debit the reported amount is the gross, not the net, so a caller can
            // show what would have been needed.
            return TaxedTransferResult.failed(debitFailureReason(from_UUID), gross);
        }
        // The receiver is credited only the net amount. The tax stays debited from the sender
        // until it is routed below.
        if (!creditForTransfer(UUID.fromString(to_UUID), amount)) {
            // Credit refused: refund the full gross amount.
            rawCredit(UUID.fromString(from_UUID), gross);
            // The refund above goes through rawCredit, which fires no event, so a listener that
            // vetoed the credit cannot also veto the refund. The REFUNDED entry still carries the
            // would-be tax. Any refused credit, including a listener veto, is reported as
            // RECEIVER_UNKNOWN.
            recordTransfer(LedgerReason.PAY, LedgerStatus.REFUNDED, from_UUID, to_UUID, amount, tax, null);
            return TaxedTransferResult.failed(TransferResult.RECEIVER_UNKNOWN, gross);
        }

        TaxRecipient recipient = TaxRecipient.fromString(CoinSystem.getFileConfig()
                .getOrElse("settings.economy.taxes.recipient", "BURN"));
        Account taxAccount = null;
        // Tax is routed only when it is non-zero and the recipient is not BURN. With BURN the tax
        // has been debited from the sender and credited nowhere, which removes it from
        // circulation.
        if (tax > 0 && recipient != TaxRecipient.BURN) {
            taxAccount = resolveTaxAccount(recipient);
            // If the recipient account cannot be resolved, created or credited, the tax is handed
            // back and the transfer completes untaxed. tax becomes 0 and gross falls back to the
            // amount, so the result, the ledger entry and the event match what the sender actually
            // paid.
            if (taxAccount == null || !AccountRepository.creditAtomic(taxAccount.getAccountId(), tax)) {
                // Recipient missing or credit refused: do not charge the tax to the player.
                rawCredit(UUID.fromString(from_UUID), tax);
                tax = 0;
                taxAccount = null;
                gross = BalanceRepository.roundCurrency(amount);
            }
        }
        // The PAY entry is written after tax routing, so it carries the final tax. Its id links
        // the separate PAY_TAX entry through the "pay=" context.
        String txId = recordTransfer(LedgerReason.PAY, LedgerStatus.COMPLETED,
                from_UUID, to_UUID, amount, tax, null);
        if (tax > 0) {
            recordTaxLeg(from_UUID, tax, recipient, taxAccount, txId);
            // TaxAppliedEvent fires only on the main thread and only when a tax was actually
            // charged. Calls through transferTaxedAsync run on CoinExecutor and never reach it on
            // the main thread.
            if (Bukkit.isPrimaryThread()) {
                Bukkit.getPluginManager().callEvent(
                        new TaxAppliedEvent(UUID.fromString(from_UUID), UUID.fromString(to_UUID),
                                gross, amount, tax, recipient, txId));
            }
        }
        return TaxedTransferResult.success(gross, amount, tax, txId);
    }

    /** Asynchronous variant of {@link #transferTaxed(String, String, double, boolean)}. */
    public static CompletableFuture<TaxedTransferResult> transferTaxedAsync(String from_UUID, String to_UUID,
                                                                            double amount, boolean taxExempt) {
        return CoinExecutor.supply(() -> transferTaxed(from_UUID, to_UUID, amount, taxExempt));
    }

    /**
     * Computes the configured transfer tax for an amount. Returns {@code 0}
     * when taxes are disabled or the rate is zero.
     */
    public static double computeTax(double amount) {
        if (!CoinSystem.getFileConfig().getOrElse("settings.economy.taxes.enabled", false)) {
            return 0;
        }
        Object rawPercent = CoinSystem.getFileConfig().get("settings.economy.taxes.percent");
        // A missing or non-numeric percent reads as 0, which disables the tax just like an
        // explicit 0 or a negative value.
        double percent = rawPercent instanceof Number ? ((Number) rawPercent).doubleValue() : 0;
        if (percent <= 0) {
            return 0;
        }
        // The rate is a percentage of the net amount, rounded as currency, then clamped to the
        // range 0 to amount. For example, 2.5 percent of 10 gives 0.25. A rate of 150 percent on
        // 10 would give 15 and is cut to 10, so the gross never exceeds twice the amount.
        double tax = BalanceRepository.roundCurrency(amount * percent / 100.0);
        return Math.max(0, Math.min(tax, amount));
    }

    /** Resolves the server/named tax account, falling back to the server account. */
    private static Account resolveTaxAccount(TaxRecipient recipient) {
        if (recipient == TaxRecipient.SERVER_ACCOUNT) {
            return getServerAccount();
        }
        String name = CoinSystem.getFileConfig().getOrElse("settings.economy.taxes.recipient_account", "");
        // A blank recipient name falls back to the server account rather than creating an unnamed
        // one.
        if (name == null || name.trim().isEmpty()) {
            return getServerAccount();
        }
        Optional<Account> existing = getAccountByName(name.trim());
        if (existing.isPresent()) {
            return existing.get();
        }
        // A configured recipient name that does not exist yet is created on demand as a
        // SERVER-type account with no owner reference. If creation fails this returns null and the
        // caller refunds the tax.
        return createAccount(AccountType.SERVER, name.trim(), null).orElse(null);
    }

    /** Writes the companion tax entry for a transfer that carried a tax. */
    private static void recordTaxLeg(String fromUuid, double tax, TaxRecipient recipient,
                                     Account taxAccount, String payTxId) {
        // A burned tax is recorded with target type "BURN" and no id. isSystemEndpoint treats that
        // as settled, so rolling back the PAY_TAX entry only returns the coins to the player.
        String targetType = taxAccount != null ? taxAccount.getType().name() : "BURN";
        String targetId = taxAccount != null ? taxAccount.getAccountId().toString() : null;
        // For a burned tax the target name is the recipient enum name in lower case.
        String targetName = taxAccount != null ? taxAccount.getName() : recipient.name().toLowerCase(Locale.ROOT);
        TransactionLedger.record(LedgerReason.PAY_TAX, LedgerStatus.COMPLETED,
                "PLAYER", fromUuid, TransactionLedger.playerName(fromUuid),
                targetType, targetId, targetName, tax, 0, "pay=" + payTxId);
    }

    /** Credit path that lets an event listener cancel the credit on the main thread. */
    private static boolean creditForTransfer(UUID uuid, double amount) {
        // Only on the main thread can a listener veto the credit. Off the main thread the credit
        // goes straight to the cache.
        if (Bukkit.isPrimaryThread()) {
            CoinTransactionEvent event = new CoinTransactionEvent(uuid, TransactionType.ADD, amount);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return false;
            }
        }
        return rawCredit(uuid, amount);
    }

    /** Credits the balance cache directly, without firing an event. */
    private static boolean rawCredit(UUID uuid, double amount) {
        // This path passes true for the negative-balance flag regardless of configuration and
        // fires no event. Transfers use it both for the credit after the event check and for
        // refunds to the sender.
        boolean credited = CoinSystem.getBalanceCache().credit(uuid, amount, true);
        if (credited) {
            PlaceholderCache.invalidate(uuid);
        }
        return credited;
    }

    // =========================================================================
    //  Accounts
    // =========================================================================

    /** Creates a new account of the given type. */
    public static Optional<Account> createAccount(AccountType type, String name, String ownerRef) {
        return CoinSystem.getAccountManager().createAccount(type, name, ownerRef);
    }

    /** Looks up an account by id. */
    public static Optional<Account> getAccountById(UUID accountId) {
        return CoinSystem.getAccountManager().getAccountById(accountId);
    }

    /** Looks up an account by name. */
    public static Optional<Account> getAccountByName(String name) {
        return CoinSystem.getAccountManager().getAccountByName(name);
    }

    /** @return all accounts of the given type */
    public static List<Account> getAccounts(AccountType type) {
        return CoinSystem.getAccountManager().getAccounts(type);
    }

    /** Deletes an account. */
    public static boolean deleteAccount(UUID accountId) {
        return CoinSystem.getAccountManager().deleteAccount(accountId);
    }

    /** Returns the server account, creating it on first use. */
    public static Account getServerAccount() {
        return CoinSystem.getAccountManager().getOrCreateServerAccount();
    }

    /** Returns the player's bank account, creating it on first use. */
    public static Account getOrCreateBankAccount(UUID playerUuid) {
        return CoinSystem.getAccountManager().getOrCreateBankAccount(playerUuid);
    }

    /** Looks up the bank account of a player, if one exists. */
    public static Optional<Account> getBankAccount(UUID playerUuid) {
        return CoinSystem.getAccountManager().getBankAccount(playerUuid);
    }

    /**
     * Returns (and lazily creates) a group account owned by the given plugin.
     *
     * @param pluginName the owning plugin's name (namespace)
     * @param groupKey   the group's key, e.g. "vikings"
     * @param displayName the group's display name on first creation
     */
    public static Account getOrCreateGroupAccount(String pluginName, String groupKey, String displayName) {
        return CoinSystem.getAccountManager().getOrCreateGroupAccount(pluginName, groupKey, displayName);
    }

    /**
     * Transfers coins from a player to an account.
     *
     * @param from_UUID sending player's UUID
     * @param account   target account
     * @param amount    the amount of coins to transfer
     * @return the outcome; {@link TransferResult#SUCCESS} on success
     */
    public static TransferResult transferToAccount(String from_UUID, UUID account, double amount) {
        if (!Double.isFinite(amount) || amount <= 0) {
            return TransferResult.INVALID_AMOUNT;
        }
        if (from_UUID == null) {
            return TransferResult.SENDER_UNKNOWN;
        }
        // The destination is resolved before debiting, so an unknown account costs nothing. Unlike
        // transfer, the sender's registration is not checked up front; it only surfaces through
        // debitFailureReason after a refused debit.
        Optional<GenericAccount> destination = AccountRepository.findById(account);
        if (!destination.isPresent()) {
            return TransferResult.RECEIVER_UNKNOWN;
        }
        if (!withdrawInternal(from_UUID, amount)) {
            return debitFailureReason(from_UUID);
        }
        if (!AccountRepository.creditAtomic(account, amount)) {
            // The refund goes through rawCredit, so no event can stop the sender from getting the
            // coins back.
            rawCredit(UUID.fromString(from_UUID), amount);
            recordPlayerAccountTransfer(from_UUID, destination.get(), amount, true, LedgerStatus.REFUNDED);
            // The account is looked up again to tell why the credit failed. If it still exists the
            // refusal is reported as LIMIT_REACHED; if it has gone in the meantime, as
            // RECEIVER_UNKNOWN. The sender was already refunded above.
            return AccountRepository.findById(account).isPresent()
                    ? TransferResult.LIMIT_REACHED : TransferResult.RECEIVER_UNKNOWN;
        }
        recordPlayerAccountTransfer(from_UUID, destination.get(), amount, true, LedgerStatus.COMPLETED);
        return TransferResult.SUCCESS;
    }

    /**
     * Transfers coins from an account to a player.
     *
     * @param account  sending account
     * @param to_UUID  receiving player's UUID
     * @param amount   the amount of coins to transfer
     * @return the outcome; {@link TransferResult#SUCCESS} on success
     */
    public static TransferResult transferFromAccount(UUID account, String to_UUID, double amount) {
        if (!Double.isFinite(amount) || amount <= 0) {
            return TransferResult.INVALID_AMOUNT;
        }
        Optional<GenericAccount> source = AccountRepository.findById(account);
        if (!source.isPresent()) {
            return TransferResult.SENDER_UNKNOWN;
        }
        if (to_UUID == null || !isRegistered(to_UUID)) {
            return TransferResult.RECEIVER_UNKNOWN;
        }
        if (!AccountRepository.withdrawAtomic(account, amount)) {
            // Debiting an account fires no event. Any false from withdrawAtomic is reported as
            // INSUFFICIENT_FUNDS.
            return TransferResult.INSUFFICIENT_FUNDS;
        }
        if (!creditForTransfer(UUID.fromString(to_UUID), amount)) {
            // The account gets its coins back through creditUncapped, while the forward credit in
            // transferToAccount uses creditAtomic.
            AccountRepository.creditUncapped(account, amount);
            // playerIsSource is false here, so the entry lists the account as source and the
            // player as target, in both the refunded and the completed case.
            recordPlayerAccountTransfer(to_UUID, source.get(), amount, false, LedgerStatus.REFUNDED);
            return TransferResult.RECEIVER_UNKNOWN;
        }
        recordPlayerAccountTransfer(to_UUID, source.get(), amount, false, LedgerStatus.COMPLETED);
        return TransferResult.SUCCESS;
    }

    /**
     * Transfers coins between two accounts via the account manager.
     */
    public static TransferResult transferAccountToAccount(UUID from, UUID to, double amount) {
        return CoinSystem.getAccountManager().transferAccountToAccount(from, to, amount);
    }

    /** Writes the ledger entry of a player↔account transfer. */
    private static void recordPlayerAccountTransfer(String playerUuid, Account account, double amount,
                                                    boolean playerIsSource, LedgerStatus status) {
        String accountType = account.getType().name();
        String accountId = account.getAccountId().toString();
        if (playerIsSource) {
            TransactionLedger.record(LedgerReason.ACCOUNT_TRANSFER, status,
                    "PLAYER", playerUuid, TransactionLedger.playerName(playerUuid),
                    accountType, accountId, account.getName(), amount, 0, null);
        } else {
            TransactionLedger.record(LedgerReason.ACCOUNT_TRANSFER, status,
                    accountType, accountId, account.getName(),
                    "PLAYER", playerUuid, TransactionLedger.playerName(playerUuid), amount, 0, null);
        }
    }

    // =========================================================================
    //  Ledger queries & rollback
    // =========================================================================

    /** Looks up one ledger entry by id. */
    public static Optional<LedgerEntry> getTransaction(String txId) {
        return TransactionLedger.getTransaction(txId);
    }

    /** @return the most recent ledger entries involving the participant */
    public static List<LedgerEntry> getTransactions(String participantId, int limit) {
        return TransactionLedger.getTransactions(participantId, limit);
    }

    /** @return the most recent ledger entries of the reason involving the participant */
    public static List<LedgerEntry> getTransactions(String participantId, LedgerReason reason, int limit) {
        return TransactionLedger.getTransactions(participantId, reason, limit);
    }

    /**
     * Reverts a COMPLETED ledger entry: the amount is taken back from the target and
     * returned to the source, and a ROLLBACK entry is recorded. Refused when the entry
     * is not rollback-able (absolute sets/resets, account creation/deletion, other
     * rollbacks), when it is already marked rolled back, or when a player target lacks
     * the funds. If a balance move fails mid-way, the entry is restored to COMPLETED.
     *
     * @param txId the ledger entry to revert
     * @return {@code true} if the rollback was applied
     */
    public static boolean rollbackTransaction(String txId) {
        Optional<LedgerEntry> loaded = TransactionLedger.getTransaction(txId);
        if (!loaded.isPresent()) {
            return false;
        }
        LedgerEntry entry = loaded.get();
        if (entry.getStatus() != LedgerStatus.COMPLETED
                || !isRollbackable(entry.getReason())
                || !Double.isFinite(entry.getAmount()) || entry.getAmount() <= 0) {
            return false;
        }
        // Marking the entry rolled back happens before any coins move, so it works as a claim. A
        // second rollback of the same txId fails here, as does any entry whose status is no longer
        // COMPLETED. Every failure path below hands the claim back with restoreCompleted.
        if (!TransactionLedger.markRolledBack(entry.getTxId())) {
            return false;
        }
        // Remove what the original entry added to the target…
        if (!reverseTake(entry.getTargetType(), entry.getTargetId(), entry.getAmount())) {
            TransactionLedger.restoreCompleted(entry.getTxId());
            return false;
        }
        // …and return it to the source.
        if (!reverseGive(entry.getSourceType(), entry.getSourceId(), entry.getAmount())) {
            // Reaching this line means the target has already been debited. Giving the amount back
            // to the target before restoring the status leaves both sides as they were before the
            // attempt.
            reverseGive(entry.getTargetType(), entry.getTargetId(), entry.getAmount());
            TransactionLedger.restoreCompleted(entry.getTxId());
            return false;
        }
        // The ROLLBACK entry swaps the endpoints of the original: the old target becomes the
        // source and the old source the target. The amount is unchanged and the context names the
        // original id after "rollback=". isRollbackable excludes ROLLBACK, so this entry cannot be
        // reverted in turn.
        TransactionLedger.record(LedgerReason.ROLLBACK, LedgerStatus.COMPLETED,
                entry.getTargetType(), entry.getTargetId(), entry.getTargetName(),
                entry.getSourceType(), entry.getSourceId(), entry.getSourceName(),
                entry.getAmount(), 0, "rollback=" + entry.getTxId());
        return true;
    }

    /** Asynchronous variant of {@link #rollbackTransaction(String)}. */
    public static CompletableFuture<Boolean> rollbackTransactionAsync(String txId) {
        return CoinExecutor.supply(() -> rollbackTransaction(txId));
    }

    /** Asynchronous variant of {@link #getTransaction(String)}. */
    public static CompletableFuture<Optional<LedgerEntry>> getTransactionAsync(String txId) {
        return CoinExecutor.supply(() -> TransactionLedger.getTransaction(txId));
    }

    /** Asynchronous variant of {@link #getTransactions(String, int)}. */
    public static CompletableFuture<List<LedgerEntry>> getTransactionsAsync(String participantId, int limit) {
        return CoinExecutor.supply(() -> TransactionLedger.getTransactions(participantId, limit));
    }

    /**
     * Absolute sets/resets, account creation/deletion and rollbacks themselves are not
     * rollback-able; every other reason is.
     */
    private static boolean isRollbackable(LedgerReason reason) {
        switch (reason) {
            case SET_BALANCE:
            case RESET_BALANCE:
            case ACCOUNT_CREATE:
            case ACCOUNT_DELETE:
            case ROLLBACK:
                return false;
            default:
                return true;
        }
    }

    /** Takes coins back from a rollback participant (system endpoints move nothing). */
    private static boolean reverseTake(String type, String id, double amount) {
        // System, burn and item endpoints, and any side with a null type or id, count as settled:
        // nothing is taken and the step succeeds. Rolling back a STARTER_CREDIT (SYSTEM to PLAYER)
        // therefore only debits the player.
        if (isSystemEndpoint(type, id)) {
            return true;
        }
        UUID uuid = parseUuid(id);
        if (uuid == null) {
            return false;
        }
        if ("PLAYER".equals(type)) {
            // The negative-balance flag is passed as false here regardless of configuration. A
            // player target must still hold the full amount, otherwise the rollback is refused.
            return CoinSystem.getBalanceCache().withdraw(uuid, amount, false);
        }
        // Every type other than PLAYER and the system types above is treated as an account id.
        return AccountRepository.withdrawAtomic(uuid, amount);
    }

    /** Returns coins to a rollback participant (system endpoints move nothing). */
    private static boolean reverseGive(String type, String id, double amount) {
        if (isSystemEndpoint(type, id)) {
            return true;
        }
        UUID uuid = parseUuid(id);
        if (uuid == null) {
            return false;
        }
        if ("PLAYER".equals(type)) {
            // Coins go back to a player through rawCredit. No CoinTransactionEvent is fired, so
            // listeners cannot block this half of a rollback.
            return rawCredit(uuid, amount);
        }
        return AccountRepository.creditAtomic(uuid, amount);
    }

    private static boolean isSystemEndpoint(String type, String id) {
        return id == null || type == null || "SYSTEM".equals(type) || "BURN".equals(type) || "ITEM".equals(type);
    }

    private static UUID parseUuid(String id) {
        try {
            return UUID.fromString(id);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    // =========================================================================
    //  Async account transfers
    // =========================================================================

    /** Asynchronous variant of {@link #transferToAccount(String, UUID, double)}. */
    public static CompletableFuture<TransferResult> transferToAccountAsync(String from_UUID, UUID account, double amount) {
        return CoinExecutor.supply(() -> transferToAccount(from_UUID, account, amount));
    }

    /** Asynchronous variant of {@link #transferFromAccount(UUID, String, double)}. */
    public static CompletableFuture<TransferResult> transferFromAccountAsync(UUID account, String to_UUID, double amount) {
        return CoinExecutor.supply(() -> transferFromAccount(account, to_UUID, amount));
    }

    // =========================================================================
    //  Async player operations
    // =========================================================================

    /** Asynchronous variant of {@link #deposit(String, double)}. */
    public static CompletableFuture<Void> depositAsync(String org_uuid, double amount) {
        return CoinExecutor.run(() -> deposit(org_uuid, amount));
    }

    /** Asynchronous variant of {@link #withdraw(String, double)}. */
    public static CompletableFuture<Boolean> withdrawAsync(String org_uuid, double amount) {
        return CoinExecutor.supply(() -> withdraw(org_uuid, amount));
    }

    /** Asynchronous variant of {@link #setBalance(String, double)}. */
    public static CompletableFuture<Void> setBalanceAsync(String org_uuid, double value) {
        return CoinExecutor.run(() -> setBalance(org_uuid, value));
    }

    /** Asynchronous variant of {@link #transfer(String, String, double)}. */
    public static CompletableFuture<TransferResult> transferAsync(String from_UUID, String to_UUID, double amount) {
        return CoinExecutor.supply(() -> transfer(from_UUID, to_UUID, amount));
    }

    /**
     * Builds a snapshot view of a player's account, bundling the most common lookups
     * (balance, registration, rank, current name) into one read-only {@link CoinAccount}.
     *
     * @param uuidString UUID of the player
     * @return a read-only account snapshot
     */
    public static CoinAccount getAccount(String uuidString) {
        UUID uuid = UUID.fromString(uuidString);
        boolean registered = isRegistered(uuidString);
        double balance = getBalance(uuidString);
        // Rank is only queried for registered players; others get -1.
        int rank = registered ? getPlayerRank(uuidString) : -1;
        String name = getCurrentPlayerName(uuidString);
        return new CoinAccount(uuid, name, balance, rank, registered);
    }

    /** Asynchronous variant of {@link #getAccount(String)}. */
    public static CompletableFuture<CoinAccount> getAccountAsync(String uuidString) {
        return CoinExecutor.supply(() -> getAccount(uuidString));
    }

    // =========================================================================
    //  Server-wide stats
    // =========================================================================

    /**
     * Gets the total amount of coins in circulation, read from the leaderboard cache.
     *
     * @return the total balance across all players
     */
    public static double getTotalBalance() {
        LeaderboardCache leaderboard = CoinSystem.getLeaderboardCache();
        // Without a leaderboard cache the totals read 0, not a live count.
        return leaderboard != null ? leaderboard.getTotalBalance() : 0D;
    }

    /**
     * Gets the total number of player accounts, read from the leaderboard cache.
     *
     * @return the total number of registered players
     */
    public static long getTotalPlayers() {
        LeaderboardCache leaderboard = CoinSystem.getLeaderboardCache();
        return leaderboard != null ? leaderboard.getTotalPlayers() : 0;
    }

    /**
     * Gets the leading player accounts as a ranked list (best first).
     *
     * @param size how many top accounts to return
     * @return the top accounts, ordered by balance descending
     */
    public static List<CoinAccount> getTopAccounts(int size) {
        ArrayList<CoinPlayer> top = getTopCoinPlayers(size);
        List<CoinAccount> accounts = new ArrayList<>();
        if (top == null) {
            return accounts;
        }
        int rank = 1;
        for (CoinPlayer player : top) {
            UUID uuid = UUID.fromString(player.getUuid());
            // Ranks follow list order from 1, so unlike getPlayerRank, tied balances get different
            // ranks here. A malformed stored UUID throws from UUID.fromString.
            accounts.add(new CoinAccount(uuid, player.getName(), player.getCoinPlayerBalance(), rank++, true));
        }
        return accounts;
    }

    /** Asynchronous variant of {@link #getTopAccounts(int)}. */
    public static CompletableFuture<List<CoinAccount>> getTopAccountsAsync(int size) {
        return CoinExecutor.supply(() -> getTopAccounts(size));
    }

    // =========================================================================
    //  Convenience read helpers
    // =========================================================================

    /** Async variant of {@link #isRegistered(String)}. */
    public static CompletableFuture<Boolean> isRegisteredAsync(String uuidString) {
        return CoinExecutor.supply(() -> isRegistered(uuidString));
    }

    /** Async variant of {@link #has(String, double)}. */
    public static CompletableFuture<Boolean> hasAsync(String uuidString, double amount) {
        return CoinExecutor.supply(() -> has(uuidString, amount));
    }

    /**
     * Gets the current player name for a UUID.
     * Delegates to {@link #getCurrentPlayerName(String)}.
     */
    public static String getName(String uuidString) {
        return getCurrentPlayerName(uuidString);
    }

    /**
     * Resolves the {@link UUID} of a player name (blocking Mojang lookup).
     *
     * @param name the player's name
     * @return the UUID, or {@code null} if the name could not be resolved
     */
    public static UUID getUUID(String name) {
        JSONObject jsonObject;
        // API to get the raw UUID from Mojang
        try {
            // The name is appended to the URL as given, and the request blocks the calling thread
            // on network I/O. A malformed URL is an IOException and is handled with the other I/O
            // failures.
            jsonObject = getJson(new URL("https://api.mojang.com/users/profiles/minecraft/" + name));
        } catch (IOException e) {
            LOGGER.warn("Could not resolve UUID for {}", name, e);
            return null;
        } catch (JSONException e) {
            // A body that does not parse as JSON yields null. getJson itself already turns I/O
            // failures into null, which the check below handles.
            return null;
        }
        if (jsonObject == null) {
            return null;
        }
        String u = jsonObject.getString("id");
        StringBuilder uuid = new StringBuilder();
        // The Mojang profile id is 32 hex digits without dashes. Dashes go after indices 7, 11, 15
        // and 19 to form the 8-4-4-4-12 layout that UUID.fromString expects. For example,
        // 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef.
        for (int i = 0; i <= 31; i++) {
            uuid.append(u.charAt(i));
            if (i == 7 || i == 11 || i == 15 || i == 19) {
                uuid.append("-");
            }
        }
        return UUID.fromString(uuid.toString());
    }

    // =========================================================================
    //  Registration
    // =========================================================================

    /**
     * Registers a live player in the database (asynchronously), crediting the configured
     * starter coins.
     *
     * @param player the player to register
     * @return {@code 0}
     * @throws NullPointerException if {@code player} is null
     */
    public static int registerPlayerInDatabase(Player player) throws NullPointerException {
        if (player == null) {
            throw new NullPointerException("PLAYER cannot be null");
        }
        return registerPlayerInDatabase(player.getUniqueId().toString(), player.getName());
    }

    /**
     * Registers an offline player in the database (asynchronously), crediting the
     * configured starter coins.
     *
     * @param player the offline player to register
     * @return {@code 0}
     * @throws NullPointerException if {@code player} is null
     */
    public static int registerPlayerInDatabase(OfflinePlayer player) throws NullPointerException {
        if (player == null) {
            throw new NullPointerException("PLAYER cannot be null");
        }
        return registerPlayerInDatabase(player.getUniqueId().toString(), player.getName());
    }

    /**
     * Registers a player in the database (asynchronously), crediting the configured
     * starter coins. The player is given the starter balance on creation; if they already
     * exist nothing is paid out and the stored name is kept up to date.
     *
     * @param uuid the player's UUID as string
     * @param name the player's name
     * @return {@code 0}
     * @throws NullPointerException if {@code uuid} or {@code name} is null
     */
    public static int registerPlayerInDatabase(String uuid, String name) throws NullPointerException {
        if (uuid == null) {
            throw new NullPointerException("UUID cannot be null");
        }
        if (name == null) {
            throw new NullPointerException("NAME cannot be null");
        }
        if (CoinSystem.getDatabaseManager().isConnected()) {
            // Registration runs on CoinExecutor, and the 0 returned says nothing about the
            // outcome. With a disconnected database nothing is scheduled at all.
            CoinExecutor.run(() -> registerPlayerInDatabaseNow(uuid, name));
        }
        return 0;
    }

    /**
     * Registers a player in the database synchronously, crediting the configured starter
     * coins. If the player already exists the stored name is synchronized instead and no
     * starter coins are granted. Returns whether a new account was created.
     *
     * @param uuid the player's UUID as string
     * @param name the player's name
     * @return {@code true} if a new account was created
     * @throws NullPointerException if {@code uuid} or {@code name} is null
     */
    public static boolean registerPlayerInDatabaseNow(String uuid, String name) throws NullPointerException {
        if (uuid == null) {
            throw new NullPointerException("UUID cannot be null");
        }
        if (name == null) {
            throw new NullPointerException("NAME cannot be null");
        }
        if (!CoinSystem.getDatabaseManager().isConnected()) {
            return false;
        }

        // Starter coins are read as a double, and a negative value is clamped to 0 below.
        double coins = CoinSystem.getFileConfig().<Number>getOrElse("settings.default_starter_coins", 0).doubleValue();
        if (coins < 0) {
            coins = 0;
        }

        // A player who already has an account only gets their stored name synchronized —
        // starter coins must never be paid out a second time.
        if (findPlayerInDatabase(uuid)) {
            // Returning false here means "already registered", the same value used for a
            // disconnected database or a failed insert.
            syncPlayerName(uuid, name);
            return false;
        }

        String table = CoinSystem.getDatabaseManager().getPlayerTable();
        try (Connection con = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = con.prepareStatement(
                     "INSERT INTO " + table + " (uuid, minecraftName, balance, createdAt, updatedAt) VALUES (?, ?, ?, ?, ?)")) {
            // One timestamp is used for both createdAt and updatedAt, so a fresh row shows them
            // equal.
            Timestamp now = new Timestamp(new Date().getTime());
            ps.setString(1, uuid);
            ps.setString(2, name);
            // Starter coins are written straight into the table, not through the balance cache or
            // an event. Only the ledger entry below records them.
            ps.setDouble(3, coins);
            ps.setTimestamp(4, now);
            ps.setTimestamp(5, now);
            ps.executeUpdate();
            // Record the starter coins in the ledger as a SYSTEM credit.
            if (coins > 0) {
                TransactionLedger.record(LedgerReason.STARTER_CREDIT, LedgerStatus.COMPLETED,
                        "SYSTEM", null, null, "PLAYER", uuid, name, coins, 0, null);
            }
            return true;
        } catch (SQLException e) {
            LOGGER.error("Failed to register player {} ({})", name, uuid, e);
            return false;
        }
    }

    /** Updates the stored name of an existing player account if it changed. */
    private static void syncPlayerName(String uuid, String name) {
        String table = CoinSystem.getDatabaseManager().getPlayerTable();
        try (Connection con = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = con.prepareStatement(
                     "UPDATE " + table + " SET minecraftName = ? WHERE uuid = ? AND (minecraftName IS NULL OR minecraftName <> ?)")) {
            // The WHERE clause skips rows whose name already matches. The IS NULL branch is needed
            // because in SQL a comparison with NULL is never true, so a row with no name would
            // otherwise never be filled in.
            ps.setString(1, name);
            ps.setString(2, uuid);
            ps.setString(3, name);
            ps.executeUpdate();
        } catch (SQLException e) {
            LOGGER.error("Failed to refresh the stored name of {}", uuid, e);
        }
    }

    // =========================================================================
    //  Miscellaneous
    // =========================================================================

    /**
     * Fetches and parses a JSON document from the given URL.
     *
     * @param url the URL to fetch
     * @return the parsed JSON object, or {@code null} on an I/O failure
     */
    public static JSONObject getJson(URL url) {
        try {
            String json = IOUtils.toString(url, StandardCharsets.UTF_8);
            return new JSONObject(json);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Loads the top-ranked players from the database, ordered by balance descending.
     *
     * @param size how many players to return; must be &gt; 0
     * @return the top players, or {@code null} if the database is unavailable or the
     *         load failed
     */
    public static ArrayList<CoinPlayer> getTopCoinPlayers(int size) throws NullPointerException {
        if (size <= 0) {
            // A non-positive size throws NullPointerException, not IllegalArgumentException.
            throw new NullPointerException("Size cannot be <= 0");
        }
        if (!CoinSystem.getDatabaseManager().isConnected()) {
            // null (database down or query failed) is distinct from an empty list (no players).
            // getTopAccounts turns null into an empty list.
            return null;
        }
        String table = CoinSystem.getDatabaseManager().getPlayerTable();
        try (Connection con = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT id, uuid, minecraftName, balance FROM " + table + " ORDER BY balance DESC LIMIT ?")) {
            ps.setInt(1, size);
            try (ResultSet rs = ps.executeQuery()) {
                ArrayList<CoinPlayer> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(new CoinPlayer(rs.getString("uuid"), rs.getString("minecraftName"), rs.getDouble("balance"), rs.getInt("id")));
                }
                return list;
            }
        } catch (SQLException e) {
            LOGGER.error("Failed to load the top {} players", size, e);
            return null;
        }
    }

    /**
     * Gets the leaderboard rank of a player (1-based): players with a higher balance
     * plus one, counted in the database.
     *
     * @param uuidString UUID of the player
     * @return the rank, or {@code -1} if unavailable
     */
    public static int getPlayerRank(String uuidString) {
        if (uuidString == null || !CoinSystem.getDatabaseManager().isConnected()) {
            return -1;
        }
        // The player's own balance comes from the cache, while the other balances are compared
        // inside the database.
        double myBalance = getBalance(uuidString);
        String table = CoinSystem.getDatabaseManager().getPlayerTable();
        try (Connection con = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT COUNT(*) AS higher FROM " + table + " WHERE balance > ?")) {
            // Only strictly higher balances count, so ties share a rank: balances 50, 30 and 30
            // give ranks 1, 2 and 2.
            ps.setDouble(1, myBalance);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Players with more coins, plus this player itself.
                    return rs.getInt("higher") + 1;
                }
            }
        } catch (SQLException ignored) {
            // Rank not available.
        }
        return -1;
    }

    /**
     * Gets the highest balance.
     *
     * @return the highest balance, or {@code -1} if unavailable
     */
    public static long getTopBalance() {
        LeaderboardCache leaderboard = CoinSystem.getLeaderboardCache();
        if (leaderboard != null && !leaderboard.isEmpty()) {
            // The balance is truncated to a whole number for the long return, e.g. 99.99 gives 99.
            return (long) leaderboard.getTopPlayers().get(0).getCoinPlayerBalance();
        }
        // Fall back to a direct query.
        ArrayList<CoinPlayer> topPlayers = getTopCoinPlayers(1);
        if (topPlayers != null && !topPlayers.isEmpty()) {
            return (long) topPlayers.get(0).getCoinPlayerBalance();
        }
        return -1;
    }

    /**
     * Gets the name of the richest player.
     *
     * @return the richest player's name, or null if unavailable
     */
    public static String getTopPlayerName() {
        LeaderboardCache leaderboard = CoinSystem.getLeaderboardCache();
        if (leaderboard != null && !leaderboard.isEmpty()) {
            return leaderboard.getTopPlayers().get(0).getName();
        }
        // No leaderboard cache — fall back to a direct top-1 query.
        ArrayList<CoinPlayer> topPlayers = getTopCoinPlayers(1);
        if (topPlayers != null && !topPlayers.isEmpty()) {
            return topPlayers.get(0).getName();
        }
        return null;
    }

    /**
     * Gets or creates a CoinPlayer instance from the cache, creating and storing a new
     * one if it does not exist. Without an active local cache a fresh instance is returned.
     *
     * @param uuid the UUID of the player
     * @return the CoinPlayer instance from cache or a newly created one
     */
    public static CoinPlayer getOrCreateCoinPlayer(UUID uuid) {
        if (CoinSystem.isNetworkMode() || !isCacheActive()
                || CoinSystem.getCacheHelper() == null || CoinSystem.getCacheHelper().getCoinPlayerCache() == null) {
            // In network mode, or without the local cache, a fresh and unshared instance is
            // returned on every call. State set on it is not seen by the next caller.
            return new CoinPlayer(uuid.toString());
        }
        ExpiringMap<UUID, CoinPlayer> cache = CoinSystem.getCacheHelper().getCoinPlayerCache();
        CoinPlayer coinPlayer = cache.get(uuid);
        if (coinPlayer == null) {
            coinPlayer = new CoinPlayer(uuid.toString());
            cache.put(uuid, coinPlayer);
        }
        return coinPlayer;
    }

    /**
     * Resolves a player's UUID from their stored name without a Mojang round-trip.
     *
     * @param name the player's name
     * @return the UUID, or empty if no such player exists
     */
    public static Optional<UUID> findUuidByName(String name) {
        if (name == null || name.isEmpty() || !CoinSystem.getDatabaseManager().isConnected()) {
            return Optional.empty();
        }
        String table = CoinSystem.getDatabaseManager().getPlayerTable();
        try (Connection con = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT uuid FROM " + table + " WHERE minecraftName = ? LIMIT 1")) {
            // This is an exact match on the stored name, subject to the database collation. With
            // duplicate names, LIMIT 1 returns whichever row the database yields first.
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(UUID.fromString(rs.getString(1)));
                }
            }
        } catch (SQLException | IllegalArgumentException e) {
            // A malformed stored UUID also lands here and yields empty.
            LOGGER.error("Failed to resolve the player name {}", name, e);
        }
        return Optional.empty();
    }

    /**
     * Gets the current name of a player by UUID.
     * Returns null if the name is unknown.
     *
     * @param uuidString the UUID of the player
     * @return the current name, or null if it is unknown
     */
    public static String getCurrentPlayerName(String uuidString) {
        try {
            UUID uuid = UUID.fromString(uuidString);
            // Online players are checked first. getOfflinePlayer returns an object even for a UUID
            // the server has never seen, and its name is then null.
            Player online = Bukkit.getPlayer(uuid);
            if (online != null) {
                return online.getName();
            }
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            return offline.getName();
        } catch (Exception e) {
            // A null or malformed UUID string ends here as null rather than as an exception.
            return null;
        }
    }

    /**
     * Gets the current name of a player by UUID or, for a player this server has never seen
     * (e.g. one of another server in the network), the name stored with his row in the player
     * table. Returns null if neither is known.
     *
     * @param uuidString the UUID of the player
     * @return the name, or null if it is unknown
     */
    public static String getKnownPlayerName(String uuidString) {
        String current = getCurrentPlayerName(uuidString);
        if (current != null) {
            return current;
        }
        try (Connection con = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT minecraftName FROM " + CoinSystem.getDatabaseManager().getPlayerTable() + " WHERE uuid = ?")) {
            ps.setString(1, uuidString);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            return null;
        }
    }

    // =========================================================================
    //  Currency & amount formatting
    // =========================================================================

    /** @return whether the configured currency allows decimal amounts */
    public static boolean allowsDecimals() {
        try {
            return CoinSystem.getFileConfig().getOrElse("settings.currency.allow_decimals", false);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * @return the number of fractional digits used for display; {@code 0} when
     *         decimals are not allowed (integer mode)
     */
    public static int getFractionalDigits() {
        return currencyDigits();
    }

    /** Fractional digits in effect: 0 when decimals are not allowed. */
    private static int currencyDigits() {
        if (!allowsDecimals()) {
            return 0;
        }
        int digits = 0;
        try {
            // fractional_digits defaults to 2 when decimals are allowed. A failed config read
            // leaves 0.
            digits = CoinSystem.getFileConfig().getOrElse("settings.currency.fractional_digits", 2);
        } catch (Exception ignored) {
            // default applies
        }
        // Negative configured digits are treated as 0.
        return Math.max(0, digits);
    }

    /**
     * Formats an amount with the configured currency: fractional digits and optional
     * thousands separators (US grouping/period, independent of the server locale).
     */
    public static String formatCurrency(double amount) {
        boolean grouping = true;
        try {
            grouping = CoinSystem.getFileConfig().getOrElse("settings.currency.thousands_separator", true);
        } catch (Exception ignored) {
            // default applies
        }
        return format(amount, grouping);
    }

    /** Formats an amount like {@link #formatCurrency(double)} but without thousands separators. */
    public static String formatPlain(double amount) {
        return format(amount, false);
    }

    private static String format(double amount, boolean grouping) {
        int digits = currencyDigits();
        // With 2 digits and grouping the pattern is "#,##0.00", so 1234.5 prints as "1,234.50". In
        // integer mode it is "#,##0", and DecimalFormat's default half-even rounding prints 1234.5
        // as "1,234".
        StringBuilder pattern = new StringBuilder(grouping ? "#,##0" : "0");
        if (digits > 0) {
            pattern.append(".");
            for (int i = 0; i < digits; i++) {
                pattern.append("0");
            }
        }
        // US symbols keep the comma and the period fixed, whatever the server locale.
        DecimalFormat formatter = new DecimalFormat(pattern.toString(),
                DecimalFormatSymbols.getInstance(Locale.US));
        return formatter.format(amount);
    }

    /**
     * Strictly parses a user-entered amount: never NaN/Infinity, while integer mode
     * rejects decimal input outright instead of truncating it.
     *
     * @return the parsed amount, or empty for anything malformed
     */
    public static OptionalDouble parseAmount(String input) {
        if (input == null) {
            return OptionalDouble.empty();
        }
        String trimmed = input.trim();
        if (trimmed.isEmpty()) {
            return OptionalDouble.empty();
        }
        if (!allowsDecimals()) {
            try {
                // Integer mode uses Long.parseLong, so "5.0" and "1e3" are rejected rather than
                // truncated. Negative numbers parse in both modes; the amount checks in the
                // mutating methods reject them.
                return OptionalDouble.of(Long.parseLong(trimmed));
            } catch (NumberFormatException e) {
                return OptionalDouble.empty();
            }
        }
        try {
            // Double.parseDouble accepts "NaN" and "Infinity", hence the explicit check.
            double value = Double.parseDouble(trimmed);
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                return OptionalDouble.empty();
            }
            return OptionalDouble.of(value);
        } catch (NumberFormatException e) {
            return OptionalDouble.empty();
        }
    }

    /** @return the configured plural name of the currency */
    public static String getCurrencyName() {
        return CoinSystem.getFileConfig().getOrElse("settings.currency.name_plural", "Coins");
    }

    /** @return the configured singular name of the currency */
    public static String getCurrencyNameSingular() {
        return CoinSystem.getFileConfig().getOrElse("settings.currency.name_singular", "Coin");
    }

    /** Formats an amount plus the matching singular/plural currency name. */
    public static String formatWithCurrency(double amount) {
        // The singular is used only for exactly 1, so 1 prints "1 Coin" (or "1.00 Coin" with two
        // digits), while 0 and 1.5 use the plural.
        String name = amount == 1 ? getCurrencyNameSingular() : getCurrencyName();
        return formatCurrency(amount) + " " + name;
    }

    /**
     * Formats a number like {@link #formatCurrency(double)}.
     *
     * @param number the number to format
     * @return the formatted number
     * @deprecated use {@link #formatCurrency(double)}
     */
    @Deprecated
    public static String coinFormat(int number) {
        return formatCurrency(number);
    }

    /**
     * Translates the color codes in a message.
     *
     * @param message the message to translate
     * @return the translated message
     */
    public static String translateColorCodes(String message) {
        return CoinFunctions.translateColorCodes(message);
    }

    /**
     * Withdraws coins from the player and hands them over as an item using the default
     * appearance from the inventory configuration.
     *
     * @param player the player to withdraw from
     * @param coins  the amount of coins to withdraw (must be &gt; 0)
     * @return the {@link WithdrawResult} describing the outcome
     */
    public static WithdrawResult withdrawCoins(Player player, double coins) {
        // Load the default item type from the inventory configuration
        String materialName = CoinSystem.getInventoryFileConfig().getOrElse("withdraw_item.material", "PAPER");
        Material material = Material.getMaterial(materialName);
        if (material == null) {
            material = Material.PAPER; // Fallback
        }

        // Load the default name from the inventory configuration
        String displayName = CoinSystem.getInventoryFileConfig().getOrElse("withdraw_item.name", "&#FFD700&l⛃ &6%COINS% Coins");

        // Load the default lore from the inventory configuration
        List<String> lore = CoinSystem.getInventoryFileConfig().getOrElse("withdraw_item.lore", new ArrayList<>());

        return withdrawCoins(player, coins, material, displayName, lore);
    }

    /**
     * Withdraws coins from the player and hands them over as an item with the default
     * appearance.
     *
     * @param player the player to withdraw from
     * @param coins  the amount of coins to withdraw
     * @return the {@link WithdrawResult} describing the outcome
     * @deprecated use {@link #withdrawCoins(Player, double)}
     */
    @Deprecated
    public static WithdrawResult withdrawCoins(Player player, int coins) {
        return withdrawCoins(player, (double) coins);
    }

    /**
     * Withdraws coins from the player and hands them over as a coin item.
     * Coins are removed from the balance before the item is created; if the item does
     * not fit into the inventory it is dropped at the player's location.
     *
     * @param player the player to withdraw from
     * @param coins  the amount of coins to withdraw (must be &gt; 0)
     * @param type   the item type of the paper (PAPER if null)
     * @param name   the display name of the paper with %COINS% placeholder (plain if
     *               null)
     * @param lore   the lore of the paper with %COINS% and %PLAYER% placeholders (plain
     *               if null)
     * @return the {@link WithdrawResult} describing the outcome
     */
    public static WithdrawResult withdrawCoins(Player player, double coins, Material type, String name, List<String> lore) {
        // Ensure everything is valid
        if (player == null) {
            return WithdrawResult.PLAYER_NULL;
        }
        // NaN passes this check and the balance comparison below, is then refused by withdraw, and
        // is reported as NOT_ENOUGH_COINS.
        if (coins <= 0) {
            return WithdrawResult.INVALID_AMOUNT;
        }
        double playerBalance;
        try {
            playerBalance = getBalance(player.getUniqueId().toString());
        } catch (Exception e) {
            return WithdrawResult.DATABASE_ERROR;
        }

        // Check if the player has enough coins
        if (playerBalance < coins) {
            return WithdrawResult.NOT_ENOUGH_COINS;
        }

        // Only reject an inventory without any empty slot
        if (player.getInventory().firstEmpty() == -1) {
            // The inventory is checked before the debit, so a full inventory costs the player
            // nothing.
            return WithdrawResult.INVENTORY_FULL;
        }

        // Remove the coins from the balance before handing over the item.
        // withdraw() is event-aware, so a cancelled CoinTransactionEvent can make it
        // refuse the debit; in that case the player simply keeps their coins instead
        // of receiving an item without having paid for it.
        if (!withdraw(player.getUniqueId().toString(), coins, LedgerReason.WITHDRAW_ITEM, null)) {
            // Any refusal, including a cancelled event, is reported as NOT_ENOUGH_COINS.
            return WithdrawResult.NOT_ENOUGH_COINS;
        }

        if (type == null) {
            type = Material.PAPER;
        }

        // Plain amount without thousands separators.
        String coinsText = formatPlain(coins);

        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();

        // Set the display name, if provided
        if (name != null && meta != null) {
            // The plain format keeps separators out of the item text, e.g. "1234.50" rather than
            // "1,234.50".
            name = name.replace("%COINS%", coinsText);
            meta.setDisplayName(CoinFunctions.translateColorCodes(name));
        }

        // Set the lore, if provided
        if (lore != null && meta != null) {
            lore = lore.stream().map(line -> line.replace("%COINS%", coinsText).replace("%PLAYER%", player.getName())).collect(Collectors.toList());

            meta.setLore(lore.stream().map(CoinFunctions::translateColorCodes).collect(Collectors.toList()));
        }

        // Store the exact amount on the item so it can be read back without parsing
        // the configurable display name.
        if (meta != null) {
            meta.getPersistentDataContainer().set(withdrawKey(), PersistentDataType.DOUBLE, coins);
        }

        item.setItemMeta(meta);

        // Hand over the item; anything that does not fit is dropped at the player's location.
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(item);
        for (ItemStack leftover : leftovers.values()) {
            // addItem returns whatever did not fit. Dropping it keeps the debited coins from being
            // lost.
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }

        return WithdrawResult.SUCCESS;
    }

    /**
     * Withdraws coins from the player and hands them over as a coin item.
     *
     * @param player the player to withdraw from
     * @param coins  the amount of coins to withdraw
     * @param type   the item type of the paper (PAPER if null)
     * @param name   the display name of the paper with %COINS% placeholder (plain if
     *               null)
     * @param lore   the lore of the paper with %COINS% and %PLAYER% placeholders (plain
     *               if null)
     * @return the {@link WithdrawResult} describing the outcome
     * @deprecated use {@link #withdrawCoins(Player, double, Material, String, List)}
     */
    @Deprecated
    public static WithdrawResult withdrawCoins(Player player, int coins, Material type, String name, List<String> lore) {
        return withdrawCoins(player, (double) coins, type, name, lore);
    }

}
