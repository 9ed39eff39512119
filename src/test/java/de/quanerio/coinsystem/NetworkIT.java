/*
 * Runs two plugin instances against one MariaDB and one Redis: server A inside this JVM through
 * TestServer, and server B as a child java process of the standin-server jar with a copy of the
 * built plugin jar. Lines for B's console go to its stdin, and a reader thread collects its output
 * into outB. Both servers get their own server id and a Redis channel built from one tag per run,
 * so rows and messages of other runs do not mix in. The test checks the status listing, the
 * permission check on channel change, the pay notification on B, the receiver's name on A and the
 * drop of B's cached balance. The finally block stops B, then A, then deletes the rows.
 */
package de.quanerio.coinsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.api.logs.ledger.LedgerReason;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Network mode over the MariaDB and Redis of this machine: server A runs in-process, server B as
 * its own process from the built jars (run by failsafe after package).
 */
class NetworkIT {

    @TempDir
    Path dir;

    /**
     * The reader thread appends while the test thread searches, so the list is synchronized.
     */
    private final List<String> outB = Collections.synchronizedList(new ArrayList<>());

    @Test
    void serversSeeEachOtherAndAPaySeenOnTheOther() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        String idA = "it-a-" + tag;
        String idB = "it-b-" + tag;
        String payer = "Pa" + tag;
        String receiver = "Re" + tag;
        Path dirA = dir.resolve("a");
        Path dirB = dir.resolve("b");
        config(dirA, idA, tag);
        config(dirB, idB, tag);
        // The relative paths target/ and ../stubs/target need the packaged jars and a working
        // directory at the module root.
        Files.copy(Path.of("target/CoinSystem.jar"), dirB.resolve("plugins/CoinSystem.jar"));
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process processB = new ProcessBuilder(java, "-jar", Path.of("../stubs/target/standin-server.jar").toAbsolutePath().toString(), dirB.toString())
                .redirectErrorStream(true).start();
        // Drains B's merged stdout and stderr; a child process whose output pipe is never read can
        // block once the pipe fills.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(processB.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    outB.add(line);
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        reader.start();
        OutputStream consoleB = processB.getOutputStream();
        StandInServer serverA = TestServer.start(dirA);
        try {
            // Waits up to 60 seconds for B's ready line; past that the test goes on and the later
            // awaits fail instead.
            long end = System.currentTimeMillis() + 60_000;
            while (!outB.contains("Done. Console lines: see the README (Start); stop ends the server.") && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            send(consoleB, "join " + receiver);
            send(consoleB, "coins " + receiver);
            // B now holds the receiver's balance 0 in its read cache (TTL 300 s).
            TestServer.awaitMessage(outB, "The player " + receiver + " has 0 Coins");

            serverA.run("coinnetwork status");
            String status = TestServer.awaitMessage(serverA.getConsole().messages, "2 server(s)");
            // The receiver joined only on B, so A reports 0 players and B 1.
            assertTrue(status.contains(idA + " (0 players)") && status.contains(idB + " (1 players)"), status);
            // Spigot's command map calls execute without testing the permission, so the command tests
            // it itself: a player without it cannot switch the channel.
            serverA.getCommandMap().getCommand("coinnetwork").execute(serverA.player("Gu" + tag), "coinnetwork", new String[] {"change", "other-" + tag});
            assertEquals("it-" + tag, CoinSystem.getRedisManager().getChannel());

            serverA.run("join " + payer);
            serverA.run("op " + payer);
            serverA.run("updatecoins " + payer + " 100");
            serverA.run("as " + payer + " pay " + receiver + " 10");
            // PAY_NOTIFY: the receiver, online on B only, gets the pay message there.
            TestServer.awaitMessage(outB, "[" + receiver + "] CoinSystem » You have received 10 Coins from " + payer);
            // A never saw the receiver: the ledger, the payments log and its viewer name him by his stored name.
            String receiverId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + receiver).getBytes(StandardCharsets.UTF_8)).toString();
            TestServer.await("the PAY ledger row", () -> !CoinApi.getTransactions(receiverId, LedgerReason.PAY, 1).isEmpty());
            assertEquals(receiver, CoinApi.getTransactions(receiverId, LedgerReason.PAY, 1).get(0).getTargetName());
            // The view is rebuilt by running coinlog again on each poll, since its content is
            // fixed when it opens.
            TestServer.await("the payer's log view", () -> {
                serverA.run("as " + payer + " coinlog payments " + payer);
                ItemStack entry = serverA.player(payer).getOpenInventory().getTopInventory().getItem(0);
                return entry != null && entry.getItemMeta().hasLore()
                        && ChatColor.stripColor(String.join("|", entry.getItemMeta().getLore())).contains("Receiver name: " + receiver);
            });
            // BALANCE_CHANGED: B drops its cached 0 and reads the new balance.
            send(consoleB, "coins " + receiver);
            TestServer.awaitMessage(outB, "The player " + receiver + " has 10 Coins");
        } finally {
            // B is asked to stop, given up to 20 seconds, then destroyed either way before A stops
            // and the rows are deleted.
            send(consoleB, "stop");
            processB.waitFor(20, TimeUnit.SECONDS);
            processB.destroy();
            serverA.stop();
            cleanUp(payer, receiver);
        }
    }

    /** database.json on the MariaDB, network.json on, Redis on a channel of this run only. */
    private static void config(Path dir, String serverId, String tag) throws IOException {
        MySqlStorageTest.mysqlConfig(dir, 3306);
        Files.writeString(dir.resolve("plugins/CoinSystem/network.json"), "{\"network\": {\"enabled\": true, \"server_id\": \"" + serverId
                + "\", \"cache_ttl_seconds\": 300, \"redis\": {\"host\": \"127.0.0.1\", \"port\": 6379, \"channel\": \"it-" + tag + "\"}}}");
    }

    private static void send(OutputStream console, String line) throws IOException {
        console.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        console.flush();
    }

    /**
     * Deletes the rows of each named player from four tables by the same name-based UUID as above.
     */
    private static void cleanUp(String... names) throws Exception {
        try (Connection db = DriverManager.getConnection(MySqlStorageTest.URL, "root", "")) {
            for (String name : names) {
                String uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
                for (String delete : new String[] {"coinsystem_player_coins WHERE uuid", "coinsystem_transactions WHERE target_id",
                        "coinsystem_logs_transactions WHERE receiver_uuid", "coinsystem_offline_payments WHERE receiver_uuid"}) {
                    try (PreparedStatement statement = db.prepareStatement("DELETE FROM " + delete + " = ?")) {
                        statement.setString(1, uuid);
                        statement.executeUpdate();
                    }
                }
            }
        }
    }
}
