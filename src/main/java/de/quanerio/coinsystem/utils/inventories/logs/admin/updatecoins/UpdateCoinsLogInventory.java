/*
 * Builds a paged chest view of coin-update log entries for one player. Every size, slot, material,
 * name and lore line comes from the inventory config, with the shown defaults as fallback.
 * openInventory creates the inventory and titles it with the configured title plus a "[page/max]"
 * suffix. fillInventory then lays out a border area, one book per log on the current page, and the
 * two navigation slots. The companion click listener reads that suffix back from the title and
 * calls openInventory with the neighbouring page, using getPrevPageSlot and getNextPageSlot to
 * recognise navigation clicks.
 */
package de.quanerio.coinsystem.utils.inventories.logs.admin.updatecoins;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.api.logs.admin.updatecoins.UpdateCoinsLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class UpdateCoinsLogInventory {
    /**
     * Total slot count given to Bukkit.createInventory. Slots from CONTENT_SIZE up to this value
     * form the border area, so with the defaults 45 and 36 the last row of nine is border.
     */
    private final int INVENTORY_SIZE;
    /**
     * Logs shown per page, and also the first border slot: page n shows log indices n*CONTENT_SIZE
     * up to, but not including, (n+1)*CONTENT_SIZE.
     */
    private final int CONTENT_SIZE;
    /**
     * Navigation slots default to the right and left ends of the default border row. The listener
     * compares clicked slots against them through the getters.
     */
    private final int NEXT_PAGE_SLOT;
    private final int PREV_PAGE_SLOT;

    private final Material BORDER_MATERIAL;
    private final Material NAV_PREV_MATERIAL;
    private final Material NAV_NEXT_MATERIAL;

    private final String NAV_PREV_NAME;
    private final String NAV_NEXT_NAME;

    private final List<String> NAV_PREV_LORE;
    private final List<String> NAV_NEXT_LORE;

    /**
     * Held as passed in and indexed directly by page, so its order is the display order.
     */
    private final List<UpdateCoinsLog> logs;
    private final String inventoryTitle;

    /**
     * Reads every layout setting once, at construction. '&' colour codes in the title and
     * navigation names are translated here, while navigation lore is translated later in
     * createNavItem.
     */
    public UpdateCoinsLogInventory(ArrayList<UpdateCoinsLog> logs) {
        this.logs = logs;

        String title = CoinSystem.getInventoryFileConfig().getOrElse(
                "logs.update_coins.inventoryTitle",
                "&c&lCoinSystem LogViewer"
        );
        this.inventoryTitle = ChatColor.translateAlternateColorCodes('&', title);

        this.INVENTORY_SIZE = CoinSystem.getInventoryFileConfig().getOrElse(
                "logs.update_coins.inventorySize", 45);
        this.CONTENT_SIZE = CoinSystem.getInventoryFileConfig().getOrElse(
                "logs.update_coins.contentSize", 36);
        this.PREV_PAGE_SLOT = CoinSystem.getInventoryFileConfig().getOrElse(
                "logs.update_coins.navigation.previous.slot", 36);
        this.NEXT_PAGE_SLOT = CoinSystem.getInventoryFileConfig().getOrElse(
                "logs.update_coins.navigation.next.slot", 44);

        this.BORDER_MATERIAL = getMaterialOrDefault(CoinSystem.getInventoryFileConfig().getOrElse(
                "logs.update_coins.border.material", "BLACK_STAINED_GLASS_PANE"), Material.BLACK_STAINED_GLASS_PANE
        );
        this.NAV_PREV_MATERIAL = getMaterialOrDefault(CoinSystem.getInventoryFileConfig().getOrElse(
                "logs.update_coins.navigation.previous.material", "RED_STAINED_GLASS_PANE"), Material.RED_STAINED_GLASS_PANE
        );
        this.NAV_NEXT_MATERIAL = getMaterialOrDefault(CoinSystem.getInventoryFileConfig().getOrElse(
                "logs.update_coins.navigation.next.material", "LIME_STAINED_GLASS_PANE"), Material.LIME_STAINED_GLASS_PANE
        );

        this.NAV_PREV_NAME = ChatColor.translateAlternateColorCodes('&', CoinSystem.getInventoryFileConfig().getOrElse(
                "logs.update_coins.navigation.previous.name", "&cPrevious Page")
        );
        this.NAV_NEXT_NAME = ChatColor.translateAlternateColorCodes('&',CoinSystem.getInventoryFileConfig().getOrElse(
                "logs.update_coins.navigation.next.name", "&aNext Page")
        );

        this.NAV_PREV_LORE = CoinSystem.getInventoryFileConfig().getOrElse(
                "logs.update_coins.navigation.previous.lore", Collections.emptyList());
        this.NAV_NEXT_LORE = CoinSystem.getInventoryFileConfig().getOrElse(
                "logs.update_coins.navigation.next.lore", Collections.emptyList());
    }

    /**
     * The page is zero-based but shown one-based in the title. An empty log list makes getMaxPage
     * return 0, which is raised to 1 so the title reads [1/1]. The " §8[" suffix must keep the
     * format the listener parses.
     */
    public void openInventory(Player player, int page) {
        int maxPage = getMaxPage();
        if (maxPage == 0) maxPage = 1;
        Inventory inv = Bukkit.createInventory(player, INVENTORY_SIZE,
                inventoryTitle + " §8[" + (page + 1) + "/" + maxPage + "]"
        );
        fillInventory(inv, page);
        player.openInventory(inv);
    }

    public void openInventory(Player player) {
        openInventory(player, 0);
    }

    /**
     * Fills one page in three passes: border, then log books from slot 0, then navigation items,
     * which overwrite the border in their slots. With 80 logs at 36 per page, page 1 covers
     * indices 36 to 71 and shows a next item because 72 is below 80. Page 2 covers 72 to 79, so
     * its next slot keeps a border.
     */
    private void fillInventory(Inventory inv, int page) {
        // Ränder
        ItemStack border = new ItemStack(BORDER_MATERIAL);
        ItemMeta borderMeta = border.getItemMeta();
        if (borderMeta != null) {
            // A single space gives the border a blank name instead of the material name.
            borderMeta.setDisplayName(" ");
            border.setItemMeta(borderMeta);
        }
        for (int i = CONTENT_SIZE; i < INVENTORY_SIZE; i++) {
            inv.setItem(i, border);
        }
        // Einträge
        int start = page * CONTENT_SIZE;
        // Math.min cuts the last page short at the end of the list.
        int end = Math.min(start + CONTENT_SIZE, logs.size());
        List<UpdateCoinsLog> pageLogs = logs.subList(start, end);
        for (int i = 0; i < pageLogs.size(); i++) {
            inv.setItem(i, createLogItem(pageLogs.get(i)));
        }
        // Navigation
        if (page > 0) {
            inv.setItem(PREV_PAGE_SLOT, createNavItem(NAV_PREV_MATERIAL, NAV_PREV_NAME, NAV_PREV_LORE));
        } else {
            // On the first page the previous slot gets a plain border, leaving nothing to go back
            // to.
            inv.setItem(PREV_PAGE_SLOT, border);
        }
        // The next-page item appears only when logs remain beyond this page's end index.
        if (end < logs.size()) {
            inv.setItem(NEXT_PAGE_SLOT, createNavItem(NAV_NEXT_MATERIAL, NAV_NEXT_NAME, NAV_NEXT_LORE));
        } else {
            inv.setItem(NEXT_PAGE_SLOT, border);
        }
    }

    /**
     * Builds one book per log entry. The name and lore template are read from the config on every
     * call, so each page render reflects the current config. Placeholders are replaced before '&'
     * codes are translated, so '&' codes inside inserted values are translated too.
     */
    private ItemStack createLogItem(UpdateCoinsLog updateCoinsLog) {
        String displayName = CoinSystem.getInventoryFileConfig().getOrElse("logs.update_coins.itemName", "&7Log &6#%LOG_ID%");
        List<String> loreTemplate =  CoinSystem.getInventoryFileConfig().getOrElse("logs.update_coins.lore", new ArrayList<>());
        displayName = displayName.replace("%LOG_ID%", String.valueOf(updateCoinsLog.getDatabaseId()));
        displayName = ChatColor.translateAlternateColorCodes('&', displayName);
        ItemStack item = new ItemStack(Material.BOOK);

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(displayName);
            List<String> lore = new ArrayList<>();
            for (String line : loreTemplate) {
                line = line.replace("%UPDATE_COINS%", CoinApi.formatCurrency(updateCoinsLog.getUpdatedCoins()));
                line = line.replace("%ADMIN_NAME%", updateCoinsLog.getAdminName());
                line = line.replace("%ADMIN_UUID%", updateCoinsLog.getAdminUuid());
                line = line.replace("%RECEIVER_NAME%", updateCoinsLog.getReceiverName());
                line = line.replace("%RECEIVER_UUID%", updateCoinsLog.getReceiverUuid());
                // Locale.ROOT keeps the upper-casing of the enum name independent of the server's
                // default locale.
                line = line.replace("%TRANSACTION_TYPE%", updateCoinsLog.getTransactionType().name().toUpperCase(Locale.ROOT));
                line = line.replace("%CREATE_DATE%", String.valueOf(updateCoinsLog.getCreatedAt()));
                lore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Lore is set only when the configured list has lines; an empty list leaves the item without
     * lore.
     */
    private ItemStack createNavItem(Material material, String name, List<String> loreLines) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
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
     * Material.valueOf throws for names that are not enum constants and for null. Any such
     * exception yields the fallback, so a misspelt config value quietly uses the default material.
     */
    private Material getMaterialOrDefault(String name, Material fallback) {
        try {
            return Material.valueOf(name);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Rounds up: 80 logs at 36 per page gives ceil(2.22) = 3. An empty list gives 0, which
     * openInventory shows as 1.
     */
    public int getMaxPage() {
        return (int) Math.ceil((double) logs.size() / CONTENT_SIZE);
    }

    public int getPrevPageSlot() {
        return PREV_PAGE_SLOT;
    }

    public int getNextPageSlot() {
        return NEXT_PAGE_SLOT;
    }

    public List<UpdateCoinsLog> getLogs() {
        return logs;
    }
}
