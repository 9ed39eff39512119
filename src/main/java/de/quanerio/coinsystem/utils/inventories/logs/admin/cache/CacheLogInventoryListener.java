/*
 * Handles clicks for players registered through setPlayerInventory while the cache-log viewer is
 * open. It cancels the click and reads the current and last page back from the [current/max]
 * marker in the view title. When a configured navigation slot is clicked, it reopens the
 * registered CacheLogInventory on the neighbouring page.
 */
package de.quanerio.coinsystem.utils.inventories.logs.admin.cache;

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

public class CacheLogInventoryListener implements Listener {

    /**
     * An entry lasts until clearPlayerInventory is called, or until the player clicks in a top
     * inventory whose title neither starts with the viewer title nor contains the page marker.
     */
    private static final Map<Player, CacheLogInventory> playerInventories = new HashMap<>();

    public static void setPlayerInventory(Player player, CacheLogInventory inventory) {
        playerInventories.put(player, inventory);
    }

    public static void clearPlayerInventory(Player player) {
        playerInventories.remove(player);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player))
            return;

        Player player = (Player) event.getWhoClicked();

        if (!playerInventories.containsKey(player))
            return;

        CacheLogInventory logInventory = playerInventories.get(player);
        String configTitle = CoinSystem.getInventoryFileConfig().getOrElse(
                "logs.cache.inventoryTitle", "&c&lCoinSystem LogViewer");
        String inventoryTitle = ChatColor.translateAlternateColorCodes('&', configTitle);

        // Comparison is by identity, so only clicks on the inventory currently open as the
        // player's top view go further.
        if (event.getInventory() != player.getOpenInventory().getTopInventory())
            return;

        String title = event.getView().getTitle();
        // A title without the configured prefix ends handling. The registration is dropped only if
        // the title also lacks the "§8[" page marker.
        if (!title.startsWith(inventoryTitle)) {
            if (!title.contains("\u00A78[")) {
                clearPlayerInventory(player);
            }
            return;
        }

        // The click is cancelled before the item checks, so clicks on empty slots or unnamed items
        // are blocked as well.
        event.setCancelled(true);

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || !clicked.hasItemMeta())
            return;

        ItemMeta meta = clicked.getItemMeta();
        if (meta == null || !meta.hasDisplayName())
            return;

        int currentPage = 0;
        int maxPage = 1;

        try {
            // Example: the colour-stripped title "CoinSystem LogViewer [2/3]" splits at "[" into
            // "2/3]", which gives currentPage 1 and maxPage 3. A parse failure keeps 0 and 1,
            // which disables the next button.
            String[] parts = ChatColor.stripColor(title).split("\\[");
            if (parts.length > 1) {
                String[] pageParts = parts[1].replace("]", "").split("/");
                currentPage = Integer.parseInt(pageParts[0]) - 1;
                maxPage = Integer.parseInt(pageParts[1]);
            }
        } catch (Exception ignored) { }

        int clickedSlot = event.getSlot();

        // The raw clicked slot is compared against the slots this viewer was built with.
        if (clickedSlot == logInventory.getPrevPageSlot()) {
            if (currentPage > 0) {
                logInventory.openInventory(player, currentPage - 1);
            }
        } else if (clickedSlot == logInventory.getNextPageSlot()) {
            if (currentPage < maxPage - 1) {
                logInventory.openInventory(player, currentPage + 1);
            }
        }
    }
}
