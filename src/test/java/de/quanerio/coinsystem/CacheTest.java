/*
 * With the balance cache switched on in config, checks that updatecoins changes stay in memory
 * until a player quits or the server stops, and only then appear in the SQLite table, which is
 * read directly over JDBC. Ivy's row is written after a second login and a quit, and Jack's only
 * after the stop.
 */
package de.quanerio.coinsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.quanerio.coinsystem.api.CoinSystemAPI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class CacheTest {

    @TempDir
    Path dir;

    @Test
    void cachedBalancesReachTheDatabaseOnQuitAndOnStop() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("plugins/CoinSystem"));
        // Only cache.activate is set; all other settings keep their defaults, which store data in
        // the SQLite file below.
        Files.writeString(folder.resolve("config.json"), "{\"settings\": {\"cache\": {\"activate\": true}}}");
        Path db = folder.resolve("sqlite/database.db");
        StandInServer server = TestServer.start(dir);
        UUID ivy = server.player("Ivy").getUniqueId();
        UUID jack = server.player("Jack").getUniqueId();
        try {
            server.run("join Ivy");
            server.run("join Jack");
            server.run("updatecoins Ivy 40");
            server.run("updatecoins Jack 70");
            // Served from the cache, not yet in the database.
            assertEquals(40, CoinSystemAPI.get().getBalance(ivy));
            // 0 means a row exists without the cached balance saved yet; -1 would mean no row at
            // all.
            assertEquals(0, databaseBalance(db, ivy));
            // A second login replaces the cached entry; its unsaved 40 must not be lost.
            server.run("join Ivy");
            server.run("quit Ivy");
            TestServer.await("Ivy's balance in the database", () -> databaseBalance(db, ivy) == 40);
            // Jack is still online, so his 70 stays cached.
            assertEquals(0, databaseBalance(db, jack));
        } finally {
            server.stop();
        }
        // Read after stop, so the shutdown must have written Jack's cached 70.
        assertEquals(70, databaseBalance(db, jack));
    }

    private static double databaseBalance(Path db, UUID uuid) {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db);
             PreparedStatement ps = connection.prepareStatement("SELECT balance FROM coinsystem_player_coins WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // -1 marks a missing row, distinct from a stored 0.
                return rs.next() ? rs.getDouble(1) : -1;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
