package de.quanerio.coinsystem.utils.cache;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.api.enums.TransactionType;
import net.jodah.expiringmap.ExpiringMap;
import de.quanerio.coinsystem.utils.cache2.BalanceRepository;
import de.quanerio.coinsystem.utils.logging.CoinLogger;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

@SuppressWarnings("unused") // maybe many functions in classes are not used by us here inside coinsystem, but we give it to the plugin developers, so they are not unused at all.
public class CoinPlayer {

    /**
     * Shared {@link CoinLogger CoinSystem logger}.
     */
    private static final CoinLogger LOGGER = CoinLogger.of(CoinPlayer.class);
    private String name;
    private final String uuid;
    private double coinPlayerBalance;
    /** balance the database currently holds for this player - changes since then await export */
    private double baseBalance;
    private int databaseId;
    private Player player;

    public CoinPlayer(String uuid){
        this.uuid = uuid;
        this.name = null;
        // The balance is read before the connection check, so it is loaded even when the database
        // is off; name then stays null.
        this.coinPlayerBalance = CoinApi.getBalance(this.uuid);
        this.baseBalance = this.coinPlayerBalance;
        this.databaseId = 0;
        this.player = null;

        if(isDatabaseOff()){
            Bukkit.getConsoleSender().sendMessage("§cDatabase offline CoinPlayer empty on join");
            return;
        }
        Player player = Bukkit.getPlayer(UUID.fromString(this.uuid));

        if(player == null) {
            this.name = CoinApi.getKnownPlayerName(this.uuid);
            return;
        }

        this.player = player;
        this.name=player.getName();
        if(this.name == null && CoinSystem.isDebugMode()) Bukkit.getConsoleSender().sendMessage("[DEBUG] Cannot get data for CoinPlayer, because player name was not found.\nUUID: " + this.uuid);
    }

    public CoinPlayer(Player player){
        this.uuid = player.getUniqueId().toString();
        this.name =player.getName();
        this.coinPlayerBalance = CoinApi.getBalance(this.uuid);
        this.baseBalance = this.coinPlayerBalance;
        this.databaseId = 0;
        this.player = player;
    }

    public CoinPlayer(String uuid, String minecraftName, double coinPlayerBalance, int databaseId) {
        this.uuid = uuid;
        this.name =minecraftName;
        // A cached instance's balance wins over the passed value, so a database snapshot does not
        // hide unexported cache changes. baseBalance is set to that value, so this instance
        // reports no pending change, and exporting it writes nothing for those changes.
        if(CoinApi.isCacheActive() && CoinSystem.getCacheHelper() != null && CoinSystem.getCacheHelper().getCoinPlayerCache() != null){
            ExpiringMap<UUID, CoinPlayer> cache = CoinSystem.getCacheHelper().getCoinPlayerCache();
            CoinPlayer coinPlayer = cache.get(UUID.fromString(this.uuid));
            if(coinPlayer == null)
                this.coinPlayerBalance =coinPlayerBalance;
            else {
                this.coinPlayerBalance = coinPlayer.getCoinPlayerBalance();
            }
        } else {
            this.coinPlayerBalance =coinPlayerBalance;
        }
        this.baseBalance = this.coinPlayerBalance;
        this.databaseId = databaseId;
        this.player = null;
    }

    /**
     * Gets physical player. Returns null, when player is not in the server.
     * @return the physical player.
     */
    public Player getPlayer() {
        // Instances built without a Player, or whose player has left, look the player up on every
        // call.
        if(this.player != null && this.player.isOnline()) return this.player;
        return Bukkit.getPlayer(UUID.fromString(this.uuid));
    }

    /**
     *  Checks if the player is currently online on this server.
     * @return true when online
     */
    public boolean isOnline(){
        Player online = getPlayer();
        return online != null && online.isOnline();
    }

    /**
     * Gets the current coin value the database is holding.
     * @return the forced current balance from database.
     */
    public double getForcedLiveBalance() {
        return CoinApi.getLiveBalance(this.uuid);
    }

    /**
     * Gets a coin value.
     * @return the current player data balance
     *
     * @apiNote The player data balance is not the same as the player database data balance. The player database data is only updated when {@link #exportPlayerDataToDatabase()} runs.
     * @see #getForcedLiveBalance() getForcedLiveBalance() to get the current database balance.
     * @see #setCoinPlayerBalance(double) to set the current player balance.
     * @see #updateCoinPlayerBalance(TransactionType, double) to update the current player balance.
     * @see #hasPendingChange() to check if the balance is currently saved in cache only.
     */
    public synchronized double getCoinPlayerBalance() {
        return coinPlayerBalance;
    }

    /**
     * Sets the cached CoinPlayer balance.
     * @param coinPlayerBalance The coin value which will be set.
     * @see #updateCoinPlayerBalance(TransactionType, double) to update the current player balance.
     */
    public synchronized void setCoinPlayerBalance(double coinPlayerBalance){
        this.coinPlayerBalance = coinPlayerBalance;
    }

