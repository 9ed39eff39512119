// Stand-in for the Bukkit API (no registry here serves the Minecraft server): only what CoinSystem calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
