/*
 * Bukkit executor that hands every invocation of this command to one WithdrawCommand, created with
 * the executor, returning its result.
 */
package de.quanerio.coinsystem.commands.executors;

import de.quanerio.coinsystem.commands.withdraw.WithdrawCommand;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class WithdrawCommandExecutor implements CommandExecutor {
    private final WithdrawCommand command = new WithdrawCommand();

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        return command.execute(sender, label, args);
    }
}
