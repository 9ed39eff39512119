/*
 * Bukkit executor that hands every invocation to one PayCommand, created with the executor, and
 * returns its result unchanged.
 */
package de.quanerio.coinsystem.commands.executors;

import de.quanerio.coinsystem.commands.pay.PayCommand;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class PayCommandExecutor implements CommandExecutor {
    private final PayCommand command = new PayCommand();

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        return command.execute(sender, label, args);
    }
}
