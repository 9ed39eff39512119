/*
 * Serves coin-system values to PlaceholderAPI under the "coinsystem" prefix. onPlaceholderRequest
 * checks the identifier against a fixed sequence of branches: static currency and database info,
 * then per-player balance and rank read through PlaceholderCache, then server-wide figures from
 * CoinApi and LeaderboardCache, then config values, and finally the gap to the next higher
 * leaderboard balance. Per-player identifiers give an empty string without a player, "-2" or "-"
 * when the database is disconnected, and "..." until the cache holds a value. Any other identifier
 * returns null.
 */
package de.quanerio.coinsystem.utils.placeholderapi;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.utils.cache.CoinPlayer;
import de.quanerio.coinsystem.utils.cache.LeaderboardCache;


import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlaceHolders extends PlaceholderExpansion {

    private final CoinSystem plugin;

    public PlaceHolders(CoinSystem plugin) {
        this.plugin = plugin;
    }

    @NotNull
    @Override
    public String getIdentifier() {
        return "coinsystem";
    }

    @NotNull
    @Override
    public String getAuthor() {
        return "CoinSystemTeam";
    }

    @NotNull
    @Override
    public String getVersion() {
        return "3.1.2";
    }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Nullable
    @Override
    public String onPlaceholderRequest(Player player, @NotNull String identifier) {
        // --- Static / generic placeholders (no DB access) ---
        if (identifier.equalsIgnoreCase("currency")) return CoinApi.getCurrencyName();
        if (identifier.equalsIgnoreCase("currency_singular")) return CoinApi.getCurrencyNameSingular();
        if (identifier.equalsIgnoreCase("database_type")) return CoinSystem.getDatabaseManager().getDatabaseType();

        // Read once, after the static branches, so currency and database type still resolve while
        // the database is down.
        boolean connected = CoinSystem.getDatabaseManager().isConnected();

        // --- Per-player balance (cached) ---
        // Without a player (holograms, global displays) the per-player identifiers yield an empty
        // string; the player-independent ones are answered.
        if (identifier.equalsIgnoreCase("coins") || identifier.equalsIgnoreCase("balance")) {
            if (player == null) return "";
            if (!connected) return "-2";
            Double value = PlaceholderCache.balanceOf(player.getUniqueId());
            // PlaceholderCache returns null while its snapshot has never been refreshed, because
            // the first request only schedules an asynchronous load.
            return value == null ? "..." : plain(value);
        }
        if (identifier.equalsIgnoreCase("balance_formatted")) {
            if (player == null) return "";
            if (!connected) return "-2";
            Double value = PlaceholderCache.balanceOf(player.getUniqueId());
            return value == null ? "..." : CoinApi.formatCurrency(value);
        }

        // --- Rank (cached) ---
        if (identifier.equalsIgnoreCase("rank")) {
            if (player == null) return "";
            if (!connected) return "-2";
            int rank = PlaceholderCache.rankOf(player.getUniqueId());
            // rankOf yields -1 when the rank is unknown, so any non-positive value is shown as
            // "-".
            return rank > 0 ? String.valueOf(rank) : "-";
        }

        // --- Server-wide leaderboard ---
        LeaderboardCache leaderboard = CoinSystem.getLeaderboardCache();

        if (identifier.equalsIgnoreCase("top_balance") || identifier.equalsIgnoreCase("top_balance_formatted")) {
            if (!connected) return "-2";
            long top = CoinApi.getTopBalance();
            // A negative top balance means there is no top player, so "-" is shown instead of a
            // number.
            if (top < 0) return "-";
            return identifier.endsWith("_formatted") ? CoinApi.formatCurrency(top) : plain(top);
        }

        if (identifier.equalsIgnoreCase("top_name")) {
            String name = CoinApi.getTopPlayerName();
            return name != null ? name : "-";
        }

        // Server-wide economy volume: total/formatted + total number of players.
        if (identifier.equalsIgnoreCase("server_balance_total")
                || identifier.equalsIgnoreCase("server_balance_total_formatted")) {
            if (leaderboard == null) return "0";
            double total = leaderboard.getTotalBalance();
            return identifier.endsWith("_formatted") ? CoinApi.formatCurrency(total) : plain(total);
        }

        if (identifier.equalsIgnoreCase("total_players")) {
            if (leaderboard == null) return "0";
            return String.valueOf(leaderboard.getTotalPlayers());
        }

        // Dynamic top-N placeholders (e.g. top_12_name, top_3_balance_formatted).
        if (identifier.matches("top_\\d+_name")) {
            if (leaderboard == null) return "-";
            int rank = parseInt(identifier.replace("top_", "").replace("_name", ""), 1);
            CoinPlayer cp = leaderboard.getAt(rank);
            if (cp == null) return "-";
            // Prefer the current name, else the cached one.
            String live = CoinApi.getCurrentPlayerName(cp.getUuid());
            return live != null ? live : cp.getName();
        }

        if (identifier.matches("top_\\d+_balance(_formatted)?")) {
            if (leaderboard == null) return "-";
            boolean formatted = identifier.endsWith("_formatted");
            // The order of the replacements matters. For "top_3_balance_formatted", removing
            // "_balance_formatted" first leaves "3". Removing "_balance" first would leave
            // "3_formatted", which fails to parse and falls back to rank 1.
            String base = identifier.replace("top_", "").replace("_balance_formatted", "").replace("_balance", "");
            int rank = parseInt(base, 1);
            CoinPlayer cp = leaderboard.getAt(rank);
            if (cp == null) return "-";
            return formatted ? CoinApi.formatCurrency(cp.getCoinPlayerBalance()) : plain(cp.getCoinPlayerBalance());
        }

        // --- Config-derived values ---
        if (identifier.equalsIgnoreCase("default_balance") || identifier.equalsIgnoreCase("default_balance_formatted")) {
            // A missing key yields 0, which is shown as "0" or as the formatted zero amount.
            int starter = CoinSystem.getFileConfig().getOrElse("settings.default_starter_coins", 0);
            return identifier.endsWith("_formatted") ? CoinApi.formatCurrency(starter) : plain(starter);
        }
        if (identifier.equalsIgnoreCase("pay_limit") || identifier.equalsIgnoreCase("pay_limit_formatted")) {
            int limit = CoinSystem.getFileConfig().getOrElse("settings.command_coin_limit.limit", 0);
            return identifier.endsWith("_formatted") ? CoinApi.formatCurrency(limit) : plain(limit);
        }

        // Balance needed to overtake the next player on the leaderboard.
        if (identifier.equalsIgnoreCase("next_rank_balance") || identifier.equalsIgnoreCase("next_rank_balance_formatted")) {
            if (player == null) return "";
            if (!connected || leaderboard == null) return "-";
            Double mine = PlaceholderCache.balanceOf(player.getUniqueId());
            if (mine == null) return "...";
            double myBalance = mine;
            // The value -1 marks "none found yet". The loop keeps the smallest balance that is
            // strictly above the player's own. With balances 500, 300 and 200 and a balance of
            // 250, next becomes 300 and the result is 50. Only entries in getTopPlayers are
            // considered.
            double next = -1D;
            for (CoinPlayer cp : leaderboard.getTopPlayers()) {
                double b = cp.getCoinPlayerBalance();
                if (b > myBalance && (next < 0 || b < next)) {
                    next = b;
                }
            }
            if (next < 0) {
                // No one on the board has a higher balance.
                return identifier.endsWith("_formatted") ? "-" : "0";
            }
            double diff = next - myBalance;
            return identifier.endsWith("_formatted") ? CoinApi.formatCurrency(diff) : plain(diff);
        }

        // A null result tells PlaceholderAPI that this expansion does not know the identifier.
        return null;
    }

    /** Formats whole numbers without decimals or scientific notation (e.g. 1.0E8 -> 100000000). */
    private String plain(double value) {
        // Fractions and infinities print through String.valueOf, so 2.5 gives "2.5". A finite
        // whole value is cast to long, so 1.0E8 gives "100000000". NaN also takes the first
        // branch, because NaN never equals itself.
        if (Double.isInfinite(value) || value != Math.rint(value)) {
            return String.valueOf(value);
        }
        return String.valueOf((long) value);
    }

    /** Parses a positive int, falling back to {@code fallback} on invalid input. */
    private int parseInt(String value, int fallback) {
        try {
            int parsed = Integer.parseInt(value);
            // Zero and negative numbers fall back like non-numeric text. Digit strings too large
            // for an int throw NumberFormatException and also return the fallback.
            return parsed >= 1 ? parsed : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
