// Stand-in for PlaceholderAPI (no registry here serves it): only what CoinSystem calls.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import me.clip.placeholderapi.PlaceholderAPI;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** Answers for online players through onPlaceholderRequest. */
    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player == null ? null : player.getPlayer(), params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /** Records the expansion with PlaceholderAPI. */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}
