/*
 * Drops a quitting player's entries from the balance cache and the placeholder cache, undoing the
 * loads done at pre-login.
 */
package de.quanerio.coinsystem.listeners.player;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.utils.placeholderapi.PlaceholderCache;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener implements Listener {

    @EventHandler
    public void onPlayerQuitEvent(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Both caches are keyed by UUID, the same key used when they were filled at pre-login.
        CoinSystem.getBalanceCache().remove(player.getUniqueId());
        PlaceholderCache.remove(player.getUniqueId());

        if (CoinSystem.isDebugMode()) {
            Bukkit.getConsoleSender().sendMessage("[DEBUG] §6Export player: " + player.getName() + " to database. QUIT");
        }
    }

}
