package de.quanerio.coinsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Path;

import me.clip.placeholderapi.PlaceholderAPI;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

class PlaceholderTest {

    @TempDir
    Path dir;

    @Test
    void expansionAnswersBalanceRankAndCurrencyForAPlayer() {
        StandInServer server = TestServer.start(dir);
        try {
            // The leaderboard loads once at start; it must not hold the players below, so the rank is counted in the database.
            TestServer.await("the leaderboard", () -> CoinSystem.getLeaderboardCache().getLastRefresh() > 0);
            server.run("join Pia");
            server.run("join Quin");
            StandInPlayer pia = server.player("Pia");
            String text = "%coinsystem_coins%|%coinsystem_balance_formatted%|%coinsystem_rank%|%coinsystem_currency%|%coinsystem_nope%";
            // The join warms the player's values, so they answer at once.
            assertEquals("0|0|1|Coins|%coinsystem_nope%", PlaceholderAPI.setPlaceholders(pia, text));

            server.run("updatecoins Quin 500");
            server.run("updatecoins Pia 1500");
            // A change marks the values stale: "..." until the refresh the next request starts
            // (which may already have ended), never the old 0.
            assertNotEquals("0", PlaceholderAPI.setPlaceholders(pia, "%coinsystem_coins%"));
            TestServer.await("Pia's new balance", () -> PlaceholderAPI.setPlaceholders(pia, "%coinsystem_coins%").equals("1500"));
            assertEquals("1500|1,500|1|Coins|%coinsystem_nope%", PlaceholderAPI.setPlaceholders(pia, text));
            TestServer.await("Quin's rank", () -> PlaceholderAPI.setPlaceholders(server.player("Quin"), "%coinsystem_rank%").equals("2"));
            // Without a player (a hologram) the server-wide values are answered, the per-player ones are empty.
            CoinSystem.getLeaderboardCache().refresh();
            assertEquals("Pia|Coins|", PlaceholderAPI.setPlaceholders(null, "%coinsystem_top_1_name%|%coinsystem_currency%|%coinsystem_coins%"));
        } finally {
            server.stop();
        }
    }
}
