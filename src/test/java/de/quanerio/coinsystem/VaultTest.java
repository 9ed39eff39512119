/*
 * Checks the Vault Economy service the plugin registers. After a console command gives Alex 50
 * coins, the provider deposits 25 and withdraws 10, a withdrawal larger than the balance must fail
 * and leave 65, the coins command must also show 65, and the ledger must hold one VAULT_DEPOSIT
 * row of 25 and one VAULT_WITHDRAW row of 10. Every provider call goes through onMain so it runs
 * on the server's main thread.
 */
package de.quanerio.coinsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.api.logs.ledger.LedgerEntry;
import de.quanerio.coinsystem.api.logs.ledger.LedgerReason;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

class VaultTest {

    @TempDir
    Path dir;

    @Test
    void vaultProviderDepositsWithdrawsAndRefusesAnOverdraft() {
        StandInServer server = TestServer.start(dir);
        try {
            StandInPlayer alex = server.player("Alex");
            String uuid = alex.getUniqueId().toString();
            server.run("join Alex");
            server.run("op Alex");
            server.run("updatecoins Alex 50");
            // Awaited because the update may land after run returns; exactly 50 is expected, so no
            // starter coins are added in this default setup.
            TestServer.await("Alex's 50 coins", () -> CoinApi.getBalance(uuid) == 50);

            // Looked up through Bukkit's ServicesManager, the same way another plugin would find
            // the economy.
            Economy economy = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
            OfflinePlayer player = Bukkit.getOfflinePlayer("Alex");

            EconomyResponse deposit = onMain(() -> economy.depositPlayer(player, 25));
            assertEquals(ResponseType.SUCCESS, deposit.type);
            // 50 + 25 = 75, and the response carries the balance after the call.
            assertEquals(75, deposit.balance);
            EconomyResponse withdraw = onMain(() -> economy.withdrawPlayer(player, 10));
            assertEquals(ResponseType.SUCCESS, withdraw.type);
            assertEquals(65, withdraw.balance);

            // 100000 is more than the 65 held, so the call must fail with an error message and
            // report the unchanged balance.
            EconomyResponse overdraft = onMain(() -> economy.withdrawPlayer(player, 100000));
            assertEquals(ResponseType.FAILURE, overdraft.type);
            assertNotNull(overdraft.errorMessage);
            assertEquals(65, overdraft.balance);
            assertEquals(65, onMain(() -> economy.getBalance(player)));
            server.run("as Alex coins");
            TestServer.awaitMessage(alex.messages, "You have 65 Coins");

            // Three rows in all, of which one deposit and one withdrawal come from Vault, so the
            // refused overdraft must not add a row.
            TestServer.await("the Vault ledger rows", () -> CoinApi.getTransactions(uuid, 10).size() == 3);
            List<LedgerEntry> deposits = CoinApi.getTransactions(uuid, LedgerReason.VAULT_DEPOSIT, 10);
            List<LedgerEntry> withdrawals = CoinApi.getTransactions(uuid, LedgerReason.VAULT_WITHDRAW, 10);
            assertEquals(1, deposits.size());
            assertEquals(25, deposits.get(0).getAmount());
            assertEquals(1, withdrawals.size());
            assertEquals(10, withdrawals.get(0).getAmount());
        } finally {
            server.stop();
        }
    }

    /** Calls the provider on the main thread, as another plugin would. */
    private static <T> T onMain(Supplier<T> call) {
        CompletableFuture<T> result = new CompletableFuture<>();
        // The future is completed from inside the scheduled task, and join blocks the test thread
        // until that task has run.
        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("CoinSystem"), () -> result.complete(call.get()));
        return result.join();
    }
}
