package de.quanerio.coinsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quanerio.coinsystem.api.CoinSystemAPI;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class LedgerTest {

    @TempDir
    Path dir;

    @Test
    void balanceChangesAreBookedInTableAndLogFile() throws Exception {
        // A ledger.log left from yesterday is archived under yesterday's date at the first write.
        Path old = Files.createDirectories(dir.resolve("plugins/CoinSystem/logs")).resolve("ledger.log");
        Files.writeString(old, "OLD-DAY-LINE\n");
        LocalDate yesterday = LocalDate.now().minusDays(1);
        Files.setLastModifiedTime(old, FileTime.from(yesterday.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        StandInServer server = TestServer.start(dir);
        try {
            server.run("join Hank");
            String uuid = server.player("Hank").getUniqueId().toString();
            server.run("updatecoins Hank 30");
            server.run("updatecoins Hank -10");
            // Floored at zero, and booked as asked, as the cached path does.
            server.run("updatecoins Hank -500");
            // Trace: 0 + 30 = 30, 30 - 10 = 20, 20 - 500 is floored to 0, 0 + 5 = 5, which is the
            // balance asserted next.
            server.run("updatecoins Hank 5");
            assertEquals(5, CoinSystemAPI.get().getBalance(server.player("Hank").getUniqueId()));

            Path log = dir.resolve("plugins/CoinSystem/logs/ledger.log");
            // The line separator must follow the 5 directly, so the earlier "amount=500" line does
            // not match and the wait ends only once the fourth booking is written.
            TestServer.await("the last booking in ledger.log", () -> read(log).contains("amount=5" + System.lineSeparator()));
            // Only Hank's lines are kept, so the old-day line and bookings of other players are
            // left out; the loop below relies on their file order matching the command order.
            List<String> lines = read(log).lines().filter(l -> l.contains("Hank")).collect(Collectors.toList());
            assertEquals(4, lines.size(), lines.toString());
            assertEquals("OLD-DAY-LINE\n", read(old.resolveSibling("ledger-" + yesterday + ".log")));
            assertFalse(read(log).contains("OLD-DAY-LINE"));
            Path db = dir.resolve("plugins/CoinSystem/sqlite/database.db");
            // The table rows may land later than the log lines, so the map is read only once
            // exactly four rows touch the player.
            TestServer.await("four ledger rows", () -> rows(db, uuid).size() == 4);
            Map<String, String> rows = rows(db, uuid);
            // A negative amount is stored positive, with the player as source and SYSTEM:CONSOLE
            // as target; amounts end in ".0" because rows() appends the column read with
            // getDouble.
            String[][] expected = {
                {"ADMIN_UPDATE COMPLETED SYSTEM:CONSOLE -> PLAYER:Hank amount=30", "ADMIN_UPDATE SYSTEM:CONSOLE PLAYER:Hank 30.0"},
                {"ADMIN_UPDATE COMPLETED PLAYER:Hank -> SYSTEM:CONSOLE amount=10", "ADMIN_UPDATE PLAYER:Hank SYSTEM:CONSOLE 10.0"},
                {"ADMIN_UPDATE COMPLETED PLAYER:Hank -> SYSTEM:CONSOLE amount=500", "ADMIN_UPDATE PLAYER:Hank SYSTEM:CONSOLE 500.0"},
                {"ADMIN_UPDATE COMPLETED SYSTEM:CONSOLE -> PLAYER:Hank amount=5", "ADMIN_UPDATE SYSTEM:CONSOLE PLAYER:Hank 5.0"}};
            for (int i = 0; i < 4; i++) {
                assertTrue(lines.get(i).contains(expected[i][0]), lines.get(i));
                // The row under the tx id of the log line.
                Matcher txId = Pattern.compile("TX-\\S+").matcher(lines.get(i));
                assertTrue(txId.find(), lines.get(i));
                assertEquals(expected[i][1], rows.get(txId.group()));
            }
        } finally {
            server.stop();
        }
    }

    /**
     * A missing file reads as "", so await predicates can poll before the file exists; the
     * IOException is rethrown unchecked so the method can be used inside lambdas.
     */
    private static String read(Path file) {
        try {
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** tx_id to "reason source_type:name target_type:name amount" of the rows that touch the player. */
    private static Map<String, String> rows(Path db, String uuid) {
        Map<String, String> rows = new HashMap<>();
        // Opens its own JDBC connection to the database file on every call, so each poll sees the
        // rows committed so far.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db);
             PreparedStatement ps = connection.prepareStatement(
                     "SELECT * FROM coinsystem_transactions WHERE source_id = ? OR target_id = ?")) {
            ps.setString(1, uuid);
            ps.setString(2, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Keyed by tx_id, so two rows with one tx id would leave only the last one in
                    // the map.
                    rows.put(rs.getString("tx_id"), rs.getString("reason") + " " + rs.getString("source_type") + ":" + rs.getString("source_name")
                            + " " + rs.getString("target_type") + ":" + rs.getString("target_name") + " " + rs.getDouble("amount"));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }
}
