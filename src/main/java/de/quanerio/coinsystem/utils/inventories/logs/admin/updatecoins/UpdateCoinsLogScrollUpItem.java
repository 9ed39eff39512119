/*
 * Supplies the scroll-up button of the admin update-coins log GUI: a red glass pane whose name and
 * top-of-list notice come from the plugin configuration, with built-in defaults, e.g. "&7Scroll
 * up" turning into gray text.
 */
package de.quanerio.coinsystem.utils.inventories.logs.admin.updatecoins;

import de.quanerio.coinsystem.CoinSystem;

import org.bukkit.ChatColor;
import org.bukkit.Material;

import xyz.xenondevs.invui.gui.ScrollGui;
import xyz.xenondevs.invui.item.ItemProvider;
import xyz.xenondevs.invui.item.builder.ItemBuilder;
import xyz.xenondevs.invui.item.impl.controlitem.ScrollItem;

public class UpdateCoinsLogScrollUpItem extends ScrollItem {

    public UpdateCoinsLogScrollUpItem() {
        // A step of -1 moves the view one line up per click.
        super(-1);
    }

    @Override
    public ItemProvider getItemProvider(ScrollGui<?> gui) {

        String simpleItemDisplayName = CoinSystem.getFileConfig().getOrElse("inventories.logs.admin.update_coins.navigation.up.itemName", "&7Scroll up");
        String simpleItemEndReached = CoinSystem.getFileConfig().getOrElse("inventories.logs.admin.update_coins.navigation.up.endReached", "&cYou can't scroll further up");

        ItemBuilder builder = new ItemBuilder(Material.RED_STAINED_GLASS_PANE);
        builder.setDisplayName(ChatColor.translateAlternateColorCodes('&', simpleItemDisplayName));

        // This mirrors the constructor's step, so at the first line the pane carries the notice as
        // a lore line.
        if (!gui.canScroll(-1)) builder.addLoreLines(ChatColor.translateAlternateColorCodes('&', simpleItemEndReached));
        return builder;
    }
}
