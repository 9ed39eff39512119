// Stand-in for the Bukkit API (no registry here serves the Minecraft server): only what CoinSystem calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    protected String description;
    protected String usageMessage;
    private List<String> aliases;
    private String permission;
    private CommandMap commandMap;

    protected Command(String name) {
        this(name, "", "/" + name, new ArrayList<>());
    }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = aliases == null ? new ArrayList<>() : aliases;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Names of the online players that start with the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // No arguments gives every online player here but an empty list in Bukkit; Bukkit also
        // keeps only players the sender can see and sorts them.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        List<String> names = new ArrayList<>();
        for (org.bukkit.entity.Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase().startsWith(last)) {
                names.add(player.getName());
            }
        }
        return names;
    }

    public String getName() {
        return name;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /** Whether the sender holds this command's permission (none set: everybody). */
    public boolean testPermissionSilent(CommandSender target) {
        // The permission is one node here; Bukkit splits it on semicolons and accepts any part.
        return permission == null || permission.isEmpty() || target.hasPermission(permission);
    }

    /** Like testPermissionSilent, but tells the sender when the permission is missing. */
    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) {
            return true;
        }
        target.sendMessage(SimpleCommandMap.NO_PERMISSION);
        return false;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    public boolean register(CommandMap commandMap) {
        if (this.commandMap != null && this.commandMap != commandMap) {
            return false;
        }
        this.commandMap = commandMap;
        return true;
    }

    public boolean unregister(CommandMap commandMap) {
        // Fails while no map is held; Bukkit returns true then.
        if (this.commandMap != commandMap) {
            return false;
        }
        this.commandMap = null;
        return true;
    }

    public boolean isRegistered() {
        return commandMap != null;
    }
}
