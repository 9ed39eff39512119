/*
 * Bukkit executor that hands every invocation of this command to one TopCoinsCommand, created with
 * the executor, returning its result.
 */
package de.quanerio.coinsystem.commands.executors;

import de.quanerio.coinsystem.commands.topten.TopCoinsCommand;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class TopCoinsCommandExecutor implements CommandExecutor {
    private final TopCoinsCommand command = new TopCoinsCommand();

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        return command.execute(sender, label, args);
    }
}
