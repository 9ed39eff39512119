/*
 * Lets an admin add coins to, or remove coins from, a player given by name or UUID, where the sign
 * of the amount picks the direction. The amount is checked first, then the target is resolved and
 * checked for registration, and then the balance is changed through CoinApi with the admin's
 * details for the ledger. After the change the sender is told, the target is told if online, and
 * the action can be written to a log. Tab completion offers the names of online players for the
 * first argument.
 */
package de.quanerio.coinsystem.commands.updatecoins;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.api.enums.TransactionType;
import de.quanerio.coinsystem.api.logs.admin.updatecoins.UpdateCoinsLog;
import de.quanerio.coinsystem.api.logs.ledger.LedgerReason;
import de.quanerio.coinsystem.utils.CommandPermissions;
import de.quanerio.coinsystem.utils.language.LanguagePath;
import de.quanerio.coinsystem.utils.messages.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.defaults.BukkitCommand;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class UpdateCoinsCommand extends BukkitCommand {
    public UpdateCoinsCommand() {
        super(CoinSystem.getCommandFileConfig().get("commands.update_coins.command"));
        this.setDescription(CoinSystem.getCommandFileConfig().get("commands.update_coins.description"));
        this.setPermission(CommandPermissions.required("commands.update_coins.permission", "system.commands.coins.update"));
        this.setAliases(CoinSystem.getCommandFileConfig().get("commands.update_coins.aliases"));
        this.setUsage(CoinSystem.getCommandFileConfig().get("commands.update_coins.usage"));
    }

    @Override
    public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String[] args) {
        List<String> list = new ArrayList<>();
        // Only the first argument is completed, by a case-insensitive prefix match, so "st"
        // matches an online player named "Steve".
        if(args.length == 1) {
            for(Player online : Bukkit.getOnlinePlayers()) {
                if(online.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    list.add(online.getName());
                }
            }
        }
        return list;
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args) {

        // Permission check
        if(!this.testPermission(sender)) return true;

        if(!CoinSystem.getDatabaseManager().isConnected()) {
            new Msg(sender, LanguagePath.GENERAL_DATABASE_NOT_CONNECTED).translateAlternateColorCodes().send();
            return true;
        }

        // The command needs exactly a target and an amount, and any other count falls through to
        // the usage message at the end.
        if(args.length == 2) {
            String name = args[0];
            UUID target_UUID = null;
            // Validate the amount before using UUID/player resolution so invalid
            // inputs never trigger an offline player lookup.
            OptionalDouble parsedCoins = CoinApi.parseAmount(args[1]);
            // Text that cannot be parsed as an amount shows the usage message.
            if(!parsedCoins.isPresent()) {
                new Msg(sender, this.getUsage()).translateAlternateColorCodes().send();
                return true;
            }

            double coins = parsedCoins.getAsDouble();
            TransactionType transactionType = TransactionType.ADD;
            // An amount of zero ends the command with no message and no ledger entry.
            if (coins == 0.0D) {
                return true;
            }
            // A negative amount becomes a removal of its absolute value, so "-25" is recorded as
            // REMOVE 25.
            if (coins < 0.0D) {
                transactionType = TransactionType.REMOVE;
                coins = Math.abs(coins);
            }

            target_UUID = this.resolveTarget(args[0]);
            
            // resolveTarget gives null when the argument contains "-" but is not a valid UUID.
            if(target_UUID == null) {
                new Msg(sender, LanguagePath.COMMANDS_UPDATE_COINS_FAILED_UUID_NOT_REGISTERED).translateAlternateColorCodes().replace(":player_name:", args[0]).send();
                return true;
            }

            // For an online target the messages use the player's real name, and otherwise they
            // keep the argument as typed.
            Player targetPlayer = Bukkit.getPlayer(target_UUID);
            if(targetPlayer != null) name = targetPlayer.getName();
            
            // An unregistered UUID gets the same message as one that could not be resolved, so no
            // balance is ever created for an unknown player.
            if(!CoinApi.isRegistered(target_UUID.toString())) {
                new Msg(sender, LanguagePath.COMMANDS_UPDATE_COINS_FAILED_UUID_NOT_REGISTERED).translateAlternateColorCodes().replace(":player_name:", args[0]).send();
                return true;
            }
            
            // Admin ledger: pass sender info
            String adminUuid = sender instanceof Player ? ((Player) sender).getUniqueId().toString() : null;
            CoinApi.updateBalance(target_UUID.toString(), transactionType, coins, LedgerReason.ADMIN_UPDATE, adminUuid, sender.getName(), null);

            // Both branches follow the same steps: confirm to the sender, notify the target if
            // online, then log if the setting allows it.
            if (transactionType == TransactionType.ADD) {
                new Msg(sender, LanguagePath.COMMANDS_UPDATE_COINS_ADD_SUCCESS).translateAlternateColorCodes().replace(":target_name:", name).replace(":coins:", CoinApi.formatCurrency(coins)).currency(coins).send();
                if (targetPlayer != null && targetPlayer.isOnline()) {
                    new Msg(targetPlayer, LanguagePath.COMMANDS_UPDATE_COINS_TARGET_ADD_SUCCESS).translateAlternateColorCodes().replace(":target_name:", sender.getName()).replace(":coins:", CoinApi.formatCurrency(coins)).currency(coins).send();
                }
                // Logging is on by default and needs a Player sender, so console changes never
                // reach this log.
                if (CoinSystem.getFileConfig().getOrElse("settings.logs.update_coins", true) && sender instanceof Player) {
                    new UpdateCoinsLog((Player) sender, target_UUID.toString(), name, TransactionType.ADD, coins).save();
                }
            } else {
                new Msg(sender, LanguagePath.COMMANDS_UPDATE_COINS_REMOVE_SUCCESS).translateAlternateColorCodes().replace(":target_name:", name).replace(":coins:", CoinApi.formatCurrency(coins)).currency(coins).send();
                if (targetPlayer != null && targetPlayer.isOnline()) {
                    new Msg(targetPlayer, LanguagePath.COMMANDS_UPDATE_COINS_TARGET_REMOVE_SUCCESS).translateAlternateColorCodes().replace(":target_name:", sender.getName()).replace(":coins:", CoinApi.formatCurrency(coins)).currency(coins).send();
                }
                if (CoinSystem.getFileConfig().getOrElse("settings.logs.update_coins", true) && sender instanceof Player) {
                    new UpdateCoinsLog((Player) sender, target_UUID.toString(), name, TransactionType.REMOVE, coins).save();
                }
            }

            return true;
        }

        // Any argument count other than two lands here.
        new Msg(sender, this.getUsage()).translateAlternateColorCodes().send();

        return false;
    }

    // Resolve a command argument to a UUID. Strings containing "-" are treated as raw UUIDs;
    // everything else is resolved as a player name.
    private UUID resolveTarget(String arg) {
        // Any argument containing "-" is handled only as a UUID, and a failed parse returns null
        // instead of trying a name lookup.
        if (arg.contains("-")) {
            try {
                return UUID.fromString(arg);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        // Prefer an exact online name match, otherwise fall back to the offline player lookup.
        Player online = Bukkit.getPlayerExact(arg);
        // An exact online name match is preferred, and otherwise the UUID comes from Bukkit's
        // offline player lookup.
        return online != null ? online.getUniqueId() : Bukkit.getOfflinePlayer(arg).getUniqueId();
    }
}
