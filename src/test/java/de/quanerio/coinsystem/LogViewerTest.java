/*
 * Fills the payments, update_coins and cache log tables with 37 entries each through console
 * commands, then opens each /coinlog view for Alice and checks the paged inventory. Page one must
 * carry 36 entries in slots 0 to 35, a blank item in slot 36 and Next Page in slot 44; page two
 * holds the single leftover entry with Previous Page in slot 36 and a blank in slot 44. The server
 * field is set inside the test and read by the page helpers through Alice's open inventory. It
 * also checks the messages for a player with no logs and for a player without the right to see
 * update_coins logs, who gets no view.
 */
package de.quanerio.coinsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.ChatColor;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

class LogViewerTest {

    @TempDir
    Path dir;

    private StandInServer server;

    @Test
    void eachLogViewListsItsEntriesAndPagesThroughThem() throws Exception {
        // Cache logs are only written with the cache on.
        Path folder = Files.createDirectories(dir.resolve("plugins/CoinSystem"));
        // Writes only the cache switch; the cache view below has no entries unless it is on.
        Files.writeString(folder.resolve("config.json"), "{\"settings\": {\"cache\": {\"activate\": true}}}");
        server = TestServer.start(dir);
        try {
            server.run("join Alice");
            server.run("join Bob");
            // Alice issues the later pay, updatecoins and coinlog commands herself; her 100 coins
            // cover the 37 pays of 1 coin each.
            server.run("op Alice");
            server.run("updatecoins Alice 100");
            // 37 entries of each kind: one more than the 36 content slots of a page.
            for (int i = 0; i < 37; i++) {
                server.run("as Alice pay Bob 1");
                server.run("as Alice updatecoins Bob 1");
            }
            // The first join counts as one cache entry and each quit-join cycle adds two, so 1 +
            // 18 * 2 = 37.
            for (int i = 0; i < 18; i++) {
                server.run("quit Bob");
                server.run("join Bob");
            }
            // The rows are written off the command path, so the views are opened only after each
            // table reaches 37; awaitRows accepts more than that.
            awaitRows("coinsystem_logs_transactions", 37);
            awaitRows("coinsystem_logs_update_coins", 37);
            awaitRows("coinsystem_logs_cache", 37);

            server.run("as Alice coinlog payments Alice");
            assertFirstPage("Receiver name: Bob");
            // Slot 44 is Next Page on page one.
            server.run("click Alice 44");
            InventoryView view = view();
            assertTrue(title(view).endsWith("[2/2]"), title(view));
            assertTrue(lore(view.getTopInventory().getItem(0)).contains("Receiver name: Bob"));
            // The oldest entry is the only one left for page two.
            assertNull(view.getTopInventory().getItem(1));
            assertEquals("Previous Page", name(view.getTopInventory().getItem(36)));
            // On the last page slot 44 holds the blank item instead of Next Page.
            assertEquals(" ", name(view.getTopInventory().getItem(44)));
            // Slot 36 is Previous Page on page two and leads back to the full page one.
            server.run("click Alice 36");
            assertFirstPage("Receiver name: Bob");

            // Each view pages through its own entries, also after another view was open.
            server.run("as Alice coinlog update_coins Alice");
            assertFirstPage("TransactionType: ADD");
            server.run("click Alice 44");
            assertSecondPage("TransactionType: ADD");
            // Opening a different view after update_coins must start at that view's own page one,
            // not at the page left open before.
            server.run("as Alice coinlog cache Bob");
            assertFirstPage("Player name: Bob");
            server.run("click Alice 44");
            assertSecondPage("Player name: Bob");

            StandInPlayer bob = server.player("Bob");
            server.run("as Alice coinlog payments Nobody");
            // Nobody never joined, so the payments view has nothing to list and only the message
            // comes back.
            TestServer.awaitMessage(server.player("Alice").messages, "No logs found for this player.");
            // Bob gets only the base coinlog permission, not op like Alice.
            server.run("perm Bob system.commands.coinlog");
            server.run("as Bob coinlog update_coins Alice");
            TestServer.awaitMessage(bob.messages, "authorisation to see update_coins logs");
            // "Crafting" is the title of a player's own inventory view, which shows that no log
            // view was opened for Bob.
            assertEquals("Crafting", title(bob.getOpenInventory()));
        } finally {
            server.stop();
        }
    }

    /**
     * Every one of the 36 content slots must carry the lore, and slot 36 is blank because page one
     * has no previous page.
     */
    private void assertFirstPage(String loreText) {
        InventoryView view = view();
        assertTrue(title(view).endsWith("[1/2]"), title(view));
        for (int slot = 0; slot < 36; slot++) {
            assertTrue(lore(view.getTopInventory().getItem(slot)).contains(loreText), "slot " + slot);
        }
        assertEquals(" ", name(view.getTopInventory().getItem(36)));
        assertEquals("Next Page", name(view.getTopInventory().getItem(44)));
    }

    private void assertSecondPage(String loreText) {
        InventoryView view = view();
        assertTrue(title(view).endsWith("[2/2]"), title(view));
        assertTrue(lore(view.getTopInventory().getItem(0)).contains(loreText), lore(view.getTopInventory().getItem(0)));
    }

    private InventoryView view() {
        return server.player("Alice").getOpenInventory();
    }

    private static String title(InventoryView view) {
        return ChatColor.stripColor(view.getTitle());
    }

    private static String name(ItemStack item) {
        return ChatColor.stripColor(item.getItemMeta().getDisplayName());
    }

    private static String lore(ItemStack item) {
        // Lore lines are joined with "|" and stripped of colour codes, so a contains check can
        // match text that spans lines.
        return ChatColor.stripColor(String.join("|", item.getItemMeta().getLore()));
    }

    /**
     * Borrows a connection from the plugin's own database manager; the table name is concatenated
     * into the SQL because a table name cannot be a bound parameter.
     */
    private static void awaitRows(String table, int count) {
        TestServer.await(count + " rows in " + table, () -> {
            try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
                 PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM " + table);
                 ResultSet rows = statement.executeQuery()) {
                return rows.next() && rows.getInt(1) >= count;
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
