/*
 * Delivers coins that were queued while a player was offline once that player joins. The join
 * handler claims the player's pending payments off the main thread through CoinExecutor, then
 * hands them to the main thread. There, deliver fires an OfflinePaymentEvent and sends a message
 * for each payment. A claim that cannot be delivered, because the plugin is disabling or the
 * player has left again, is released with unclaim so a later join picks it up.
 */
package de.quanerio.coinsystem.listeners.player;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.api.listeners.OfflinePaymentEvent;
import de.quanerio.coinsystem.utils.SchedulerAdapter;
import de.quanerio.coinsystem.utils.language.LanguagePath;
import de.quanerio.coinsystem.utils.messages.Msg;
import de.quanerio.coinsystem.utils.mysql.CoinExecutor;
import de.quanerio.coinsystem.utils.offline.OfflinePaymentQueue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class OfflinePaymentJoinListener implements Listener {

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Nothing is claimed while the queue is disabled or the database is not connected, so the
        // payments stay pending.
        if (!OfflinePaymentQueue.isEnabled() || !CoinSystem.getDatabaseManager().isConnected()) return;

        Player player = event.getPlayer();
        CoinExecutor.run(() -> {
            // This runs on the CoinExecutor thread, so the database read stays off the main
            // thread; an empty list ends the task.
            List<OfflinePaymentQueue.PendingPayment> payments = OfflinePaymentQueue.claimPending(player.getUniqueId());
            if (payments.isEmpty()) return;
            // runSync drops the task while the plugin is disabling; the claims are then released
            // so that the payments are shown on a later join.
            if (!CoinSystem.getInstance().isEnabled()) {
                payments.forEach(payment -> OfflinePaymentQueue.unclaim(payment.getId()));
                return;
            }
            SchedulerAdapter.runSync(CoinSystem.getInstance(), () -> deliver(player, payments));
        });
    }

    private void deliver(Player player, List<OfflinePaymentQueue.PendingPayment> payments) {
        // The player may have quit between the claim and this main-thread task; the claims are
        // then released for a later join.
        if (!player.isOnline()) {
            payments.forEach(payment -> OfflinePaymentQueue.unclaim(payment.getId()));
            return;
        }
        for (OfflinePaymentQueue.PendingPayment payment : payments) {
            // Listeners receive the event before the message is sent, one event and one message
            // per payment, in list order.
            Bukkit.getPluginManager().callEvent(new OfflinePaymentEvent(player, payment.getSenderName(),
                    payment.getAmount(), payment.getTxId(), payment.getCreatedAt()));
            // A null sender name is shown as "?" in the message.
            new Msg(player, LanguagePath.LISTENERS_OFFLINE_PAYMENT_RECEIVED)
                    .translateAlternateColorCodes()
                    .replace(":sender:", payment.getSenderName() != null ? payment.getSenderName() : "?")
                    .replace(":coins:", CoinApi.formatCurrency(payment.getAmount()))
                    .currency(payment.getAmount())
                    .send();
        }
    }
}
