package de.quanerio.coinsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.quanerio.coinsystem.api.CoinSystemAPI;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Its own class (own JVM): a second start of the plugin in one JVM would share its static state. */
class MySqlFallbackTest {

    @TempDir
    Path dir;

    @Test
    void unreachableMySqlFallsBackToSqliteAndSaysSo() throws Exception {
        MySqlStorageTest.mysqlConfig(dir, 1);
        StandInServer server = TestServer.start(dir);
        try {
            TestServer.awaitMessage(server.getConsole().messages, "MySQL connection failed. Falling back to SQLite");
            TestServer.awaitMessage(server.getConsole().messages, "Connected ( Typ: sqlite )");
            // The fallback still stores: the economy stays registered and balances live in SQLite.
            server.run("join Fallback");
            server.run("updatecoins Fallback 70");
            assertEquals(70, CoinSystemAPI.get().getBalance(server.player("Fallback").getUniqueId()));
        } finally {
            server.stop();
        }
    }
}
