/*
 * Supplies the scroll-down button of the payments log GUI: a green glass pane named from the
 * plugin configuration, with built-in defaults, that gains an end-reached lore line once the list
 * cannot move further down.
 */
package de.quanerio.coinsystem.utils.inventories.logs.payments;

import de.quanerio.coinsystem.CoinSystem;

import org.bukkit.ChatColor;
import org.bukkit.Material;

import xyz.xenondevs.invui.gui.ScrollGui;
import xyz.xenondevs.invui.item.ItemProvider;
import xyz.xenondevs.invui.item.builder.ItemBuilder;
import xyz.xenondevs.invui.item.impl.controlitem.ScrollItem;

public class PaymentsScrollDownItem extends ScrollItem {

    public PaymentsScrollDownItem(){
        // Each click moves the view forward by one line.
        super(1);
    }

    @Override
    public ItemProvider getItemProvider(ScrollGui<?> gui){

        String simpleItemDisplayName = CoinSystem.getFileConfig().getOrElse("inventories.logs.payments.navigation.down.itemName","&7Scroll down");
        String simpleItemEndReached = CoinSystem.getFileConfig().getOrElse("inventories.logs.payments.navigation.down.endReached","&cYou can't scroll further down");

        ItemBuilder builder = new ItemBuilder(Material.GREEN_STAINED_GLASS_PANE);
        builder.setDisplayName(ChatColor.translateAlternateColorCodes('&',simpleItemDisplayName));

        // The check runs each time the provider is built, so the lore tracks the current scroll
        // position.
        if (!gui.canScroll(1)) builder.addLoreLines(ChatColor.translateAlternateColorCodes('&',simpleItemEndReached));
        return builder;
    }
}
