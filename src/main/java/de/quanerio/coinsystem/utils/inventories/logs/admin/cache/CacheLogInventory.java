/*
 * Shows a list of cache logs as paged book items, one per content slot. A border fills the
 * remaining slots, and previous and next panes are placed at configured positions. The constructor
 * reads all layout and text settings once. openInventory(player, page) builds a fresh inventory
 * whose title ends in a [current/max] page marker, which the click listener parses back to move
 * between pages. The log list passed in is stored as given and sliced per page.
 */
package de.quanerio.coinsystem.utils.inventories.logs.admin.cache;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.api.logs.cache.CacheLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class CacheLogInventory {

    /**
     * No check ties these values together: content uses slots 0 to CONTENT_SIZE-1, and the border
     * covers CONTENT_SIZE to INVENTORY_SIZE-1. With the defaults 45 and 36, that puts the border
     * and both navigation slots (36 and 44) in the bottom row.
     */
    private final int INVENTORY_SIZE;
    private final int CONTENT_SIZE;
    private final int NEXT_PAGE_SLOT;
    private final int PREV_PAGE_SLOT;

    private final Material BORDER_MATERIAL;
    private final Material NAV_PREV_MATERIAL;
    private final Material NAV_NEXT_MATERIAL;

    private final String NAV_PREV_NAME;
    private final String NAV_NEXT_NAME;

    private final List<String> NAV_PREV_LORE;
    private final List<String> NAV_NEXT_LORE;

    private final List<CacheLog> logs;
    private final String inventoryTitle;

    public CacheLogInventory(ArrayList<CacheLog> logs) {
        this.logs = logs;

        String title = CoinSystem.getInventoryFileConfig().getOrElse("logs.cache.inventoryTitle", "&c&lCoinSystem LogViewer");
        inventoryTitle = ChatColor.translateAlternateColorCodes('&', title);

        INVENTORY_SIZE = CoinSystem.getInventoryFileConfig().getOrElse("logs.cache.inventorySize", 45);
        CONTENT_SIZE = CoinSystem.getInventoryFileConfig().getOrElse("logs.cache.contentSize", 36);

        PREV_PAGE_SLOT = CoinSystem.getInventoryFileConfig().getOrElse("logs.cache.navigation.previous.slot", 36);
        NEXT_PAGE_SLOT = CoinSystem.getInventoryFileConfig().getOrElse("logs.cache.navigation.next.slot", 44);

        BORDER_MATERIAL = getMaterialOrDefault(
                CoinSystem.getInventoryFileConfig().getOrElse("logs.cache.border.material", "BLACK_STAINED_GLASS_PANE"),
                Material.BLACK_STAINED_GLASS_PANE
        );

        NAV_PREV_MATERIAL = getMaterialOrDefault(
                CoinSystem.getInventoryFileConfig().getOrElse("logs.cache.navigation.previous.material", "RED_STAINED_GLASS_PANE"),
                Material.RED_STAINED_GLASS_PANE
        );

        NAV_NEXT_MATERIAL = getMaterialOrDefault(
                CoinSystem.getInventoryFileConfig().getOrElse("logs.cache.navigation.next.material", "LIME_STAINED_GLASS_PANE"),
                Material.LIME_STAINED_GLASS_PANE
        );

        NAV_PREV_NAME = ChatColor.translateAlternateColorCodes('&',
                CoinSystem.getInventoryFileConfig().getOrElse("logs.cache.navigation.previous.name", "&cPrevious Page"));

        NAV_NEXT_NAME = ChatColor.translateAlternateColorCodes('&',
                CoinSystem.getInventoryFileConfig().getOrElse("logs.cache.navigation.next.name", "&aNext Page"));

        // Lore lines are stored raw; colour codes are translated when a navigation item is built.
        NAV_PREV_LORE = CoinSystem.getInventoryFileConfig().getOrElse("logs.cache.navigation.previous.lore", Collections.emptyList());
        NAV_NEXT_LORE = CoinSystem.getInventoryFileConfig().getOrElse("logs.cache.navigation.next.lore", Collections.emptyList());
    }

    public void openInventory(Player player, int page) {
        int maxPage = getMaxPage();
        // With no logs getMaxPage returns 0, so the marker is forced to read [1/1] instead of
        // [1/0].
        if (maxPage == 0) {
            maxPage = 1;
        }

        // The page marker is one-based: page 0 of three pages gives " §8[1/3]". The listener
        // relies on this exact shape.
        Inventory inv = Bukkit.createInventory(player, INVENTORY_SIZE,
                inventoryTitle + " §8[" + (page + 1) + "/" + maxPage + "]");
        fillInventory(inv, page);
        player.openInventory(inv);
    }

    public void openInventory(Player player) {
        openInventory(player, 0);
    }

    private void fillInventory(Inventory inv, int page) {
        ItemStack border = new ItemStack(BORDER_MATERIAL);
        ItemMeta borderMeta = border.getItemMeta();
        if (borderMeta != null) {
            borderMeta.setDisplayName(" ");
            border.setItemMeta(borderMeta);
        }
        // Only non-content slots get the border, so unused content slots on the last page stay
        // empty.
        for (int i = CONTENT_SIZE; i < INVENTORY_SIZE; i++) {
            inv.setItem(i, border);
        }

        // Example with 80 logs and 36 per page: page 1 covers 36 to 72, and page 2 covers 72 to
        // 80, which fills only 8 slots. The page must not lie past the last page, since subList
        // rejects a start beyond the list size.
        int start = page * CONTENT_SIZE;
        int end = Math.min(start + CONTENT_SIZE, logs.size());
        List<CacheLog> pageLogs = logs.subList(start, end);

        for (int i = 0; i < pageLogs.size(); i++) {
            ItemStack logItem = createLogItem(pageLogs.get(i));
            inv.setItem(i, logItem);
        }

        // The previous pane appears only after the first page; otherwise the slot shows the
        // border.
        if (page > 0) {
            ItemStack prevPage = createNavItem(NAV_PREV_MATERIAL, NAV_PREV_NAME, NAV_PREV_LORE);
            inv.setItem(PREV_PAGE_SLOT, prevPage);
        } else {
            inv.setItem(PREV_PAGE_SLOT, border);
        }

        // The next pane appears only when logs remain beyond this page's end index.
        if (end < logs.size()) {
            ItemStack nextPage = createNavItem(NAV_NEXT_MATERIAL, NAV_NEXT_NAME, NAV_NEXT_LORE);
            inv.setItem(NEXT_PAGE_SLOT, nextPage);
        } else {
            inv.setItem(NEXT_PAGE_SLOT, border);
        }
    }

    private ItemStack createLogItem(CacheLog cacheLog) {
        // The name and lore templates are read from config again for every log item.
        String displayName = CoinSystem.getInventoryFileConfig().getOrElse(
                "logs.cache.itemName", "&7Log &6#%PAYMENT_LOG_ID%");
        List<String> loreTemplate = CoinSystem.getInventoryFileConfig().getOrElse(
                "logs.cache.lore", new ArrayList<String>());

        // Only the database id placeholder is supported in the item name; the other placeholders
        // are replaced only in the lore.
        displayName = displayName.replace("%PAYMENT_LOG_ID%", String.valueOf(cacheLog.getDatabaseId()));
        displayName = ChatColor.translateAlternateColorCodes('&', displayName);

        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(displayName);

            List<String> lore = new ArrayList<>();
            for (String line : loreTemplate) {
                line = line.replace("%CACHE_COINS%", CoinApi.formatCurrency(cacheLog.getCacheCoins()));
                line = line.replace("%DATABASE_COINS%", CoinApi.formatCurrency(cacheLog.getDatabaseCoins()));
                line = line.replace("%PLAYER_NAME%", cacheLog.getPlayerName());
                line = line.replace("%CACHE_TYPE%", cacheLog.getCachelogType().name());
                line = line.replace("%PLAYER_UUID%", cacheLog.getPlayerUuid());
                // The creation time is shown in its plain string form, without any date
                // formatting.
                line = line.replace("%CREATE_DATE%", String.valueOf(cacheLog.getCreatedAt()));
                lore.add(ChatColor.translateAlternateColorCodes('&', line));
            }

            meta.setLore(lore);
            item.setItemMeta(meta);
        }

        return item;
    }

    private ItemStack createNavItem(Material material, String name, List<String> loreLines) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(name);

            // An empty configured lore leaves the item's lore unset instead of setting an empty
            // list.
            if (!loreLines.isEmpty()) {
                List<String> lore = new ArrayList<>();
                for (String line : loreLines) {
                    lore.add(ChatColor.translateAlternateColorCodes('&', line));
                }
                meta.setLore(lore);
            }

            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * The name must match a Material constant exactly; any failure returns the fallback.
     */
    private Material getMaterialOrDefault(String name, Material fallback) {
        try {
            return Material.valueOf(name);
        } catch (Exception e) {
            return fallback;
        }
    }

    public int getMaxPage() {
        // Rounds up: 80 logs at 36 per page gives 2.22, which becomes 3, and an empty list gives
        // 0.
        return (int) Math.ceil((double) logs.size() / CONTENT_SIZE);
    }

    public int getPrevPageSlot() {
        return PREV_PAGE_SLOT;
    }

    public int getNextPageSlot() {
        return NEXT_PAGE_SLOT;
    }

    public List<CacheLog> getLogs() {
        return logs;
    }
}
