// Stand-in for the Bukkit API (no registry here serves the Minecraft server): only what CoinSystem calls.
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SimpleCommandMap implements CommandMap {
    static final String NO_PERMISSION = "\u00A7cI'm sorry, but you do not have permission to perform this command.";
    protected final Map<String, Command> knownCommands = new HashMap<>();

    /** Registers the name, each alias and prefix:name; names already taken stay with their owner. */
    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        String name = command.getName().toLowerCase(Locale.ROOT).trim();
        boolean registered = knownCommands.putIfAbsent(name, command) == null;
        for (String alias : command.getAliases()) {
            knownCommands.putIfAbsent(alias.toLowerCase(Locale.ROOT).trim(), command);
        }
        knownCommands.putIfAbsent(prefix + ":" + name, command);
        command.register(this);
        return registered;
    }

    /** Runs the line as the real map does: unknown command false, missing permission refused. */
    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        Command target = getCommand(parts[0]);
        if (target == null) {
            return false;
        }
        if (target.testPermission(sender)) {
            target.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
        return true;
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }
}
