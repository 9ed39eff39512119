/*
 * Checks that another plugin can reach CoinSystemAPI through Bukkit's services manager and use it
 * for deposits, withdrawals, transfers and account creation. The test starts its own server in a
 * fresh temp folder and stops it in finally, even when an assertion fails.
 */
package de.quanerio.coinsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quanerio.coinsystem.api.CoinSystemAPI;
import de.quanerio.coinsystem.api.accounts.Account;
import de.quanerio.coinsystem.api.accounts.AccountType;
import de.quanerio.coinsystem.api.enums.TransferResult;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class ApiServiceTest {

    @TempDir
    Path dir;

    @Test
    void anotherPluginMovesCoinsThroughTheService() {
        StandInServer server = TestServer.start(dir);
        try {
            // Taken from the services registration, as an outside plugin would, rather than
            // through CoinSystemAPI.get().
            CoinSystemAPI api = Bukkit.getServicesManager().getRegistration(CoinSystemAPI.class).getProvider();
            server.run("join Ann");
            server.run("join Bob");
            UUID ann = server.player("Ann").getUniqueId();
            UUID bob = server.player("Bob").getUniqueId();

            api.deposit(ann, 100);
            assertEquals(100.0, api.getBalance(ann));
            // 150 exceeds the 100 balance, so it is refused and nothing is taken.
            assertFalse(api.withdraw(ann, 150));
            assertTrue(api.withdraw(ann, 30));
            assertEquals(70.0, api.getBalance(ann));

            // Ann holds 70: the first 50 leaves 20, so the second 50 fails.
            assertEquals(TransferResult.SUCCESS, api.transfer(ann, bob, 50));
            assertEquals(TransferResult.INSUFFICIENT_FUNDS, api.transfer(ann, bob, 50));
            // Neither the unknown receiver nor the negative amount moves coins, so Ann keeps 20
            // and Bob 50.
            assertEquals(TransferResult.RECEIVER_UNKNOWN, api.transfer(ann, UUID.randomUUID(), 10));
            assertEquals(TransferResult.INVALID_AMOUNT, api.transfer(ann, bob, -5));
            assertEquals(20.0, api.getBalance(ann));
            assertEquals(50.0, api.getBalance(bob));

            Optional<Account> guild = api.createCoinAccount(AccountType.GROUP, "Guild", "test:guild");
            assertTrue(guild.isPresent());
            assertEquals(guild.get().getAccountId(), api.getAccountByName("Guild").get().getAccountId());
            assertEquals(0.0, guild.get().getBalance());
            // Names are unique, and player accounts are never made here.
            assertFalse(api.createCoinAccount(AccountType.BANK, "Guild", "test:other").isPresent());
            assertFalse(api.createCoinAccount(AccountType.PLAYER, "Ann2", null).isPresent());
        } finally {
            server.stop();
        }
    }
}
