/*
 * Opens a pooled SQLite store in the sqlite subfolder of the plugin data folder, builds the schema
 * in it and hands out connections. Before that, it moves a database file found in the data folder
 * root into the subfolder. A connect call must succeed before createTables or borrowConnection can
 * do any work. disconnect closes the pool and clears the shared field that isConnected and
 * borrowConnection read. connect and disconnect are synchronized on the instance, while
 * borrowConnection is not. bindTimestamp writes times in the same text form that the
 * CURRENT_TIMESTAMP column defaults produce.
 */
package de.quanerio.coinsystem.utils.mysql;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import de.quanerio.coinsystem.CoinSystem;
import com.electronwill.nightconfig.core.file.FileConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.bukkit.Bukkit;

public class SQLiteManager implements DatabaseManager {

    /**
     * The field is null before connect, after disconnect and after a failed connect; otherwise it
     * holds the live pool.
     */
    private HikariDataSource dataSource;

    @Override
    public synchronized boolean connect() {
        File dataFolder = CoinSystem.getInstance().getDataFolder();
        File sqliteFolder = new File(dataFolder, "sqlite");
        // If the folder cannot be made, createNewFile below throws IOException and connect reports
        // it as a failed start.
        if (!sqliteFolder.exists()) {
            sqliteFolder.mkdirs();
        }
        File dbFile = new File(sqliteFolder, "database.db");

        // Relocation is tried only when the subfolder has no database yet, so an existing
        // sqlite/database.db is never replaced.
        if (!dbFile.exists()) {
            File legacy = new File(dataFolder, "database.db");
            relocateLegacyDatabase(legacy, sqliteFolder);
        }

        // The check runs again because relocation may have moved a file in, or may have found
        // nothing to move.
        if (!dbFile.exists()) {
            try {
                dbFile.createNewFile();
            } catch (IOException e) {
                // Failures are reported through CoinSystem.setStartupFailed, and connect returns
                // false instead of throwing.
                CoinSystem.setStartupFailed(true, "Could not create SQLite database file: " + e.getMessage());
                return false;
            }
        }

        FileConfig cfg = CoinSystem.getDatabaseFileConfig();
        // When the keys are absent, the pool defaults to 10 connections and a 30000 ms wait for a
        // free one.
        int maxPoolSize = cfg.getOrElse("pool.maximum_pool_size", 10);
        int connectionTimeout = cfg.getOrElse("pool.connection_timeout_ms", 30000);
        try {
            // If the driver is not on the classpath, loading throws ClassNotFoundException and
            // control goes to the catch below.
            Class.forName("org.sqlite.JDBC");
            HikariConfig config = new HikariConfig();
            config.setPoolName("CoinSystem-SQLite");
            config.setDriverClassName("org.sqlite.JDBC");
            config.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
            // Each pooled connection waits up to 5000 ms for a lock held by another connection
            // before failing with a busy error.
            config.setConnectionInitSql("PRAGMA busy_timeout = 5000");
            // A configured size of 0 or less becomes 1, so for example -3 yields a pool of one
            // connection.
            config.setMaximumPoolSize(Math.max(1, maxPoolSize));
            config.setConnectionTimeout(connectionTimeout);

            dataSource = new HikariDataSource(config);

            // SQLite stores WAL mode in the database file, so setting it once covers every pooled
            // connection. Borrowing this first connection also shows that the pool can open the
            // file.
            try (Connection c = dataSource.getConnection(); Statement s = c.createStatement()) {
                s.execute("PRAGMA journal_mode=WAL");
            }
            return true;
        } catch (Exception e) {
            CoinSystem.setStartupFailed(true, "SQLite could not establish a connection: " + e.getMessage());
            // Closing a half-built pool and clearing the field keeps isConnected false after any
            // failure.
            if (dataSource != null) {
                dataSource.close();
                dataSource = null;
            }
            return false;
        }
    }

    /**
     * Moves the main file and its -wal and -shm side files, skipping any that do not exist.
     * Files.move is called without a replace option, so a target that already exists throws. Each
     * failed move is logged to the console, and the remaining files are still tried.
     */
    private void relocateLegacyDatabase(File legacy, File sqliteFolder) {
        if (!legacy.exists()) {
            return;
        }
        // This is the data folder that connect passed in, since legacy was built from it.
        File rootFolder = legacy.getParentFile();
        for (String name : new String[]{"database.db", "database.db-wal", "database.db-shm"}) {
            File src = new File(rootFolder, name);
            if (!src.exists()) {
                continue;
            }
            try {
                Files.move(src.toPath(), new File(sqliteFolder, name).toPath());
            } catch (IOException e) {
                Bukkit.getConsoleSender().sendMessage("Could not move legacy SQLite file " + name + " into sqlite/: " + e.getMessage());
            }
        }
        Bukkit.getConsoleSender().sendMessage("Moved the existing SQLite database into the new sqlite/ folder.");
    }

    @Override
    public Connection borrowConnection() throws SQLException {
        // The field is read once, since disconnect may clear it meanwhile.
        HikariDataSource source = dataSource;
        // Callers get an SQLException rather than a NullPointerException when connect never
        // succeeded or disconnect has run. The caller owns the returned connection and must close
        // it to hand it back to the pool.
        if (source == null || source.isClosed()) {
            throw new SQLException("SQLite pool is not available");
        }
        return source.getConnection();
    }

