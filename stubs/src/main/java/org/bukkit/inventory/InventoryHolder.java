// Stand-in for the Bukkit API (no registry here serves the Minecraft server): only what CoinSystem calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
