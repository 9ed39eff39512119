package de.quanerio.coinsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.utils.mysql.CoinExecutor;

import java.nio.file.Path;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

class PayTest {

    @TempDir
    static Path dir;

    static StandInServer server;

    @BeforeAll
    static void start() {
        server = TestServer.start(dir);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** Joins the player with the pay permission and the coins. */
    private static StandInPlayer rich(String name, int coins) {
        StandInPlayer player = server.player(name);
        server.run("join " + name);
        server.run("perm " + name + " system.commands.coins.pay");
        server.run("updatecoins " + name + " " + coins);
        TestServer.await(name + "'s coins", () -> CoinApi.getBalance(player.getUniqueId()) == coins);
        return player;
    }

    @Test
    void payMovesCoinsBetweenOnlinePlayers() {
        StandInPlayer alice = rich("Alice", 100);
        StandInPlayer bob = server.player("Bob");
        server.run("join Bob");

        server.run("as Alice pay Bob 30");
        TestServer.awaitMessage(alice.messages, "You have transferred 30 Coins to Bob");
        TestServer.awaitMessage(bob.messages, "You have received 30 Coins from Alice");
        assertEquals(70, CoinApi.getBalance(alice.getUniqueId()));
        assertEquals(30, CoinApi.getBalance(bob.getUniqueId()));
    }

    @Test
    void coinLimitAppliesToEveryoneWithoutABypassPermission() {
        StandInPlayer erin = rich("Erin", 100);
        server.run("join Finn");
        // Changes the loaded config of the running server; the limit goes back to 0 in the finally
        // block because later tests share this server.
        CoinSystem.getFileConfig().set("settings.command_coin_limit.limit", 50);
        CoinSystem.getFileConfig().remove("settings.command_coin_limit.bypass_permission");
        try {
            server.run("as Erin pay Finn 60");
            // 60 is over the limit of 50, so the pay is refused and Erin keeps 100.
            TestServer.awaitMessage(erin.messages, "You cannot send more then 50 Coins");
            assertEquals(100, CoinApi.getBalance(erin.getUniqueId()));
        } finally {
            CoinSystem.getFileConfig().set("settings.command_coin_limit.limit", 0);
        }
    }

    @Test
    void payToAnOfflinePlayerIsShownOnHisNextJoin() {
        StandInPlayer dave = rich("Dave", 100);
        StandInPlayer carl = server.player("Carl");
        server.run("join Carl");
        // Carl joins once so the server knows him, then quits so the pay finds him offline.
        server.run("quit Carl");

        server.run("as Dave pay Carl 20");
        TestServer.awaitMessage(dave.messages, "You have transferred 20 Coins to Carl");
        assertEquals(80, CoinApi.getBalance(dave.getUniqueId()));
        assertEquals(20, CoinApi.getBalance(carl.getUniqueId()));

        // The pay's ledger and log rows are written off the main thread; a real rejoin comes long
        // after. (A claim that meets one of those SQLite writes fails with SQLITE_BUSY.)
        ThreadPoolExecutor database = (ThreadPoolExecutor) CoinExecutor.get();
        // The shared executor is cast to ThreadPoolExecutor to see when no task runs and none is
        // queued, so the rejoin does not meet a pending SQLite write.
        TestServer.await("the pay's database writes", () -> database.getActiveCount() == 0 && database.getQueue().isEmpty());
        server.run("join Carl");
        TestServer.awaitMessage(carl.messages, "While you were offline you received 20 Coins from Dave");
    }
}
