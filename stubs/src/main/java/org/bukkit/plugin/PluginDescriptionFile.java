// Stand-in for the Bukkit API (no registry here serves the Minecraft server): only what CoinSystem calls.
package org.bukkit.plugin;

import java.util.List;

/** The plugin.yml fields the stand-in server reads. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> commands;
    private final List<String> softDepend;

    public PluginDescriptionFile(String name, String version, String main, List<String> commands, List<String> softDepend) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.commands = commands;
        this.softDepend = softDepend;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** The command names declared in plugin.yml. */
    public List<String> getCommandNames() {
        return commands;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }
}
