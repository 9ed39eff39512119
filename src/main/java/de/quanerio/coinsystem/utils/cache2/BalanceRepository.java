/*
 * Static helpers that read and change a player's balance directly in the player table and apply
 * the configured rounding and maximum-balance rules. The cache strategies call them for players
 * without a cached entry, or for every write in network mode. Each database method first checks
 * the connection and returns an empty or false result, or does nothing, when it is down. SQL
 * errors are logged rather than thrown.
 */
package de.quanerio.coinsystem.utils.cache2;

import de.quanerio.coinsystem.CoinSystem;
import de.quanerio.coinsystem.api.CoinApi;
import de.quanerio.coinsystem.utils.logging.CoinLogger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.OptionalDouble;

public final class BalanceRepository {

    private static final CoinLogger LOGGER = CoinLogger.of(BalanceRepository.class);

    private BalanceRepository() {}

    // ---> Config / Math

    public static double getMaxBalance() {
        // A missing or non-numeric setting yields 0, which capBalance and applyDelta both treat as
        // no limit.
        Object raw = CoinSystem.getFileConfig().get("settings.economy.max_balance");
        return raw instanceof Number ? ((Number) raw).doubleValue() : 0D;
    }

    public static boolean isRoundingEnabled() {
        return CoinSystem.getFileConfig().getOrElse("settings.economy.round_to_currency", true);
    }

    private static int currencyDigits() {
        return CoinApi.getFractionalDigits();
    }

    public static double roundCurrency(double value) {
        // Non-finite values are returned unchanged because BigDecimal.valueOf rejects NaN and
        // infinity. With two fractional digits, 2.345 becomes 2.35 under HALF_UP.
        if (!isRoundingEnabled() || !Double.isFinite(value)) return value;
        return BigDecimal.valueOf(value).setScale(currencyDigits(), RoundingMode.HALF_UP).doubleValue();
    }

    public static double capBalance(double value) {
        double max = getMaxBalance();
        // A cap of zero or below means unlimited; with a cap of 1000, 1200 becomes 1000 and 800 is
        // kept.
        return (max > 0D && value > max) ? max : value;
    }

    public static String balanceExpression(String inner) {
        // Lets the database round with the same digit count as roundCurrency; with two digits,
        // "balance + ?" becomes "ROUND(balance + ?, 2)".
        return isRoundingEnabled() ? "ROUND(" + inner + ", " + currencyDigits() + ")" : inner;
    }

    // ---> Database

    public static OptionalDouble liveBalance(String uuidString) {
        // Null is rejected eagerly; a disconnected database, a missing row or a SQL error all give
        // an empty result, which callers turn into 0.
        if (uuidString == null) {
            throw new NullPointerException("UUID cannot be null");
        }

        if (!CoinSystem.getDatabaseManager().isConnected()) {
            return OptionalDouble.empty();
        }

        String table = CoinSystem.getDatabaseManager().getPlayerTable();

        // The table name is concatenated because JDBC parameters bind only values, not
        // identifiers.
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = connection.prepareStatement("SELECT balance FROM " + table + " WHERE uuid = ?")) {
            ps.setString(1, uuidString);
            try (ResultSet resultSet = ps.executeQuery()) {
                if (resultSet.next()) {
                    return OptionalDouble.of(resultSet.getDouble("balance"));
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Failed to read balance for {}", uuidString, e);
        }

        return OptionalDouble.empty();
    }

    public static boolean applyDelta(String uuidString, double delta, boolean allowNegative) {
        if (!CoinSystem.getDatabaseManager().isConnected()) return false;

        String table = CoinSystem.getDatabaseManager().getPlayerTable();
        // In the CASE forms this expression appears twice, so its placeholder has to be bound once
        // per occurrence.
        String newBalance = balanceExpression("balance + ?");
        double cap = getMaxBalance();

        final String sql;
        if (delta > 0D && cap > 0D) {
            // Clamp credits to the configured maximum balance in SQL.
            sql = "UPDATE " + table + " SET balance = CASE WHEN " + newBalance
                    + " > ? THEN ? ELSE " + newBalance + " END WHERE uuid = ?";
        } else if (delta < 0D && !allowNegative) {
            // A debit never drops a balance below zero: it is floored at zero, as the cached path
            // does.
            sql = "UPDATE " + table + " SET balance = CASE WHEN " + newBalance + " < 0 THEN 0 ELSE "
                    + newBalance + " END WHERE uuid = ?";
        } else {
            // Uncapped credits, zero deltas and debits that may go negative apply the delta as is.
            sql = "UPDATE " + table + " SET balance = " + newBalance + " WHERE uuid = ?";
        }

        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            // Binding follows the placeholders left to right: a credit of 50 with a cap of 1000
            // binds 50, 1000, 1000, 50, uuid, giving CASE WHEN balance+50 > 1000 THEN 1000 ELSE
            // balance+50.
            if (delta > 0D && cap > 0D) {
                ps.setDouble(1, delta);
                ps.setDouble(2, cap);
                ps.setDouble(3, cap);
                ps.setDouble(4, delta);
                ps.setString(5, uuidString);
            } else if (delta < 0D && !allowNegative) {
                ps.setDouble(1, delta);
                ps.setDouble(2, delta);
                ps.setString(3, uuidString);
            } else {
                ps.setDouble(1, delta);
                ps.setString(2, uuidString);
            }
            // False also covers an unknown UUID, since no row is updated then.
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            LOGGER.error("Failed to apply delta {} to {}", delta, uuidString, e);
            return false;
        }
    }

    /**
     * Unlike applyDelta, a withdrawal without allowNegative is refused rather than floored: the
     * WHERE clause matches only when the balance covers the amount, so withdrawing 30 from 20
     * updates no row and returns false.
     */
    public static boolean withdrawAtomic(String uuidString, double amount, boolean allowNegative) {
        if (!CoinSystem.getDatabaseManager().isConnected()) return false;

        String table = CoinSystem.getDatabaseManager().getPlayerTable();
        String newBalance = balanceExpression("balance - ?");

        final String sql = allowNegative
                ? "UPDATE " + table + " SET balance = " + newBalance + " WHERE uuid = ?"
                : "UPDATE " + table + " SET balance = " + newBalance + " WHERE uuid = ? AND balance >= ?";

        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setDouble(1, amount);
            ps.setString(2, uuidString);
            // The third placeholder exists only in the guarded query.
            if (!allowNegative) ps.setDouble(3, amount);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            LOGGER.error("Failed to withdraw {} from {}", amount, uuidString, e);
            return false;
        }
    }

    /**
     * Writes the amount as given, with no rounding or cap, and does not report whether a row
     * matched.
     */
    public static void setBalanceDb(String uuidString, double amount) {
        if (!CoinSystem.getDatabaseManager().isConnected()) return;

        String table = CoinSystem.getDatabaseManager().getPlayerTable();
        try (Connection connection = CoinSystem.getDatabaseManager().borrowConnection();
             PreparedStatement ps = connection.prepareStatement("UPDATE " + table + " SET balance = ? WHERE uuid = ?")) {
            ps.setDouble(1, amount);
            ps.setString(2, uuidString);
            ps.executeUpdate();
        } catch (SQLException e) {
            LOGGER.error("Failed to set balance of {}", uuidString, e);
        }
    }

}
