/*
 * Fills the inventory config file with default settings for the coin voucher item, the three paged
 * log viewers and the account info screen, then saves it. generateDefaultValues gets the shared
 * FileConfig from CoinSystem and builds a setIfAbsent helper. It passes both to the two section
 * builders, while the three lore helpers only supply list contents. Every write is preceded by a
 * contains check, so keys that already hold a value are never replaced. Running it again on a
 * complete file changes nothing before the save.
 */
package de.quanerio.coinsystem.utils.config.defaults;

import de.quanerio.coinsystem.CoinSystem;
import com.electronwill.nightconfig.core.file.FileConfig;
import de.quanerio.coinsystem.utils.config.defaults.interfaces.CoinDefaultConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.bukkit.Bukkit;

public class DefaultInventoriesConfig implements CoinDefaultConfig {

    @Override
    public void generateDefaultValues() {
        // already-stored values always win over these defaults
        FileConfig config = CoinSystem.getInventoryFileConfig();
        // Pairs a contains check with add so a scalar default is written only when its path is
        // missing. Most lore lists below use an inline contains check instead, so their ArrayList
        // is only built when the path is absent.
        BiConsumer<String, Object> setIfAbsent = (path, value) -> {
            if (!config.contains(path)) config.add(path, value);
        };

        // withdraw voucher item
        setIfAbsent.accept("withdraw_item.material", "PAPER");
        setIfAbsent.accept("withdraw_item.name", "&#FFD700&l⛃ &6Coin Voucher");

        if (!config.contains("withdraw_item.lore")) {
            List<String> withdrawLore = new ArrayList<>();
            withdrawLore.add("&7");
            // The %COINS% and %PLAYER% tokens are stored exactly as written. Each "&7" entry
            // carries only a colour code and no text, so it shows as an empty spacer line.
            withdrawLore.add("&#808080⏵ &7Value: &#FFD700%COINS% ⛃");
            withdrawLore.add("&#808080⏵ &7Signer: &#E0E0E0%PLAYER%");
            withdrawLore.add("&7");
            withdrawLore.add("&#4CAF50&l✔ &aRight-Click to deposit");
            config.set("withdraw_item.lore", withdrawLore);
        }

        // The three log viewers share one layout builder; only the base path, item name and lore
        // differ. The lore lists are built here on every run, even when the file already has them,
        // because the contains check happens inside defaultLogInventory.
        defaultLogInventory(config, setIfAbsent, "logs.payments",
                "&7Log &6#%PAYMENT_LOG_ID%", paymentsLore());
        defaultLogInventory(config, setIfAbsent, "logs.update_coins",
                "&7Log &6#%LOG_ID%", updateCoinsLore());
        defaultLogInventory(config, setIfAbsent, "logs.cache",
                "&7Log &6#%PAYMENT_LOG_ID%", cacheLore());

        // account info ui
        defaultAccountInfoInventory(config, setIfAbsent);

        // Saving runs once, after every section is filled. Because Throwable is caught, any
        // failure, Errors included, only sends a console line with the exception message, and the
        // method returns normally.
        try {
            config.save();
        } catch (Throwable t) {
            Bukkit.getConsoleSender().sendMessage("§cError on inventories.json save: " + t.getMessage());
        }
    }

    /**
     * Writes the paged viewer layout under base, so for example base "logs.payments" yields
     * "logs.payments.inventorySize". navLore is a one-line blank lore that is stored for both
     * navigation buttons.
     */
    private void defaultLogInventory(FileConfig config, BiConsumer<String, Object> setIfAbsent,
                                     String base, String itemName, List<String> lore) {
        List<String> navLore = new ArrayList<>();
        navLore.add("&7");

        setIfAbsent.accept(base + ".inventoryTitle", "&c&lCoinSystem LogViewer");
        setIfAbsent.accept(base + ".itemName", itemName);

        if (!config.contains(base + ".lore")) {
            config.set(base + ".lore", lore);
        }

        // 45 slots is five rows of nine and 36 equals the first four rows. Counting slots from 0,
        // the navigation slots 36 and 44 are the first and last slots of the fifth row.
        setIfAbsent.accept(base + ".inventorySize", 45);
        setIfAbsent.accept(base + ".contentSize", 36);
        setIfAbsent.accept(base + ".border.material", "BLACK_STAINED_GLASS_PANE");

        setIfAbsent.accept(base + ".navigation.previous.slot", 36);
        setIfAbsent.accept(base + ".navigation.previous.material", "RED_STAINED_GLASS_PANE");
        setIfAbsent.accept(base + ".navigation.previous.name", "&cPrevious Page");
        setIfAbsent.accept(base + ".navigation.previous.lore", navLore);

        setIfAbsent.accept(base + ".navigation.next.slot", 44);
        setIfAbsent.accept(base + ".navigation.next.material", "LIME_STAINED_GLASS_PANE");
        setIfAbsent.accept(base + ".navigation.next.name", "&aNext Page");
        setIfAbsent.accept(base + ".navigation.next.lore", navLore);
    }