    @Override
    public synchronized void disconnect() {
        // A second call finds null and does nothing.
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
    }

    @Override
    public boolean isConnected() {
        return dataSource != null && !dataSource.isClosed();
    }

    @Override
    public void createTables() {
        // Without a pool this returns quietly, so a failed connect does not cause a second startup
        // error.
        if (!isConnected()) {
            return;
        }
        // All statements run in order on one borrowed connection. IF NOT EXISTS makes a rerun on
        // an existing database harmless, but it never adds columns to a table that is already
        // there.
        try (Connection connection = borrowConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS coinsystem_player_coins ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT UNIQUE,"
                    + "minecraftName TEXT,"
                    + "balance REAL DEFAULT 0,"
                    + "updatedAt TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
                    + "createdAt TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS coinsystem_logs_transactions ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "payer_uuid TEXT,payer_name TEXT,receiver_uuid TEXT,receiver_name TEXT,"
                    + "payed_coins REAL DEFAULT 0,createdAt TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS coinsystem_logs_cache ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "player_uuid TEXT,player_name TEXT,log_type TEXT,"
                    + "database_coins REAL DEFAULT 0,cache_coins REAL DEFAULT 0,"
                    + "createdAt TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS coinsystem_logs_update_coins ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "admin_uuid TEXT,admin_name TEXT,receiver_uuid TEXT,receiver_name TEXT,"
                    + "transaction_type TEXT,updated_coins REAL DEFAULT 0,"
                    + "createdAt TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS coinsystem_transactions ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "tx_id TEXT UNIQUE,"
                    + "reason TEXT,"
                    + "status TEXT,"
                    + "source_type TEXT,"
                    + "source_id TEXT,"
                    + "source_name TEXT,"
                    + "target_type TEXT,"
                    + "target_id TEXT,"
                    + "target_name TEXT,"
                    + "amount REAL DEFAULT 0,"
                    + "tax REAL DEFAULT 0,"
                    + "server_id TEXT,"
                    + "context TEXT,"
                    + "createdAt TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
            // These indexes serve ledger lookups by source id and by target id.
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_coinsystem_tx_source ON coinsystem_transactions(source_id)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_coinsystem_tx_target ON coinsystem_transactions(target_id)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS coinsystem_meta ("
                    + "meta_key TEXT PRIMARY KEY,meta_value TEXT,"
                    + "updatedAt TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS coinsystem_accounts ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "account_uuid TEXT UNIQUE,name TEXT UNIQUE,type TEXT,"
                    + "owner_ref TEXT,balance REAL DEFAULT 0,"
                    + "updatedAt TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
                    + "createdAt TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS coinsystem_offline_payments ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "tx_id TEXT,receiver_uuid TEXT,sender_name TEXT,amount REAL DEFAULT 0,"
                    + "delivered INTEGER DEFAULT 0,delivered_by TEXT,deliveredAt TIMESTAMP,"
                    + "createdAt TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
            // A composite index lets a lookup by receiver and delivered flag read only the
            // matching rows.
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_coinsystem_offp_recv ON coinsystem_offline_payments(receiver_uuid, delivered)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_coinsystem_player_balance ON coinsystem_player_coins(balance)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_coinsystem_player_name ON coinsystem_player_coins(minecraftName)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_coinsystem_logs_tx_payer ON coinsystem_logs_transactions(payer_uuid)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_coinsystem_logs_upd_admin ON coinsystem_logs_update_coins(admin_uuid)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_coinsystem_logs_cache_player ON coinsystem_logs_cache(player_uuid)");
        } catch (SQLException e) {
            // The first failing statement ends the batch, so the tables and indexes after it are
            // not created.
            CoinSystem.setStartupFailed(true, "Failed to create SQLite tables: " + e.getMessage());
        }
    }

    /**
     * These getters return the same fixed names that createTables uses, so queries built from them
     * match the schema.
     */
    @Override
    public String getPlayerTable() {
        return "coinsystem_player_coins";
    }

    @Override
    public String getTransactionLogTable() {
        return "coinsystem_logs_transactions";
    }

    @Override
    public String getUpdateCoinsLogTable() {
        return "coinsystem_logs_update_coins";
    }

    @Override
    public String getCacheLogTable() {
        return "coinsystem_logs_cache";
    }

    @Override
    public String getLedgerTable() {
        return "coinsystem_transactions";
    }

    @Override
    public String getMetaTable() {
        return "coinsystem_meta";
    }

    @Override
    public String getAccountsTable() {
        return "coinsystem_accounts";
    }

    @Override
    public String getOfflinePaymentsTable() {
        return "coinsystem_offline_payments";
    }

    @Override
    public String getDatabaseType() {
        return "SQLite";
    }

    /**
     * CURRENT_TIMESTAMP stores UTC text here, and a bound Timestamp would be an INTEGER of
     * milliseconds, which no text is less than; so the value is bound in the stored text form.
     */
    @Override
    public void bindTimestamp(PreparedStatement ps, int index, Timestamp value) throws SQLException {
        // A new UTC formatter is built on each call and it drops fractions of a second. For
        // example, an instant 1.5 seconds past a whole minute is written with seconds 01. A null
        // value throws NullPointerException from toInstant.
        ps.setString(index, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(value.toInstant()));
    }
}
