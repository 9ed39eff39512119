package de.quanerio.coinsystem.listeners.player;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.api.logs.ledger.LedgerReason;
import de.quanerio.coinsystem.utils.language.LanguagePath;
import de.quanerio.coinsystem.utils.messages.Msg;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Redeems a coin voucher from /withdraw: a right-click credits the amount stored on the item
 * under CoinApi.withdrawKey() and takes one item from the hand.
 */
public class PlayerInteractListener implements Listener {

    @EventHandler
    public void onPlayerInteractEvent(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        ItemStack item = event.getItem();
        if (item == null || !item.hasItemMeta()) return;
        ItemMeta meta = item.getItemMeta();
        // Items without the withdraw key are no vouchers and are left alone.
        Double coins = meta.getPersistentDataContainer().get(CoinApi.withdrawKey(), PersistentDataType.DOUBLE);
        if (coins == null) return;

        event.setCancelled(true);
        Player player = event.getPlayer();

        // The item stays with the player while the coins cannot be credited.
        if (!CoinSystem.getDatabaseManager().isConnected()
                || !CoinApi.creditPlayer(player.getUniqueId().toString(), coins, LedgerReason.DEPOSIT_ITEM, null)) {
            new Msg(player, LanguagePath.LISTENERS_DEPOSIT_FAILED).translateAlternateColorCodes().send();
            return;
        }

        item.setAmount(item.getAmount() - 1);
        new Msg(player, LanguagePath.LISTENERS_DEPOSIT_SUCCESS).translateAlternateColorCodes()
                .replace(":coins:", CoinApi.formatCurrency(coins)).currency(coins).send();
    }
}
