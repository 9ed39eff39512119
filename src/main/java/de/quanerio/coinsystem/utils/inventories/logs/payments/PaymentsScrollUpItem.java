/*
 * Supplies the scroll-up button of the payments log GUI: a red glass pane named from the plugin
 * configuration, with built-in defaults, that gains a top-reached lore line when the list already
 * shows its first line.
 */
package de.quanerio.coinsystem.utils.inventories.logs.payments;

import de.quanerio.coinsystem.CoinSystem;

import org.bukkit.ChatColor;
import org.bukkit.Material;

import xyz.xenondevs.invui.gui.ScrollGui;
import xyz.xenondevs.invui.item.ItemProvider;
import xyz.xenondevs.invui.item.builder.ItemBuilder;
import xyz.xenondevs.invui.item.impl.controlitem.ScrollItem;

public class PaymentsScrollUpItem extends ScrollItem {

    public PaymentsScrollUpItem() {
        // Each click moves the view back by one line.
        super(-1);
    }

    @Override
    public ItemProvider getItemProvider(ScrollGui<?> gui) {

        String simpleItemDisplayName = CoinSystem.getFileConfig().getOrElse("inventories.logs.payments.navigation.up.itemName", "&7Scroll up");
        String simpleItemEndReached = CoinSystem.getFileConfig().getOrElse("inventories.logs.payments.navigation.up.endReached", "&cYou can't scroll further up");

        ItemBuilder builder = new ItemBuilder(Material.RED_STAINED_GLASS_PANE);
        builder.setDisplayName(ChatColor.translateAlternateColorCodes('&', simpleItemDisplayName));

        // Checking -1 matches the click step, so the notice is shown exactly when the button has
        // no effect.
        if (!gui.canScroll(-1)) builder.addLoreLines(ChatColor.translateAlternateColorCodes('&', simpleItemEndReached));
        return builder;
    }
}
