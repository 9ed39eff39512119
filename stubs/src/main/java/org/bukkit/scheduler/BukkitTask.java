// Stand-in for the Bukkit API (no registry here serves the Minecraft server): only what CoinSystem calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
