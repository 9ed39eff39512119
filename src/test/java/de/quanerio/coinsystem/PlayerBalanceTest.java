/*
 * Drives one shared server through console lines such as join, quit, perm, updatecoins and "as
 * <player> <command>", then checks balances through CoinSystemAPI and replies through the players'
 * and the console's message lists. The server starts once for the whole class with a config that
 * sets the starter coins to 100, so all tests share its database and the plugin's static state;
 * that is why each test uses player names of its own. Replies are awaited with
 * TestServer.awaitMessage because they may arrive after run returns, while balances are read
 * straight from the API.
 */
package de.quanerio.coinsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quanerio.coinsystem.api.CoinSystemAPI;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class PlayerBalanceTest {

    @TempDir
    static Path dir;

    static StandInServer server;

    @BeforeAll
    static void start() throws IOException {
        Path folder = Files.createDirectories(dir.resolve("plugins/CoinSystem"));
        // Written before the server starts, so the plugin finds a starter amount of 100 on enable;
        // every expected balance below counts from that 100.
        Files.writeString(folder.resolve("config.json"), "{\"settings\": {\"default_starter_coins\": 100}}");
        server = TestServer.start(dir);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static UUID uuid(String name) {
        // Called before Alice joins and for a name that never joins, so server.player must hand
        // back a player object for any name.
        return server.player(name).getUniqueId();
    }

    private static double balance(String name) {
        return CoinSystemAPI.get().getBalance(uuid(name));
    }

    @Test
    void newPlayerGetsStarterCoinsAndReturningPlayerKeepsBalance() {
        assertFalse(CoinSystemAPI.get().isRegistered(uuid("Alice")));
        server.run("join Alice");
        assertTrue(CoinSystemAPI.get().isRegistered(uuid("Alice")));
        assertEquals(100, balance("Alice"));
        server.run("updatecoins Alice 50");
        server.run("quit Alice");
        server.run("join Alice");
        // 100 starter coins plus 50 gives 150 after the rejoin, so a returning player must not be
        // credited the starter coins a second time.
        assertEquals(150, balance("Alice"));
    }

    @Test
    void decimalStarterCoinsAreCreditedWithDecimalsAllowed() {
        // Set on the live config object rather than the file, so Hugo's join reads 12.5; the
        // finally block puts both keys back because later tests share this server.
        CoinSystem.getFileConfig().set("settings.currency.allow_decimals", true);
        CoinSystem.getFileConfig().set("settings.default_starter_coins", 12.5);
        try {
            server.run("join Hugo");
            assertEquals(12.5, balance("Hugo"));
            server.run("updatecoins Hugo 20");
            // Expected to return to the starter amount, 12.5, not to zero, even after 20 coins
            // were added.
            CoinSystemAPI.get().resetBalance(uuid("Hugo"));
            assertEquals(12.5, balance("Hugo"));
        } finally {
            CoinSystem.getFileConfig().set("settings.currency.allow_decimals", false);
            CoinSystem.getFileConfig().set("settings.default_starter_coins", 100);
        }
    }

    @Test
    void coinsShowsOwnBalanceOthersOnlyWithPermissionAndHelp() {
        server.run("join Bob");
        server.run("join Carol");
        List<String> messages = server.player("Bob").messages;
        // Only the own-balance node is granted at first, so the first lookup of Carol must be
        // refused until the .others node follows.
        server.run("perm Bob system.commands.coins.display");
        server.run("as Bob coins");
        TestServer.awaitMessage(messages, "You have 100 Coins.");
        server.run("as Bob coins Carol");
        TestServer.awaitMessage(messages, "You do not have the authorisation to see the coins of other players.");
        server.run("perm Bob system.commands.coins.display.others");
        server.run("as Bob coins Carol");
        TestServer.awaitMessage(messages, "The player Carol has 100 Coins.");
        server.run("as Bob coins help");
        // awaitMessage returns the whole matching message, so the help is one message; Bob lacks
        // the update permission, so /updatecoins must not be listed.
        String help = TestServer.awaitMessage(messages, "CoinSystem Help");
        assertTrue(help.contains("/coins » Command to display own or target coin balance"), help);
        assertFalse(help.contains("/updatecoins"), help);
    }

    @Test
    void updateCoinsAddsAndRemovesAndRejectsUnknownPlayers() {
        List<String> console = server.getConsole().messages;
        server.run("join Dave");
        server.run("updatecoins Dave 25");
        // The console issues updatecoins without any perm line, unlike the players in the other
        // tests.
        TestServer.awaitMessage(console, "You added 25 Coins to Dave.");
        assertEquals(125, balance("Dave"));
        server.run("updatecoins Dave -40");
        TestServer.awaitMessage(console, "You removed 40 Coins");
        // 125 - 40 = 85: a negative amount removes coins and the reply says "removed".
        assertEquals(85, balance("Dave"));
        server.run("updatecoins Nobody 10");
        TestServer.awaitMessage(console, "The Player Nobody was not found.");
        // Nobody never joined, so the refused update must not have created an account for that
        // name.
        assertFalse(CoinSystemAPI.get().isRegistered(uuid("Nobody")));
    }

    @Test
    void topCoinsListsPlayersByBalance() {
        for (String line : new String[] {"join Erin", "join Frank", "join Gina", "updatecoins Erin 400", "updatecoins Frank 700", "updatecoins Gina 200"}) {
            server.run(line);
        }
        // The leaderboard cache refreshes on a timer; run that refresh now.
        CoinSystem.getLeaderboardCache().refresh();
        server.run("perm Erin system.commands.coins.top");
        server.run("as Erin topcoins");
        String top = TestServer.awaitMessage(server.player("Erin").messages, "Top 10");
        // Each player starts at 100, so Frank has 800, Erin 500 and Gina 300; the expected text
        // separates entries with a newline followed by "» ".
        assertTrue(top.contains("1. Frank - 800 Coins\n» 2. Erin - 500 Coins\n» 3. Gina - 300 Coins"), top);
    }
}
