/*
 * Enables interest at 10 percent with a 100-coin minimum and checks one run: Rich is paid, Poor is
 * below the minimum, Away is offline. Balances, the paid player's message and the
 * InterestPaidEvent totals are all checked. A listener keeps the last event in an AtomicReference,
 * which the test thread polls until the run has happened.
 */
package de.quanerio.coinsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quanerio.coinsystem.api.CoinSystemAPI;
import de.quanerio.coinsystem.api.listeners.InterestPaidEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class InterestTest {

    @TempDir
    Path dir;

    /** What another plugin listening for the payout sees. */
    public static final class PaidListener implements Listener {
        /**
         * An AtomicReference because the listener sets it while the test thread reads it.
         */
        final AtomicReference<InterestPaidEvent> paid = new AtomicReference<>();

        @EventHandler
        public void onPaid(InterestPaidEvent event) {
            paid.set(event);
        }
    }

    @Test
    void onlinePlayersAboveMinBalanceEarnTheRateAndTheEventIsCalled() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("plugins/CoinSystem"));
        // interval_minutes is also the check period in seconds: the first run is due one second after the start.
        Files.writeString(folder.resolve("config.json"), "{\"settings\": {\"economy\": {\"interest\": {"
                + "\"enabled\": true, \"interval_minutes\": 1, \"rate_percent\": 10.0, \"min_balance\": 100}}}}");
        StandInServer server = TestServer.start(dir);
        try {
            PaidListener listener = new PaidListener();
            // Registered under Vault's plugin entry, as a second plugin's listener would be.
            Bukkit.getPluginManager().registerEvents(listener, Bukkit.getPluginManager().getPlugin("Vault"));
            // One main-thread task, queued before the first run takes its snapshot of the online players on that thread.
            Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("CoinSystem"), () -> {
                // Away joins and quits in the same task, so it holds 1000 but is offline when the
                // snapshot is taken.
                for (String line : new String[] {"join Rich", "join Poor", "join Away", "updatecoins Rich 1000",
                        "updatecoins Poor 99", "updatecoins Away 1000", "quit Away"}) {
                    server.run(line);
                }
            });
            TestServer.await("the interest run", () -> listener.paid.get() != null);

            InterestPaidEvent event = listener.paid.get();
            assertEquals(1, event.getPlayersPaid());
            // Only Rich is paid: 10% of 1000 = 100, giving 1100.
            assertEquals(100.0, event.getTotalPaid());
            assertEquals(10.0, event.getRatePercent());
            assertTrue(event.isOnlineOnly());
            CoinSystemAPI api = CoinSystemAPI.get();
            assertEquals(1100.0, api.getBalance(server.player("Rich")));
            assertEquals(99.0, api.getBalance(server.player("Poor")));
            // Away's 1000 is untouched because only online players are paid.
            assertEquals(1000.0, api.getBalance(server.player("Away")));
            TestServer.awaitMessage(server.player("Rich").messages, "You received 100 Coins interest");
            // Poor got no interest message at all, not merely no coins.
            assertTrue(server.player("Poor").messages.stream().noneMatch(m -> m.contains("interest")));
        } finally {
            server.stop();
        }
    }
}
