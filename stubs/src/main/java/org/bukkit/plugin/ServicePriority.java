// Stand-in for the Bukkit API (no registry here serves the Minecraft server): only what CoinSystem calls.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
