/*
 * Bukkit executor that hands every invocation of this command to one AccountCommand, created with
 * the executor, passing sender, label and arguments through.
 */
package de.quanerio.coinsystem.commands.executors;

import de.quanerio.coinsystem.commands.account.AccountCommand;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class AccountCommandExecutor implements CommandExecutor {
    private final AccountCommand command = new AccountCommand();

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        return command.execute(sender, label, args);
    }
}
