package de.quanerio.coinsystem.utils.inventories.account;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

/**
 * Enforces the account-info inventory as read-only: cancels every click that
 * occurs while a viewer marked via {@link #markOpen(Player)} has the GUI open.
 */
public class AccountInfoInventoryListener implements Listener {

    /**
     * Concurrent set of marked players. An entry is removed only when its player closes an
     * inventory.
     */
    private static final Set<Player> OPEN_VIEWERS = ConcurrentHashMap.newKeySet();

    public static void markOpen(Player player) {
        OPEN_VIEWERS.add(player);
    }

    /**
     * While a player is marked, every click is cancelled in both the top and bottom inventory,
     * whatever inventory is open.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        if (OPEN_VIEWERS.contains(e.getWhoClicked())) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player)) return;
        OPEN_VIEWERS.remove(e.getPlayer());
    }
}
