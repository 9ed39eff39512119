/*
 * Points the plugin at a local MariaDB through database.json, raises one player's balance to 100
 * and polls coinsystem_player_coins over a separate JDBC connection until the value appears.
 * mysqlConfig is shared with MySqlFallbackTest, which passes port 1, and with NetworkIT, which
 * passes 3306. The database persists between runs, so the player's rows are deleted after the
 * server stops.
 */
package de.quanerio.coinsystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** database.json type mysql on the MariaDB of this machine (127.0.0.1:3306, coinsystem_test). */
class MySqlStorageTest {

    static final String URL = "jdbc:mysql://127.0.0.1:3306/coinsystem_test?useSSL=false&allowPublicKeyRetrieval=true";

    @TempDir
    Path dir;

    /** Writes database.json with type mysql on 127.0.0.1 at the port. */
    static void mysqlConfig(Path dir, int port) throws IOException {
        Path folder = Files.createDirectories(dir.resolve("plugins/CoinSystem"));
        // The port goes into the JSON as a string, next to host, database, username and an empty
        // password.
        Files.writeString(folder.resolve("database.json"), "{\"type\": \"mysql\", \"mysql\": {\"host\": \"127.0.0.1\", \"port\": \"" + port
                + "\", \"database\": \"coinsystem_test\", \"username\": \"root\", \"password\": \"\"}}");
    }

    @Test
    void balanceChangeLandsInTheMariaDbTable() throws Exception {
        mysqlConfig(dir, 3306);
        // The base-36 form of System.nanoTime gives each run a fresh player name and uuid in the
        // shared database.
        String name = "My" + Long.toString(System.nanoTime(), 36);
        StandInServer server = TestServer.start(dir);
        // The uuid is read before the try so the finally block can delete the rows even when the
        // test fails.
        String uuid = server.player(name).getUniqueId().toString();
        try (Connection db = DriverManager.getConnection(URL, "root", "")) {
            TestServer.awaitMessage(server.getConsole().messages, "Connected ( Typ: mysql )");
            server.run("join " + name);
            server.run("updatecoins " + name + " 100");
            TestServer.await("balance 100 in coinsystem_player_coins", () -> balance(db, uuid) == 100);
        } finally {
            server.stop();
            // A second connection is opened for the cleanup because the first one is closed by the
            // try-with-resources at this point.
            try (Connection db = DriverManager.getConnection(URL, "root", "")) {
                for (String delete : new String[] {"coinsystem_player_coins WHERE uuid", "coinsystem_transactions WHERE target_id"}) {
                    try (PreparedStatement statement = db.prepareStatement("DELETE FROM " + delete + " = ?")) {
                        statement.setString(1, uuid);
                        statement.executeUpdate();
                    }
                }
            }
        }
    }

    private static double balance(Connection db, String uuid) {
        try (PreparedStatement statement = db.prepareStatement("SELECT balance FROM coinsystem_player_coins WHERE uuid = ?")) {
            statement.setString(1, uuid);
            try (ResultSet rows = statement.executeQuery()) {
                // -1 when the player has no row yet; it never equals 100, so the await keeps
                // polling.
                return rows.next() ? rows.getDouble(1) : -1;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
