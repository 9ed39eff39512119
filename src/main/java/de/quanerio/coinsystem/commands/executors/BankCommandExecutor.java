/*
 * Bukkit executor that hands every invocation to one BankCommand, created with the executor, and
 * returns its result unchanged.
 */
package de.quanerio.coinsystem.commands.executors;

import de.quanerio.coinsystem.commands.bank.BankCommand;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class BankCommandExecutor implements CommandExecutor {
    private final BankCommand command = new BankCommand();

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        return command.execute(sender, label, args);
    }
}
