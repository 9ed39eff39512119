/*
 * Shows a player's payment transaction logs as a paged chest inventory whose layout, materials,
 * names and lore templates come from the inventory config under logs.payments. openInventory
 * builds the inventory with a title ending in "[page/max]", and fillInventory places border items,
 * one book per payment and the navigation items. PaymentsLogInventoryListener parses that title
 * suffix on click and calls openInventory again for the adjacent page, identifying navigation
 * slots through the two slot getters.
 */
package de.quanerio.coinsystem.utils.inventories.logs.payments;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.api.logs.transactions.TransactionLog;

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

public class PaymentsLogInventory {
    /**
     * Size of the created inventory. Every slot from CONTENT_SIZE up to here is filled with border
     * items, which is the bottom row of nine with the defaults 45 and 36.
     */
    private final int INVENTORY_SIZE;
    /**
     * Entries per page and first border slot. Page p starts at log index p*CONTENT_SIZE, so page 0
     * with the default 36 shows indices 0 to 35.
     */
    private final int CONTENT_SIZE;
    /**
     * Both navigation slots are expected to lie in the border area, where fillInventory overwrites
     * the border item with either a navigation item or the border again.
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
     * The constructor's list, kept as given; fillInventory takes sublists of it in its existing
     * order.
     */
    private final List<TransactionLog> logs;
    private final String inventoryTitle;

    /**
     * Settings are read once here. Title and navigation names are colour-translated at this point,
     * while lore lines are translated when items are built.
     */
    public PaymentsLogInventory(ArrayList<TransactionLog> logs) {
        this.logs = logs;

        String title = CoinSystem.getInventoryFileConfig().getOrElse("logs.payments.inventoryTitle", "&c&lCoinSystem LogViewer");
        this.inventoryTitle = ChatColor.translateAlternateColorCodes('&', title);

        this.INVENTORY_SIZE = CoinSystem.getInventoryFileConfig().getOrElse("logs.payments.inventorySize", 45);
        this.CONTENT_SIZE = CoinSystem.getInventoryFileConfig().getOrElse("logs.payments.contentSize", 36);
        this.PREV_PAGE_SLOT = CoinSystem.getInventoryFileConfig().getOrElse("logs.payments.navigation.previous.slot", 36);
        this.NEXT_PAGE_SLOT = CoinSystem.getInventoryFileConfig().getOrElse("logs.payments.navigation.next.slot", 44);

        this.BORDER_MATERIAL = getMaterialOrDefault(CoinSystem.getInventoryFileConfig().getOrElse("logs.payments.border.material", "BLACK_STAINED_GLASS_PANE"), Material.BLACK_STAINED_GLASS_PANE);
        this.NAV_PREV_MATERIAL = getMaterialOrDefault(CoinSystem.getInventoryFileConfig().getOrElse("logs.payments.navigation.previous.material", "RED_STAINED_GLASS_PANE"), Material.RED_STAINED_GLASS_PANE);
        this.NAV_NEXT_MATERIAL = getMaterialOrDefault(CoinSystem.getInventoryFileConfig().getOrElse("logs.payments.navigation.next.material", "LIME_STAINED_GLASS_PANE"), Material.LIME_STAINED_GLASS_PANE);

        this.NAV_PREV_NAME = ChatColor.translateAlternateColorCodes('&', CoinSystem.getInventoryFileConfig().getOrElse("logs.payments.navigation.previous.name", "&cPrevious Page"));
        this.NAV_NEXT_NAME = ChatColor.translateAlternateColorCodes('&', CoinSystem.getInventoryFileConfig().getOrElse("logs.payments.navigation.next.name", "&aNext Page"));

        this.NAV_PREV_LORE = CoinSystem.getInventoryFileConfig().getOrElse("logs.payments.navigation.previous.lore", Collections.emptyList());
        this.NAV_NEXT_LORE = CoinSystem.getInventoryFileConfig().getOrElse("logs.payments.navigation.next.lore", Collections.emptyList());
    }

    /**
     * The title shows page+1 over the page count, with 0 pages shown as 1. The listener depends on
     * this " §8[x/y]" format to find out which page is open.
     */
    public void openInventory(Player player, int page) {
        int maxPage = getMaxPage();
        if (maxPage == 0) maxPage = 1;
        Inventory inv = Bukkit.createInventory(player, INVENTORY_SIZE, inventoryTitle + " §8[" + (page + 1) + "/" + maxPage + "]");
        fillInventory(inv, page);
        player.openInventory(inv);
    }

