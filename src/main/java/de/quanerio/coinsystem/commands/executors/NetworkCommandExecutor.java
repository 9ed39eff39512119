/*
 * Bukkit executor that hands every invocation of this command to one NetworkCommand, created with
 * the executor, returning its result.
 */
package de.quanerio.coinsystem.commands.executors;

import de.quanerio.coinsystem.commands.network.NetworkCommand;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class NetworkCommandExecutor implements CommandExecutor {
    private final NetworkCommand command = new NetworkCommand();

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        return command.execute(sender, label, args);
    }
}
