/*
 * Routes inventory clicks from players registered with a PaymentsLogInventory, cancelling clicks
 * inside the payment log view and paging through it. A caller registers the view with
 * setPlayerInventory. The handler then confirms the view by its configured title prefix, reads the
 * current and total page from the "[page/max]" title suffix written by openInventory, and reopens
 * the view one page back or forward.
 */
package de.quanerio.coinsystem.utils.inventories.logs.payments;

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

public class PaymentsLogInventoryListener implements Listener {

    /**
     * Static, so every listener instance sees the same registrations. Keys are Player objects, and
     * entries remain until clearPlayerInventory removes them.
     */
    private static final Map<Player, PaymentsLogInventory> playerInventories = new HashMap<>();

    public static void setPlayerInventory(Player player, PaymentsLogInventory inventory) {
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
        PaymentsLogInventory logInventory = playerInventories.get(player);
        // Only clicks in the player's top inventory are handled; clicks in the player's own
        // inventory below are ignored.
        if (event.getInventory() != player.getOpenInventory().getTopInventory()) return;

        String title = event.getView().getTitle();

        String match = ChatColor.translateAlternateColorCodes('&',
                CoinSystem.getInventoryFileConfig().getOrElse(
                        "logs.payments.inventoryTitle",
                        "&c&lCoinSystem LogViewer"
                ));
        // A title lacking the configured prefix means a different view. The registration is
        // cleared only when the §8[ marker is also absent, and the click is not cancelled.
        if (!title.startsWith(match)) {
            if (!title.contains("§8[")) {
                clearPlayerInventory(player);
            }
            return;
        }

        // Cancels every click in the log view, so no item can be moved out of it.
        event.setCancelled(true);

        ItemStack clicked = event.getCurrentItem();
        // Empty slots and items without a display name end the handling here. Border items still
        // pass because of their blank name.
        if (clicked == null || !clicked.hasItemMeta()) return;
        ItemMeta meta = clicked.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return;

        int currentPage = 0;
        int maxPage = 1;

        // Aktuelle Seite und Seitenzahl aus dem Titel "[seite/max]" lesen
        try {
            // For a stripped title "CoinSystem LogViewer [1/2]", the text after "[" becomes "1/2",
            // so currentPage is 0 and maxPage is 2. Any exception leaves whatever is not yet
            // parsed at 0 and 1.
            String[] parts = ChatColor.stripColor(title).split("\\[");
            if (parts.length > 1) {
                String[] pageParts = parts[1].replace("]", "").split("/");
                currentPage = Integer.parseInt(pageParts[0]) - 1;
                maxPage = Integer.parseInt(pageParts[1]);
            }
        } catch (Exception ignored) {}

        // A page change needs a neighbouring page. On page 0 of 2 the previous slot does nothing,
        // while the next slot opens page 1.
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
