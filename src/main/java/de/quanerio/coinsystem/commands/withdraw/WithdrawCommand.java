/*
 * Lets a player withdraw a chosen amount of coins from their balance. After the permission, player
 * and database checks, the command parses one amount argument and hands the whole withdrawal to
 * CoinApi.withdrawCoins. The command itself does not check the amount's range, the balance or
 * inventory space; it only maps the result that comes back to a language message.
 */
package de.quanerio.coinsystem.commands.withdraw;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.api.enums.WithdrawResult;
import de.quanerio.coinsystem.utils.language.LanguagePath;
import de.quanerio.coinsystem.utils.messages.Msg;

import java.util.OptionalDouble;

import org.bukkit.command.CommandSender;
import org.bukkit.command.defaults.BukkitCommand;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class WithdrawCommand extends BukkitCommand {
    public WithdrawCommand() {
        super(CoinSystem.getCommandFileConfig().get("commands.withdraw.command"));
        this.setDescription(CoinSystem.getCommandFileConfig().get("commands.withdraw.description"));
        this.setPermission(CoinSystem.getCommandFileConfig().get("commands.withdraw.permission"));
        this.setAliases(CoinSystem.getCommandFileConfig().get("commands.withdraw.aliases"));
        this.setUsage(CoinSystem.getCommandFileConfig().get("commands.withdraw.usage"));
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args) {
        if (!this.testPermission(sender)) return true;

        // The player check comes before the database check because the withdrawal needs a Player
        // object.
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }
        Player player = (Player) sender;

        if(!CoinSystem.getDatabaseManager().isConnected()) {
            new Msg(sender, LanguagePath.GENERAL_DATABASE_NOT_CONNECTED).translateAlternateColorCodes().send();
            return true;
        }

        // Exactly one argument, the amount, is accepted, and any other count shows the usage
        // message below.
        if(args.length == 1) {
        	OptionalDouble parsedCoins = CoinApi.parseAmount(args[0]);
			// Only text that cannot be parsed as an amount is rejected here, so zero or negative
			// values still reach withdrawCoins.
			if (!parsedCoins.isPresent()) {
				// Show invalid usage message
				new Msg(sender, this.getUsage()).translateAlternateColorCodes().send();
				return true;
			}
	        double coins = parsedCoins.getAsDouble();

            // Use CoinApi.withdrawCoins to execute the withdrawal
            WithdrawResult result = CoinApi.withdrawCoins(player, coins);

            // Handle the result of the withdrawal
            switch (result) {
                case SUCCESS:
                    new Msg(sender, LanguagePath.COMMANDS_WITHDRAW_SUCCESS).translateAlternateColorCodes().replace(":coins:", CoinApi.formatCurrency(coins)).currency(coins).send();
                    break;
                // An invalid amount is reported with the "input too low" message.
                case INVALID_AMOUNT:
                    new Msg(sender, LanguagePath.COMMANDS_WITHDRAW_FAILED_INPUT_TO_LOW).translateAlternateColorCodes().send();
                    break;
                case NOT_ENOUGH_COINS:
                    new Msg(sender, LanguagePath.COMMANDS_WITHDRAW_FAILED_BALANCE_TO_LOW).translateAlternateColorCodes().send();
                    break;
                case INVENTORY_FULL:
                    new Msg(sender, LanguagePath.COMMANDS_WITHDRAW_FAILED_INVENTORY_FULL).translateAlternateColorCodes().send();
                    break;
                // A database error reuses the general "not connected" message.
                case DATABASE_ERROR:
                    new Msg(sender, LanguagePath.GENERAL_DATABASE_NOT_CONNECTED).translateAlternateColorCodes().send();
                    break;
            }

            return true;
        }

        // Show invalid usage message
        new Msg(sender, this.getUsage()).translateAlternateColorCodes().send();

        return false;
    }
}
