// Stand-in for the Bukkit API (no registry here serves the Minecraft server): only what CoinSystem calls.
package org.bukkit.command;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);

    boolean dispatch(CommandSender sender, String commandLine);

    Command getCommand(String name);
}
