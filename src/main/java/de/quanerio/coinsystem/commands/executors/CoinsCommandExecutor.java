/*
 * Bukkit executor that hands every invocation to one CoinsCommand, created with the executor, and
 * returns its result unchanged.
 */
package de.quanerio.coinsystem.commands.executors;

import de.quanerio.coinsystem.commands.coins.CoinsCommand;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class CoinsCommandExecutor implements CommandExecutor {
    private final CoinsCommand command = new CoinsCommand();

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        return command.execute(sender, label, args);
    }
}
