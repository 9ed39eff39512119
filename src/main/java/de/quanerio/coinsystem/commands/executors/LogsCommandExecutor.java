/*
 * Bukkit executor that hands every invocation to one LogsCommand, created with the executor, and
 * returns its result unchanged.
 */
package de.quanerio.coinsystem.commands.executors;

import de.quanerio.coinsystem.commands.logs.LogsCommand;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class LogsCommandExecutor implements CommandExecutor {
    private final LogsCommand command = new LogsCommand();

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        return command.execute(sender, label, args);
    }
}
