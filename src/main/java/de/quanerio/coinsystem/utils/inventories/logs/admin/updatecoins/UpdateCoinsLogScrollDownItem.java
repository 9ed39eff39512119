/*
 * Supplies the scroll-down button of the admin update-coins log GUI: a green glass pane whose name
 * and end-of-list notice are read from the plugin configuration, with built-in defaults, and have
 * their '&' color codes translated.
 */
package de.quanerio.coinsystem.utils.inventories.logs.admin.updatecoins;

import de.quanerio.coinsystem.CoinSystem;

import org.bukkit.ChatColor;
import org.bukkit.Material;

import xyz.xenondevs.invui.gui.ScrollGui;
import xyz.xenondevs.invui.item.ItemProvider;
import xyz.xenondevs.invui.item.builder.ItemBuilder;
import xyz.xenondevs.invui.item.impl.controlitem.ScrollItem;

public class UpdateCoinsLogScrollDownItem extends ScrollItem {

    public UpdateCoinsLogScrollDownItem(){
        // A step of +1 moves the view one line down per click.
        super(1);
    }

    @Override
    public ItemProvider getItemProvider(ScrollGui<?> gui){

        String simpleItemDisplayName = CoinSystem.getFileConfig().getOrElse("inventories.logs.admin.update_coins.navigation.down.itemName","&7Scroll down");
        String simpleItemEndReached = CoinSystem.getFileConfig().getOrElse("inventories.logs.admin.update_coins.navigation.down.endReached","&cYou can't scroll further down");

        ItemBuilder builder = new ItemBuilder(Material.GREEN_STAINED_GLASS_PANE);
        builder.setDisplayName(ChatColor.translateAlternateColorCodes('&',simpleItemDisplayName));

        // This uses the same step as the constructor, so the notice appears only when a click
        // would do nothing.
        if (!gui.canScroll(1)) builder.addLoreLines(ChatColor.translateAlternateColorCodes('&',simpleItemEndReached));
        return builder;
    }
}
