/*
 * Builds a one-page chest view describing a single account. The constructor reads the title, size
 * and border material from the inventory config once. openInventory then fills every slot with a
 * border pane and places the icon, balance and details items on top. Item names and lore come from
 * config and are colour-translated and then run through placeholder substitution, which reads the
 * account's current values each time an item is built. The icon is a player head for player
 * accounts and for bank accounts whose owner reference parses as a UUID; otherwise it uses a
 * material chosen by account type.
 */
package de.quanerio.coinsystem.utils.inventories.account;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.api.accounts.Account;
import de.quanerio.coinsystem.api.accounts.AccountType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class AccountInfoInventory {

    /**
     * Key prefix shared by every setting this class reads.
     */
    private static final String BASE = "account.info";

    private final Account account;
    private final String displayName;
    private final String ownerLabel;
    private final int size;
    private final String title;
    private final Material borderMaterial;

    public AccountInfoInventory(Account account, String displayName, String ownerLabel) {
        this.account = account;
        this.displayName = displayName;
        // A null owner label becomes "-" so that the %ACCOUNT_OWNER% replacement never receives
        // null, which String.replace would reject.
        this.ownerLabel = ownerLabel != null ? ownerLabel : "-";

        String rawTitle = string(BASE + ".title", "&6&lAccount &8» &e%ACCOUNT_NAME%");
        // This has to run after displayName and ownerLabel are assigned, because applyPlaceholders
        // reads them. The title is resolved only here, so a balance in it shows the value at
        // construction, not at opening.
        this.title = applyPlaceholders(ChatColor.translateAlternateColorCodes('&', rawTitle));

        // Size must be set before slot() is used, since slot() validates configured positions
        // against it.
        this.size = normalizeSize(CoinSystem.getInventoryFileConfig().getOrElse(BASE + ".size", 27));
        this.borderMaterial = material(BASE + ".border.material", Material.BLACK_STAINED_GLASS_PANE);
    }

    public void openInventory(Player player) {
        Inventory inv = Bukkit.createInventory(player, size, title);

        ItemStack border = simpleItem(borderMaterial, " ");
        // Every slot gets the border first, so any slot not overwritten by the three items below
        // stays filled.
        for (int slot = 0; slot < size; slot++) {
            inv.setItem(slot, border);
        }

        // Items are placed after the border and overwrite it; if two configured slots coincide,
        // the later item wins.
        inv.setItem(slot(BASE + ".icon.slot", 11), buildIcon());
        inv.setItem(slot(BASE + ".balance.slot", 13),
                buildItem(material(BASE + ".balance.material", Material.SUNFLOWER),
                        string(BASE + ".balance.name", "&6&lBalance"),
                        lore(BASE + ".balance.lore")));
        inv.setItem(slot(BASE + ".details.slot", 15),
                buildItem(material(BASE + ".details.material", Material.PAPER),
                        string(BASE + ".details.name", "&b&lDetails"),
                        lore(BASE + ".details.lore")));

        player.openInventory(inv);
    }

    public String getTitle() {
        return title;
    }

    private ItemStack buildIcon() {
        Material fallback = iconMaterialForType(account.getType());
        String name = string(BASE + ".icon.name", "&e%ACCOUNT_NAME%");
        List<String> loreLines = lore(BASE + ".icon.lore");

        boolean usePlayerHead = CoinSystem.getInventoryFileConfig()
                .getOrElse(BASE + ".icon.use_player_head", true);
        UUID ownerUuid = playerOwnerUuid();

        // If building the head fails, the icon falls back to the type material with the same name
        // and lore.
        if (usePlayerHead && ownerUuid != null) {
            ItemStack head = buildPlayerHead(ownerUuid, name, loreLines);
            if (head != null) {
                return head;
            }
        }
        return buildItem(fallback, name, loreLines);
    }

    private ItemStack buildPlayerHead(UUID ownerUuid, String name, List<String> loreLines) {
        // Any failure while building the head, including meta that is not a SkullMeta, yields null
        // rather than an exception.
        try {
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            ItemMeta meta = head.getItemMeta();
            if (!(meta instanceof SkullMeta)) return null;

            SkullMeta skull = (SkullMeta) meta;
            OfflinePlayer owner = Bukkit.getOfflinePlayer(ownerUuid);
            skull.setOwningPlayer(owner);
            skull.setDisplayName(applyPlaceholders(ChatColor.translateAlternateColorCodes('&', name)));
            skull.setLore(renderLore(loreLines));
            head.setItemMeta(skull);
            return head;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private UUID playerOwnerUuid() {
        try {
            // A player account's own id serves as the head owner; a bank's owner reference is used
            // only if it parses as a UUID, and a malformed one ends in the catch and returns null.
            if (account.getType() == AccountType.PLAYER) return account.getAccountId();
            if (account.getType() == AccountType.BANK && account.getOwnerRef() != null) {
                return UUID.fromString(account.getOwnerRef());
            }
        } catch (IllegalArgumentException ignored) {}
        return null;
    }

    /**
     * PLAYER and any type not listed fall to the default branch.
     */
    private Material iconMaterialForType(AccountType type) {
        switch (type) {
            case GROUP: return material(BASE + ".icon.material_group", Material.EMERALD_BLOCK);
            case SERVER: return material(BASE + ".icon.material_server", Material.DIAMOND_BLOCK);
            case BANK: return material(BASE + ".icon.material_bank", Material.GOLD_BLOCK);
            default: return material(BASE + ".icon.material_player", Material.PLAYER_HEAD);
        }
    }

    private ItemStack buildItem(Material material, String name, List<String> loreLines) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(applyPlaceholders(ChatColor.translateAlternateColorCodes('&', name)));
            meta.setLore(renderLore(loreLines));
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack simpleItem(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }

    private List<String> renderLore(List<String> loreLines) {
        List<String> rendered = new ArrayList<>();
        for (String line : loreLines) {
            rendered.add(applyPlaceholders(ChatColor.translateAlternateColorCodes('&', line)));
        }
        return rendered;
    }

    private String applyPlaceholders(String input) {
        // Null input yields an empty string, so a missing config name produces a blank display
        // name.
        if (input == null) return "";
        double balance = account.getBalance();
        // The singular name is used only when the balance is exactly 1; 0, 2 or 1.5 all take the
        // plural.
        String currency = balance == 1 ? CoinApi.getCurrencyNameSingular() : CoinApi.getCurrencyName();
        // Replacements are applied one after another, so a value inserted early that itself holds
        // a later token, for example a display name containing %CURRENCY%, is substituted as well.
        return input
                .replace("%ACCOUNT_NAME%", displayName)
                .replace("%ACCOUNT_TYPE%", account.getType().name())
                .replace("%ACCOUNT_OWNER%", ownerLabel)
                .replace("%ACCOUNT_ID%", account.getAccountId().toString())
                .replace("%ACCOUNT_BALANCE%", CoinApi.formatCurrency(balance))
                .replace("%ACCOUNT_CREATED%", formatCreatedAt())
                .replace("%CURRENCY%", currency);
    }

    private String formatCreatedAt() {
        if (account.getCreatedAt() == null) return "-";
        try {
            // If the stored value cannot be formatted with this pattern, its plain string form is
            // shown instead.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(account.getCreatedAt());
        } catch (Exception ignored) {
            return String.valueOf(account.getCreatedAt());
        }
    }

    private String string(String path, String fallback) {
        return CoinSystem.getInventoryFileConfig().getOrElse(path, fallback);
    }

    /**
     * Only called from openInventory, after the constructor has set size.
     */
    private int slot(String path, int fallback) {
        int value = CoinSystem.getInventoryFileConfig().getOrElse(path, fallback);
        // Values below 0 or at or above the normalized size fall back to the default, taken modulo
        // the size so that it also fits a one-row inventory (11, 13, 15 become 2, 4, 6).
        return value < 0 || value >= size ? fallback % size : value;
    }

    private List<String> lore(String path) {
        return CoinSystem.getInventoryFileConfig().getOrElse(path, new ArrayList<String>());
    }

    private Material material(String path, Material fallback) {
        try {
            // The config value must match an enum constant name exactly; an unknown or wrongly
            // cased name throws and the fallback is returned.
            return Material.valueOf(String.valueOf(CoinSystem.getInventoryFileConfig().getOrElse(path, fallback.name())));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Clamps to 9–54 and then rounds down to a whole number of rows: 5 gives 9, 30 gives 27, 100
     * gives 54.
     */
    private int normalizeSize(int configured) {
        int clamped = Math.max(9, Math.min(54, configured));
        return clamped - (clamped % 9);
    }
}