    /**
     * Writes the account info screen under account.info. Its size of 27 is three rows of nine, and
     * slots 11, 13 and 15 fall in the middle row (9–17) at columns 3, 5 and 7 counting from 1.
     */
    private void defaultAccountInfoInventory(FileConfig config, BiConsumer<String, Object> setIfAbsent) {
        String base = "account.info";
        setIfAbsent.accept(base + ".title", "&6&lAccount &8» &e%ACCOUNT_NAME%");
        setIfAbsent.accept(base + ".size", 27);

        setIfAbsent.accept(base + ".border.material", "BLACK_STAINED_GLASS_PANE");

        // One material key is stored for each of the four kinds named in the keys (server, bank,
        // group, player), next to the use_player_head flag. All five values are independent
        // defaults.
        setIfAbsent.accept(base + ".icon.use_player_head", true);
        setIfAbsent.accept(base + ".icon.slot", 11);
        setIfAbsent.accept(base + ".icon.material_server", "DIAMOND_BLOCK");
        setIfAbsent.accept(base + ".icon.material_bank", "GOLD_BLOCK");
        setIfAbsent.accept(base + ".icon.material_group", "EMERALD_BLOCK");
        setIfAbsent.accept(base + ".icon.material_player", "PLAYER_HEAD");
        setIfAbsent.accept(base + ".icon.name", "&e&l%ACCOUNT_NAME%");

        if (!config.contains(base + ".icon.lore")) {
            List<String> lore = new ArrayList<>();
            lore.add("&7");
            lore.add("&8» &7Type: &6%ACCOUNT_TYPE%");
            lore.add("&8» &7Owner: &6%ACCOUNT_OWNER%");
            config.set(base + ".icon.lore", lore);
        }

        setIfAbsent.accept(base + ".balance.slot", 13);
        setIfAbsent.accept(base + ".balance.material", "SUNFLOWER");
        setIfAbsent.accept(base + ".balance.name", "&6&lBalance");
        if (!config.contains(base + ".balance.lore")) {
            List<String> lore = new ArrayList<>();
            lore.add("&7");
            lore.add("&8» &6&l%ACCOUNT_BALANCE% &6%CURRENCY%");
            config.set(base + ".balance.lore", lore);
        }

        setIfAbsent.accept(base + ".details.slot", 15);
        setIfAbsent.accept(base + ".details.material", "PAPER");
        setIfAbsent.accept(base + ".details.name", "&b&lDetails");
        if (!config.contains(base + ".details.lore")) {
            List<String> lore = new ArrayList<>();
            lore.add("&7");
            lore.add("&8» &7ID: &f%ACCOUNT_ID%");
            lore.add("&8» &7Created: &f%ACCOUNT_CREATED%");
            config.set(base + ".details.lore", lore);
        }
    }

    /**
     * Each lore helper returns a new list on every call. Its %...% tokens are kept literally, and
     * "&7" entries again act as blank spacer lines.
     */
    private List<String> paymentsLore() {
        List<String> lore = new ArrayList<>();
        lore.add("&7");
        lore.add("&8» &7Coins: &6%PAYMENT_COINS%");
        lore.add("&7");
        lore.add("&8» &7Payer name: &c%PAYMENT_PAYER_NAME%");
        lore.add("&8» &7Payer uuid: &c%PAYMENT_PAYER_UUID%");
        lore.add("&7");
        lore.add("&8» &7Receiver name: &a%PAYMENT_RECEIVER_NAME%");
        lore.add("&8» &7Receiver uuid: &a%PAYMENT_RECEIVER_UUID%");
        lore.add("&7");
        lore.add("&7Log was created at &6%PAYMENT_DATE%");
        return lore;
    }

    private List<String> updateCoinsLore() {
        List<String> lore = new ArrayList<>();
        lore.add("&7");
        lore.add("&8» &7TransactionType: &6%TRANSACTION_TYPE%");
        lore.add("&8» &7Coins: &6%UPDATE_COINS%");
        lore.add("&7");
        lore.add("&8» &cAdmin name: &6%ADMIN_NAME%");
        lore.add("&8» &cAdmin uuid: &6%ADMIN_UUID%");
        lore.add("&7");
        lore.add("&8» &7Receiver name: &a%RECEIVER_NAME%");
        lore.add("&8» &7Receiver uuid: &a%RECEIVER_UUID%");
        lore.add("&7");
        lore.add("&7Log was created at &6%CREATE_DATE%");
        return lore;
    }

    private List<String> cacheLore() {
        List<String> lore = new ArrayList<>();
        lore.add("&7");
        // The "⬇" line sits between the cache value and the database value, so the two coin
        // amounts are shown one above the other.
        lore.add("&8» &aCache: &6%CACHE_COINS%");
        lore.add("&7⬇");
        lore.add("&8» &3Database: &6%DATABASE_COINS%");
        lore.add("&7");
        lore.add("&8» &7Type: &6%CACHE_TYPE%");
        lore.add("&7");
        lore.add("&8» &7Player name: &c%PLAYER_NAME%");
        lore.add("&8» &7Player uuid: &c%PLAYER_UUID%");
        lore.add("&7");
        lore.add("&7Date: &6%CREATE_DATE%");
        return lore;
    }
}
