/*
 * Bukkit executor that hands every invocation of this command to one UpdateCoinsCommand, created
 * with the executor, returning its result.
 */
package de.quanerio.coinsystem.commands.executors;

import de.quanerio.coinsystem.commands.updatecoins.UpdateCoinsCommand;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class UpdateCoinsCommandExecutor implements CommandExecutor {
    private final UpdateCoinsCommand command = new UpdateCoinsCommand();

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        return command.execute(sender, label, args);
    }
}