    /**
     * Updates the coin value. This will add or remove the given value to the current CoinPlayer data balance.
     * @param transactionType Type how the value will be added to the current balance.
     * @param value to be added to the current balance.
     * @see #setCoinPlayerBalance(double) to set the current player balance.
     */
    public synchronized void updateCoinPlayerBalance(TransactionType transactionType, double value){
        // Other TransactionType values leave the balance unchanged. Neither this nor
        // setCoinPlayerBalance rounds or caps, and whatever they set becomes part of the next
        // exported delta.
        switch (transactionType){
            case ADD:
                this.coinPlayerBalance += value;
                break;
            case REMOVE:
                this.coinPlayerBalance -= value;
                break;
        }
    }

    /**
     * Adds the given value to the current cached balance, rounded to the configured
     * precision and capped at the global maximum balance. Call
     * {@link #exportPlayerDataToDatabase()} to write the change to the database.
     *
     * @param value        amount to add
     * @param allowNegative whether a negative result is allowed
     * @return the stored balance after the operation
     */
    public synchronized double credit(double value, boolean allowNegative) {
        // Rounding runs before capping, so the result never exceeds the cap; clamping to zero runs
        // last.
        double next = BalanceRepository.capBalance(BalanceRepository.roundCurrency(this.coinPlayerBalance + value));
        if (!allowNegative && next < 0) {
            next = 0D;
        }
        this.coinPlayerBalance = next;
        return this.coinPlayerBalance;
    }

    /**
     * Subtracts the given value from the current cached balance, rounded to the
     * configured precision. Call {@link #exportPlayerDataToDatabase()} to write
     * the change to the database.
     *
     * @param value         amount to subtract
     * @param allowNegative whether a negative result is allowed
     * @return the stored balance after the operation
     */
    public synchronized double debit(double value, boolean allowNegative) {
        // Unlike withdraw, debit never refuses: without allowNegative an overdraft is clamped,
        // e.g. 30 minus 50 stores 0.
        double next = BalanceRepository.roundCurrency(this.coinPlayerBalance - value);
        if (!allowNegative && next < 0) {
            next = 0D;
        }
        this.coinPlayerBalance = next;
        return this.coinPlayerBalance;
    }

    /**
     * Subtracts atomically: succeeds only when the cached balance covers the value
     * (the coin cannot be spent twice). Call {@link #exportPlayerDataToDatabase()}
     * to write the change to the database.
     *
     * @return {@code true} if the balance was sufficient and the value was subtracted
     */
    public synchronized boolean withdraw(double value, boolean allowNegative) {
        // With allowNegative this always succeeds. The check uses the unrounded balance, while the
        // stored result is rounded.
        if (!allowNegative && this.coinPlayerBalance < value) {
            return false;
        }
        this.coinPlayerBalance = BalanceRepository.roundCurrency(this.coinPlayerBalance - value);
        return true;
    }

    /**
     * Whether the cached balance differs from the balance the database holds.
     *
     * @see #getCoinPlayerBalance()
     */
    public synchronized boolean hasPendingChange() {
        // Exact double comparison; any difference counts as pending.
        return this.coinPlayerBalance != this.baseBalance;
    }

    /**
     * Exports the coins into the database.
     * Only the change since the last export is applied as a delta, so concurrent
     * changes in the database are preserved. A failed write is kept for the next export.
     *
     * @see CoinPlayer#getForcedLiveBalance()
     */
    public void exportPlayerDataToDatabase(){
        if(isDatabaseOff()) return;

        final double delta;
        synchronized (this) {
            // Example: base 100 and balance 130 give delta 30, and base becomes 130 before the
            // write.
            delta = this.coinPlayerBalance - this.baseBalance;
            if (delta == 0D) {
                if (CoinSystem.isDebugMode()) Bukkit.getConsoleSender().sendMessage("[DEBUG]Nothing pending, skipping export: " + this.coinPlayerBalance);
                return;
            }
            // optimistically assume success - a failed write is compensated below
            this.baseBalance += delta;
        }

        // The write runs outside the lock, so changes made meanwhile stay pending: if the balance
        // moves to 125 during the write, the next export sends -5.
        boolean allowNegative = CoinSystem.getFileConfig().getOrElse("settings.economy.allow_negative_balance", false);
        if (BalanceRepository.applyDelta(this.uuid, delta, allowNegative)) {
            if (CoinSystem.isDebugMode()) Bukkit.getConsoleSender().sendMessage("[DEBUG]Balance delta " + delta + " written for " + this.uuid);
        } else {
            synchronized (this) {
                // Undoing the advance puts the failed delta back into the pending amount; in the
                // example base returns to 100, and a balance of 125 would next export 25.
                this.baseBalance -= delta;
            }
            LOGGER.error("Failed to write balance change {} for {} ({}) - keeping it for the next flush", delta, this.name, this.uuid);
        }
    }

    /**
     * Prints a console message on every offline call, including from the constructor.
     */
    private boolean isDatabaseOff(){
        if(!CoinSystem.getDatabaseManager().isConnected()){
            Bukkit.getConsoleSender().sendMessage("[CRITICAL-ERROR] Database is not connected or closed, cannot get data for CoinPlayer.");
            return true;
        }
        return false;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public int getDatabaseId() {
        return databaseId;
    }
}
