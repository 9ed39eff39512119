/*
 * Turns on taxes through config.json and checks /pay with the 2 % tax. The first call only
 * previews the tax and total; the same call again charges it, and a third call is refused. Trace:
 * the tax on 50 is 1, so Alice pays 51 and goes from 100 to 49 while Bob gets 50; the tax on 49
 * shows as 1, so the 50 needed is 1 more than her 49.
 */
package de.quanerio.coinsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.quanerio.coinsystem.api.CoinApi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

class PayTaxTest {

    @TempDir
    Path dir;

    @Test
    void taxedPayIsPreviewedThenChargesAmountPlusTax() throws IOException {
        Path folder = Files.createDirectories(dir.resolve("plugins/CoinSystem"));
        Files.writeString(folder.resolve("config.json"), "{\"settings\": {\"economy\": {\"taxes\": {\"enabled\": true}}}}");
        StandInServer server = TestServer.start(dir);
        try {
            StandInPlayer alice = server.player("Alice");
            StandInPlayer bob = server.player("Bob");
            server.run("join Alice");
            server.run("join Bob");
            // Not op: ops hold the tax bypass permission, which no plugin.yml entry lowers.
            server.run("perm Alice system.commands.coins.pay");
            server.run("updatecoins Alice 100");
            // The balance is polled because the updatecoins result is not awaited by run.
            TestServer.await("Alice's coins", () -> CoinApi.getBalance(alice.getUniqueId()) == 100);

            // The first call only shows the 2 % tax; nothing moves yet.
            server.run("as Alice pay Bob 50");
            TestServer.awaitMessage(alice.messages, "Tax (2%) • 1 Coin");
            TestServer.awaitMessage(alice.messages, "Total • 51 Coins");
            assertEquals(100, CoinApi.getBalance(alice.getUniqueId()));
            assertEquals(0, CoinApi.getBalance(bob.getUniqueId()));

            // Repeating the same command confirms the previewed pay, and only now do the coins
            // move.
            server.run("as Alice pay Bob 50");
            TestServer.awaitMessage(alice.messages, "You paid 51 Coins");
            TestServer.awaitMessage(bob.messages, "You have received 50 Coins from Alice");
            assertEquals(49, CoinApi.getBalance(alice.getUniqueId()));
            assertEquals(50, CoinApi.getBalance(bob.getUniqueId()));

            // 49 plus 1 tax is one more than Alice has.
            server.run("as Alice pay Bob 49");
            TestServer.awaitMessage(alice.messages, "You are still missing 1 Coins to transfer the amount of 50 Coins");
            assertEquals(49, CoinApi.getBalance(alice.getUniqueId()));
            assertEquals(50, CoinApi.getBalance(bob.getUniqueId()));
        } finally {
            server.stop();
        }
    }
}
