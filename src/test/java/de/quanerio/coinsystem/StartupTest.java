/*
 * Starts the plugin in an empty folder and checks that it is enabled, reports a SQLite connection
 * on the console, registers its nine commands as BukkitCommand objects rather than PluginCommand
 * ones, publishes the CoinSystemAPI instance, and writes its default configuration files and the
 * en_US translations.
 */
package de.quanerio.coinsystem;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quanerio.coinsystem.api.CoinSystemAPI;

import java.io.File;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.defaults.BukkitCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class StartupTest {

    @TempDir
    Path dir;

    @Test
    void pluginEnablesWithItsCommandsFilesAndApiService() {
        StandInServer server = TestServer.start(dir);
        try {
            assertTrue(Bukkit.getPluginManager().getPlugin("CoinSystem").isEnabled());
            TestServer.awaitMessage(server.getConsole().messages, "Connected ( Typ: sqlite )");
            for (String name : new String[] {"coins", "pay", "updatecoins", "coinlog", "topcoins", "withdraw", "coinnetwork", "coinaccount", "bank"}) {
                // The commands.json commands replace the plugin.yml placeholders.
                assertInstanceOf(BukkitCommand.class, server.getCommandMap().getCommand(name), name);
                // A PluginCommand found here would be the plugin.yml entry still registered under
                // that name.
                assertFalse(server.getCommandMap().getCommand(name) instanceof PluginCommand, name);
            }
            assertNotNull(CoinSystemAPI.get());
            File folder = new File(dir.toFile(), "plugins/CoinSystem");
            // The temporary folder starts empty, so each of these files must have been written by
            // the plugin during enable.
            for (String file : new String[] {"config.json", "database.json", "inventories.json", "network.json", "commands.json", "locale/en_US/translations.json"}) {
                assertTrue(new File(folder, file).isFile(), file);
            }
        } finally {
            server.stop();
        }
    }
}
