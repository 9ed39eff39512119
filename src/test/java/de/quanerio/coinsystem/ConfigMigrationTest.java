/*
 * Starts the plugin on an old single config.json and checks that it is split: database settings
 * move to database.json, inventory settings to inventories.json, and settings.database and
 * settings.withdraw leave config.json. It then checks that the moved values take effect, through
 * the MySQL connection message and a withdraw voucher built from the old item settings.
 */
package de.quanerio.coinsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class ConfigMigrationTest {

    /** A config.json from before the split: database and inventory settings still inside. */
    private static final String OLD_CONFIG = """
            {
              "version": "3.1",
              "settings": {
                "database": {"type": "mysql", "pool": {"maximum_pool_size": 3}},
                "withdraw": {"item": {"material": "BOOK", "name": "&eOld Voucher", "lore": ["&7%COINS%"]}}
              },
              "database": {"mysql": {"host": "127.0.0.1", "port": "3306", "database": "coinsystem_test", "username": "root", "password": ""}},
              "inventories": {"logs": {"admin": {"update_coins": {"inventoryTitle": "&6Old Admin Log"}}}}
            }
            """;

    @TempDir
    Path dir;

    @Test
    void oldSingleConfigIsSplitAndItsValuesAreUsed() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("plugins/CoinSystem"));
        // Written before start so the first load sees the old layout.
        Files.writeString(folder.resolve("config.json"), OLD_CONFIG);
        StandInServer server = TestServer.start(dir);
        try {
            // Only the moved type and credentials lead to MySQL; the defaults would fall back to SQLite.
            TestServer.awaitMessage(server.getConsole().messages, "Connected ( Typ: mysql )");

            JSONObject config = json(folder.resolve("config.json"));
            assertFalse(config.has("database"));
            assertFalse(config.has("inventories"));
            // settings.database is merged into database.json: its type and pool end up at the top
            // level there, beside the mysql block.
            assertFalse(config.getJSONObject("settings").has("database"));
            assertFalse(config.getJSONObject("settings").has("withdraw"));
            JSONObject database = json(folder.resolve("database.json"));
            assertEquals("mysql", database.getString("type"));
            assertEquals(3, database.getJSONObject("pool").getInt("maximum_pool_size"));
            assertEquals("coinsystem_test", database.getJSONObject("mysql").getString("database"));
            JSONObject inventories = json(folder.resolve("inventories.json"));
            // The old path inventories.logs.admin.update_coins is found under logs.update_coins,
            // so the admin level is dropped in the move.
            assertEquals("&6Old Admin Log", inventories.getJSONObject("logs").getJSONObject("update_coins").getString("inventoryTitle"));

            // The voucher is built from the moved withdraw item.
            server.run("join MigratedMia");
            server.run("op MigratedMia");
            // Enough coins for the 10-coin withdraw below.
            server.run("updatecoins MigratedMia 100");
            server.run("as MigratedMia withdraw 10");
            ItemStack voucher = server.player("MigratedMia").getInventory().getItem(1);
            assertEquals(Material.BOOK, voucher.getType());
            // The old BOOK material and name, with colour codes stripped, show that the moved
            // withdraw item was used rather than a default.
            assertEquals("Old Voucher", ChatColor.stripColor(voucher.getItemMeta().getDisplayName()));
        } finally {
            server.stop();
        }
    }

    private static JSONObject json(Path file) throws Exception {
        // Reads the whole file; a missing or malformed file fails the test with the thrown
        // exception.
        return new JSONObject(Files.readString(file));
    }
}
