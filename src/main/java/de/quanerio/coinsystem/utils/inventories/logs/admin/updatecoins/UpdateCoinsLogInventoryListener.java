/*
 * Handles clicks in the coin-update log view for players registered in a static map, cancelling
 * them and turning navigation-slot clicks into page changes. Callers register an
 * UpdateCoinsLogInventory with setPlayerInventory. The handler recognises the view by its title
 * prefix, parses the current and maximum page from the "[page/max]" suffix that openInventory
 * writes, and reopens the view on the neighbouring page.
 */
package de.quanerio.coinsystem.utils.inventories.logs.admin.updatecoins;

import de.quanerio.coinsystem.CoinSystem;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class UpdateCoinsLogInventoryListener implements Listener {

    /**
     * Shared by all listener instances and keyed by Player. An entry stays until
     * clearPlayerInventory runs, which the click handler also calls.
     */
    private static final Map<Player, UpdateCoinsLogInventory> playerInventories = new HashMap<>();

    public static void setPlayerInventory(Player player, UpdateCoinsLogInventory inventory) {
        playerInventories.put(player, inventory);
    }

    public static void clearPlayerInventory(Player player) {
        playerInventories.remove(player);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        if (!playerInventories.containsKey(player)) return;
        UpdateCoinsLogInventory logInventory = playerInventories.get(player);
        // Clicks are handled only when the clicked inventory is the top inventory of the player's
        // open view.
        if (event.getInventory() != player.getOpenInventory().getTopInventory()) return;

        String title = event.getView().getTitle();

        String match = ChatColor.translateAlternateColorCodes('&',
                CoinSystem.getInventoryFileConfig().getOrElse(
                "logs.update_coins.inventoryTitle",
                "&c&lCoinSystem LogViewer"
        ));
        // A title without the configured prefix belongs to another view. The entry is dropped only
        // if the title also lacks the §8[ page marker, and the event is left untouched either way.
        if (!title.startsWith(match)) {
            if (!title.contains("§8[")) { 
                clearPlayerInventory(player);
            }
            return;
        }

        // Cancelling stops players from taking or moving books, border panes and navigation items.
        event.setCancelled(true);

        ItemStack clicked = event.getCurrentItem();
        // Clicks on empty slots or on items without a display name stop here. Border panes still
        // pass because they carry a blank name.
        if (clicked == null || !clicked.hasItemMeta()) return;
        ItemMeta meta = clicked.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return;

        int currentPage = 0;
        int maxPage = 1;

        // Aktuelle Seite und Seitenzahl aus dem Titel "[seite/max]" lesen
        try {
            // A stripped title "CoinSystem LogViewer [2/3]" splits into "2/3]", giving currentPage
            // 1 and maxPage 3. If parsing throws, values not yet assigned keep their defaults of 0
            // and 1.
            String[] parts = ChatColor.stripColor(title).split("\\[");
            if (parts.length > 1) {
                String[] pageParts = parts[1].replace("]", "").split("/");
                currentPage = Integer.parseInt(pageParts[0]) - 1;
                maxPage = Integer.parseInt(pageParts[1]);
            }
        } catch (Exception ignored) {}

        // On the first page currentPage is 0, so a click on the previous slot, which holds a
        // border there, does nothing. The same holds for the next slot on the last page.
        if (event.getSlot() == logInventory.getPrevPageSlot()) {
            if (currentPage > 0) {
                logInventory.openInventory(player, currentPage - 1);
            }
        } else if (event.getSlot() == logInventory.getNextPageSlot()) {
            if (currentPage < maxPage - 1) {
                logInventory.openInventory(player, currentPage + 1);
            }
        }
    }
}