    public void openInventory(Player player) {
        openInventory(player, 0);
    }

    /**
     * Border first, then payments from slot 0, then the navigation slots. For 40 payments at 36
     * per page, page 0 holds indices 0 to 35 and shows a next item since 36 is below 40. Page 1
     * holds 36 to 39 and keeps the border in the next slot.
     */
    private void fillInventory(Inventory inv, int page) {
        // Ränder
        ItemStack border = new ItemStack(BORDER_MATERIAL);
        ItemMeta borderMeta = border.getItemMeta();
        if (borderMeta != null) {
            // The blank display name hides the material name on border panes.
            borderMeta.setDisplayName(" ");
            border.setItemMeta(borderMeta);
        }
        for (int i = CONTENT_SIZE; i < INVENTORY_SIZE; i++) {
            inv.setItem(i, border);
        }
        // Einträge
        int start = page * CONTENT_SIZE;
        // The end index never passes the list size, so the final page may hold fewer entries.
        int end = Math.min(start + CONTENT_SIZE, logs.size());
        List<TransactionLog> pageLogs = logs.subList(start, end);
        for (int i = 0; i < pageLogs.size(); i++) {
            inv.setItem(i, createLogItem(pageLogs.get(i)));
        }
        // Navigation
        if (page > 0) {
            inv.setItem(PREV_PAGE_SLOT, createNavItem(NAV_PREV_MATERIAL, NAV_PREV_NAME, NAV_PREV_LORE));
        } else {
            // No previous page exists on page 0, so that slot keeps the border look.
            inv.setItem(PREV_PAGE_SLOT, border);
        }
        // Only when entries remain past this page does the next slot get a clickable item.
        if (end < logs.size()) {
            inv.setItem(NEXT_PAGE_SLOT, createNavItem(NAV_NEXT_MATERIAL, NAV_NEXT_NAME, NAV_NEXT_LORE));
        } else {
            inv.setItem(NEXT_PAGE_SLOT, border);
        }
    }

    /**
     * The name and lore template are fetched from the config for each payment. Each template line
     * has every placeholder replaced with this payment's values, then its '&' codes translated,
     * producing one lore line per template line.
     */
    private ItemStack createLogItem(TransactionLog transactionLog) {

        String displayName = CoinSystem.getInventoryFileConfig().getOrElse("logs.payments.itemName", "&7Log &6#%PAYMENT_LOG_ID%");
        List<String> loreTemplate =  CoinSystem.getInventoryFileConfig().getOrElse("logs.payments.lore", new ArrayList<>());

        displayName = displayName.replace("%PAYMENT_LOG_ID%", String.valueOf(transactionLog.getDatabaseId()));
        displayName = ChatColor.translateAlternateColorCodes('&', displayName);

        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(displayName);
            List<String> lore = new ArrayList<>();
            for (String line : loreTemplate) {
                // Coins are passed through CoinApi.formatCurrency, while the date uses
                // String.valueOf of the stored creation value.
                line = line.replace("%PAYMENT_COINS%", CoinApi.formatCurrency(transactionLog.getPayedCoins()));
                line = line.replace("%PAYMENT_PAYER_NAME%", transactionLog.getPayerName());
                line = line.replace("%PAYMENT_PAYER_UUID%", transactionLog.getPayerUuid());
                line = line.replace("%PAYMENT_RECEIVER_NAME%", transactionLog.getReceiverName());
                line = line.replace("%PAYMENT_RECEIVER_UUID%", transactionLog.getReceiverUuid());
                line = line.replace("%PAYMENT_DATE%", String.valueOf(transactionLog.getCreatedAt()));
                lore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Names arrive already colour-translated from the constructor, while lore lines are translated
     * here. An empty lore list leaves the item's lore unset.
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
     * Unknown material names, which make Material.valueOf throw, fall back to the given default
     * instead of failing construction.
     */
    private Material getMaterialOrDefault(String name, Material fallback) {
        try {
            return Material.valueOf(name);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Ceiling division: 40 payments at 36 per page give 2 pages, and 0 payments give 0.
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

    public List<TransactionLog> getLogs() {
        return logs;
    }
}
