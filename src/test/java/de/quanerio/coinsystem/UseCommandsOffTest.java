/*
 * Starts the plugin with use_commands set to false and checks that an updatecoins line then
 * changes nothing: the joined player's balance stays 0 and the command map holds only the
 * plugin.yml PluginCommand.
 */
package de.quanerio.coinsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import de.quanerio.coinsystem.api.CoinSystemAPI;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.command.PluginCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class UseCommandsOffTest {

    @TempDir
    Path dir;

    @Test
    void useCommandsOffRegistersNoCommands() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("plugins/CoinSystem"));
        Files.writeString(folder.resolve("config.json"), "{\"settings\": {\"use_commands\": false}}");
        StandInServer server = TestServer.start(dir);
        try {
            server.run("join Uma");
            server.run("updatecoins Uma 10");
            // 0 is expected, so neither the join under this config nor the updatecoins line adds
            // coins.
            assertEquals(0, CoinSystemAPI.get().getBalance(server.player("Uma").getUniqueId()));
            // Only the plugin.yml entry, with no executor, is left.
            assertInstanceOf(PluginCommand.class, server.getCommandMap().getCommand("updatecoins"));
        } finally {
            server.stop();
        }
    }
}
