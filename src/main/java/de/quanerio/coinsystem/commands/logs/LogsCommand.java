/*
 * Lets a player browse one of three log kinds for a target given by name or UUID: payments made,
 * cache records, or coin updates performed as an admin. The constructor reads the command's name,
 * description, permission, aliases, usage and the three sub-command words from the command config.
 * execute checks the command permission, a player sender, the database connection and exactly two
 * arguments. It then clears earlier log-view registrations and checks an optional per-view
 * permission. Next it loads rows for the resolved UUID, opens the matching paged inventory and
 * registers it with that view's listener. Each loader runs a single query on a borrowed connection
 * and maps the rows to log objects.
 */
package de.quanerio.coinsystem.commands.logs;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.enums.TransactionType;
import de.quanerio.coinsystem.api.logs.admin.updatecoins.UpdateCoinsLog;
import de.quanerio.coinsystem.api.logs.cache.CacheLog;
import de.quanerio.coinsystem.api.logs.cache.enums.CachelogType;
import de.quanerio.coinsystem.api.logs.transactions.TransactionLog;
import de.quanerio.coinsystem.utils.inventories.logs.admin.cache.CacheLogInventory;
import de.quanerio.coinsystem.utils.inventories.logs.admin.cache.CacheLogInventoryListener;
import de.quanerio.coinsystem.utils.inventories.logs.admin.updatecoins.UpdateCoinsLogInventory;
import de.quanerio.coinsystem.utils.inventories.logs.admin.updatecoins.UpdateCoinsLogInventoryListener;
import de.quanerio.coinsystem.utils.inventories.logs.payments.PaymentsLogInventory;
import de.quanerio.coinsystem.utils.inventories.logs.payments.PaymentsLogInventoryListener;
import de.quanerio.coinsystem.utils.language.LanguagePath;
import de.quanerio.coinsystem.utils.logging.CoinLogger;
import de.quanerio.coinsystem.utils.messages.Msg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.defaults.BukkitCommand;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class LogsCommand extends BukkitCommand {

    private static final CoinLogger LOGGER = CoinLogger.of(LogsCommand.class);
    /**
     * The sub-command words are read once, at construction, with the defaults "payments", "cache"
     * and "update_coins". A config change takes effect only when a new LogsCommand is built.
     */
    private String subCommandPayments;
    private String subCommandCache;
    private String subCommandUpdateCoins;

    public LogsCommand() {
        // The command name comes from "commands.logs.command"; the remaining metadata is read from
        // the same section.
        super(CoinSystem.getCommandFileConfig().get("commands.logs.command"));
        this.setDescription(CoinSystem.getCommandFileConfig().get("commands.logs.description"));
        this.setPermission(CoinSystem.getCommandFileConfig().get("commands.logs.permission"));
        this.setAliases(CoinSystem.getCommandFileConfig().get("commands.logs.aliases"));
        this.setUsage(CoinSystem.getCommandFileConfig().get("commands.logs.usage"));
        this.subCommandPayments = CoinSystem.getCommandFileConfig().getOrElse("commands.logs.sub_commands.payments.command", "payments");
        this.subCommandCache = CoinSystem.getCommandFileConfig().getOrElse("commands.logs.sub_commands.cache.command", "cache");
        this.subCommandUpdateCoins = CoinSystem.getCommandFileConfig().getOrElse("commands.logs.sub_commands.update_coins.command", "update_coins");
    }

    @Override
    public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String[] args) throws IllegalArgumentException {
        // Holds the suggestions for one or two typed arguments; any other argument count returns
        // it empty.
        List<String> list = new ArrayList<>();

        // Suggestions come in the order payments, update_coins, cache, which differs from the
        // order the branches are checked in execute.
        List<String> subCommands = new ArrayList<>();
        subCommands.add(subCommandPayments);
        subCommands.add(subCommandUpdateCoins);
        subCommands.add(subCommandCache);

        // With no arguments typed yet, all three words are offered.
        if(args.length == 0) {
            return subCommands;
        } else if(args.length == 1) {
            // The match is a case-insensitive prefix match; for example "PA" offers "payments".
            for(String subCommand : subCommands) {
                if(subCommand.toLowerCase().startsWith(args[0].toLowerCase())) {
                    list.add(subCommand);
                }
            }
        }

        Collection<? extends Player> onlinePlayers = Bukkit.getOnlinePlayers();

        // The second argument is the target, so online player names are filtered by prefix the
        // same way. Offline names and UUIDs are not suggested.
        if(args.length == 2) {
            for (Player onlinePlayer : onlinePlayers) {
                if (onlinePlayer.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                    list.add(onlinePlayer.getName());
                }
            }
        }

        return list;
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args) {
        // testPermission reports the failure to the sender itself, and returning true avoids
        // sending the usage text on top of it.
        if(!testPermission(sender)) return true;

        // Senders other than players are turned away because each sub-command casts the sender to
        // Player and opens an inventory.
        if(!(sender instanceof Player)) {
            sender.sendMessage("Only for players.");
            return true;
        }

        // This is checked before any argument handling, so no query runs while the database is
        // down.
        if(!CoinSystem.getDatabaseManager().isConnected()) {
            new Msg(sender, LanguagePath.GENERAL_DATABASE_NOT_CONNECTED)
                    .translateAlternateColorCodes()
                    .send();
            return true;
        }

        Player player = (Player) sender;

        // The command expects exactly type and target, for example "/logs payments Steve". Any
        // other count gets the usage string.
        if(args.length != 2) {
            new Msg(sender, this.getUsage())
                    .translateAlternateColorCodes()
                    .send();

            return true;
        }

        String typeArg = args[0];
        String targetArg = args[1];

        // The three views share their default title, so a registration left from an earlier view
        // would page that view instead of the new one.
        PaymentsLogInventoryListener.clearPlayerInventory(player);
        UpdateCoinsLogInventoryListener.clearPlayerInventory(player);
        CacheLogInventoryListener.clearPlayerInventory(player);

        // Comparisons ignore case. If the config gives two views the same word, the first matching
        // branch wins, checked in the order payments, cache, update coins.
        if(typeArg.equalsIgnoreCase(subCommandPayments)) {
            // The per-view permission is optional. When the key is missing, anyone who passed the
            // command permission may open this view.
            String paymentsPermissions = CoinSystem.getCommandFileConfig().getOrElse("commands.logs.sub_commands.payments.permission", null);
            if(paymentsPermissions != null) {
                if(!player.hasPermission(paymentsPermissions)) {
                    new Msg(sender, LanguagePath.COMMANDS_LOGS_PAYMENTS_MISSING_PERMISSIONS)
                            .translateAlternateColorCodes()
                            .send();
                    return true;
                }
            }

            // An unknown target, a malformed UUID and a failed query all end in the same "nothing
            // found" message.
            ArrayList<TransactionLog> logArrayList = loadLogs(targetArg);
            if (logArrayList == null || logArrayList.isEmpty()) {
                new Msg(sender, LanguagePath.COMMANDS_LOGS_NOTHING_FOUND)
                        .translateAlternateColorCodes()
                        .send();
                return true;
            }

            // The inventory is opened first and then registered, so that the listener pages this
            // view for the player.
            PaymentsLogInventory paymentsLogInventory = new PaymentsLogInventory(logArrayList);
            paymentsLogInventory.openInventory(player);
            PaymentsLogInventoryListener.setPlayerInventory(player, paymentsLogInventory);
            return true;
        } else if(typeArg.equalsIgnoreCase(subCommandCache)) {
            // Same optional-permission rule as payments, using the cache key.
            String cachePermissions = CoinSystem.getCommandFileConfig().getOrElse("commands.logs.sub_commands.cache.permission", null);
            if(cachePermissions != null) {
                if(!player.hasPermission(cachePermissions)) {
                    new Msg(sender, LanguagePath.COMMANDS_LOGS_CACHE_MISSING_PERMISSIONS)
                            .translateAlternateColorCodes()
                            .send();
                    return true;
                }
            }

            // The cache view is keyed by the target's own UUID, matched against player_uuid.
            ArrayList<CacheLog> logArrayList = loadCacheCoinsLogs(targetArg);
            if (logArrayList == null || logArrayList.isEmpty()) {
                new Msg(sender, LanguagePath.COMMANDS_LOGS_NOTHING_FOUND)
                        .translateAlternateColorCodes()
                        .send();
                return true;
            }

            CacheLogInventory cacheLogInventory = new CacheLogInventory(logArrayList);
            cacheLogInventory.openInventory(player);
            CacheLogInventoryListener.setPlayerInventory(player, cacheLogInventory);
            return true;
        } else if(typeArg.equalsIgnoreCase(subCommandUpdateCoins)) {
            // Same optional-permission rule, using the update_coins key.
            String updateCoinsPermissions = CoinSystem.getCommandFileConfig().getOrElse("commands.logs.sub_commands.update_coins.permission", null);
            if(updateCoinsPermissions != null) {
                if(!player.hasPermission(updateCoinsPermissions)) {
                    new Msg(sender, LanguagePath.COMMANDS_LOGS_UPDATE_COINS_MISSING_PERMISSIONS)
                            .translateAlternateColorCodes()
                            .send();
                    return true;
                }
            }

            // Rows are those where the target acted as admin, not where the target received coins.
            ArrayList<UpdateCoinsLog> logArrayList = loadUpdateCoinsLogs(targetArg);
            if (logArrayList == null || logArrayList.isEmpty()) {
                new Msg(sender, LanguagePath.COMMANDS_LOGS_NOTHING_FOUND)
                        .translateAlternateColorCodes()
                        .send();
                return true;
            }

            UpdateCoinsLogInventory updateCoinsLogInventory = new UpdateCoinsLogInventory(logArrayList);
            updateCoinsLogInventory.openInventory(player);
            UpdateCoinsLogInventoryListener.setPlayerInventory(player, updateCoinsLogInventory);
            return true;
        } else {
            // An unrecognised type word sends the usage and falls through to return false, unlike
            // every other path, which returns true.
            new Msg(sender, this.getUsage())
                    .translateAlternateColorCodes()
                    .send();
        }

        return false;
    }

    /**
     * Lists only payments the target sent, since the query filters on payer_uuid and received
     * payments are not included. Rows come highest id first. A null input throws at once; an
     * unresolvable target returns an empty list.
     */
    public ArrayList<TransactionLog> loadLogs(String input) {
        if (input == null) {
            throw new NullPointerException("Input cannot be null");
        }

        ArrayList<TransactionLog> logArrayList = new ArrayList<>();
        UUID uuid = resolveUuid(input);
        if (uuid == null) return logArrayList;

        // try-with-resources closes the statement and connection when the block ends, including
        // when a query fails.
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(
                     "SELECT * FROM coinsystem_logs_transactions WHERE payer_uuid = ? ORDER BY id DESC")) {
            // The UUID is bound as its string form, so the column must store that text format.
            preparedStatement.setString(1, uuid.toString());

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    int logId = resultSet.getInt("id");
                    String payerUuid = resultSet.getString("payer_uuid");
                    String payerName = resultSet.getString("payer_name");
                    String receiverUuid = resultSet.getString("receiver_uuid");
                    String receiverName = resultSet.getString("receiver_name");
                    double payedCoins = resultSet.getDouble("payed_coins");
                    Timestamp logCreatedAt = resultSet.getTimestamp("createdAt");

                    TransactionLog transactionLog = new TransactionLog(logId, payerUuid, payerName, receiverUuid, receiverName, payedCoins, logCreatedAt);
                    logArrayList.add(transactionLog);
                }
            }
        } catch (SQLException e) {
            // On failure the error is logged and the list is still returned. Rows read before the
            // failure stay in it, so the view can show a partial list.
            LOGGER.error("Failed to load logs for {}", input, e);
        }

        return logArrayList;
    }

    /**
     * Loads the coin changes the target performed as admin, highest id first, with the same null,
     * empty and failure handling as loadLogs.
     */
    public ArrayList<UpdateCoinsLog> loadUpdateCoinsLogs(String input) {
        if (input == null) {
            throw new NullPointerException("Input cannot be null");
        }

        ArrayList<UpdateCoinsLog> logArrayList = new ArrayList<>();
        UUID uuid = resolveUuid(input);
        if (uuid == null) return logArrayList;

        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(
                     "SELECT * FROM coinsystem_logs_update_coins WHERE admin_uuid = ? ORDER BY id DESC")) {
            preparedStatement.setString(1, uuid.toString());

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    int logId = resultSet.getInt("id");
                    String adminUuid = resultSet.getString("admin_uuid");
                    String adminName = resultSet.getString("admin_name");
                    String receiverUuid = resultSet.getString("receiver_uuid");
                    String receiverName = resultSet.getString("receiver_name");
                    String transactionType = resultSet.getString("transaction_type");
                    double updatedCoins = resultSet.getDouble("updated_coins");
                    Timestamp logCreatedAt = resultSet.getTimestamp("createdAt");

                    // TransactionType.valueOf throws IllegalArgumentException for a stored value
                    // with no matching constant. The SQLException handler does not catch that, so
                    // it leaves this method.
                    UpdateCoinsLog updateCoinsLog = new UpdateCoinsLog(logId, adminUuid, adminName, receiverUuid, receiverName, TransactionType.valueOf(transactionType), updatedCoins, logCreatedAt);
                    logArrayList.add(updateCoinsLog);
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Failed to load logs for {}", input, e);
        }

        return logArrayList;
    }

    /**
     * Loads the cache records of the target, highest id first, with the same null, empty and
     * failure handling as loadLogs.
     */
    public ArrayList<CacheLog> loadCacheCoinsLogs(String input) {
        if (input == null) {
            throw new NullPointerException("Input cannot be null");
        }

        ArrayList<CacheLog> logArrayList = new ArrayList<>();
        UUID uuid = resolveUuid(input);
        if (uuid == null) return logArrayList;

        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(
                     "SELECT * FROM coinsystem_logs_cache WHERE player_uuid = ? ORDER BY id DESC")) {
            preparedStatement.setString(1, uuid.toString());

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    int logId = resultSet.getInt("id");
                    String playerUuid = resultSet.getString("player_uuid");
                    String playerName = resultSet.getString("player_name");
                    // An unknown log_type string throws IllegalArgumentException, which the catch
                    // below does not handle.
                    CachelogType cachelogType = CachelogType.valueOf(resultSet.getString("log_type"));
                    double databaseCoins = resultSet.getDouble("database_coins");
                    double cacheCoins = resultSet.getDouble("cache_coins");
                    Timestamp logCreatedAt = resultSet.getTimestamp("createdAt");

                    // The CacheLog constructor takes the name before the UUID, the reverse of the
                    // order the columns are read.
                    CacheLog cacheLog = new CacheLog(logId, playerName, playerUuid, cachelogType, databaseCoins, cacheCoins, logCreatedAt);
                    logArrayList.add(cacheLog);
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Failed to load logs for {}", input, e);
        }

        return logArrayList;
    }

    /**
     * Maps a command argument to a UUID, or null when an input containing a hyphen cannot be
     * parsed. For example, "Steve" is looked up by name, and a string with a hyphen that is not a
     * valid UUID gives null.
     */
    private UUID resolveUuid(String input) {
        // Any hyphen sends the input down the UUID path; player names without hyphens never reach
        // it.
        if (input.contains("-")) {
            try {
                return UUID.fromString(input);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        // An exact online name is preferred because it gives the UUID without an offline-player
        // lookup.
        Player online = Bukkit.getPlayerExact(input);
        if (online != null) {
            return online.getUniqueId();
        }

        // Names not online fall back to Bukkit's offline-player lookup. A name without log rows
        // simply yields an empty list later.
        return Bukkit.getOfflinePlayer(input).getUniqueId();
    }

    /**
     * These getters return the words as read at construction, not the current config values.
     */
    public String getSubCommandPayments() {
        return subCommandPayments;
    }

    public String getSubCommandCache() {
        return subCommandCache;
    }

    public String getSubCommandUpdateCoins() {
        return subCommandUpdateCoins;
    }
}
