/*
 * Prepares a player's data during the asynchronous pre-login, before the player is in the world.
 * The player is registered in the database first, then the balance cache and the placeholder cache
 * are filled for that UUID.
 */
package de.quanerio.coinsystem.listeners.player;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.utils.placeholderapi.PlaceholderCache;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class PlayerJoinListener implements Listener {

    @EventHandler
    public void onPlayerJoinEvent(AsyncPlayerPreLoginEvent event) {
        // Logins already denied by another listener are skipped, so no data is loaded for players
        // who never join.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;

        UUID uniqueId = event.getUniqueId();
        String playerName = event.getName();
        CoinApi.registerPlayerInDatabaseNow(uniqueId.toString(), playerName);
        CoinSystem.getBalanceCache().load(uniqueId);
        PlaceholderCache.warm(uniqueId);

        if (CoinSystem.isDebugMode()) {
            Bukkit.getConsoleSender().sendMessage("[DEBUG] §6Import player: " + playerName + " to cache. JOIN");
        }
    }

}
