/*
 * Connects the plugin to MySQL through a HikariCP pool and creates its schema there. connect()
 * reads host, credentials and pool sizes from the database config, probes the server once to fit
 * the connection lifetime under MySQL's wait_timeout, then builds the pool and proves it with one
 * borrowed connection. borrowConnection() lends pooled connections, which callers close to return
 * them, and disconnect() closes the pool. createTables() uses one connection to create tables, add
 * indexes and set money columns to DOUBLE. Each get*Table() supplies the fixed table name used in
 * those statements.
 */
package de.quanerio.coinsystem.utils.mysql;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import de.quanerio.coinsystem.CoinSystem;
import com.electronwill.nightconfig.core.file.FileConfig;
import de.quanerio.coinsystem.utils.logging.CoinLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MySQLManager implements DatabaseManager {

    private static final CoinLogger LOGGER = CoinLogger.of(MySQLManager.class);

    /**
     * Null before connect(), after a failed connect() and after disconnect(); isConnected() and
     * borrowConnection() test it.
     */
    private HikariDataSource dataSource;

    @Override
    public synchronized boolean connect() {
        FileConfig config = CoinSystem.getDatabaseFileConfig();
        // Each value falls back to its default when the key is missing; String.valueOf also
        // accepts a port stored as a number.
        String host = String.valueOf(config.getOrElse("mysql.host", "localhost"));
        String port = String.valueOf(config.getOrElse("mysql.port", "3306"));
        String database = String.valueOf(config.getOrElse("mysql.database", "database"));
        String username = String.valueOf(config.getOrElse("mysql.username", "username"));
        String password = String.valueOf(config.getOrElse("mysql.password", "password"));

        // Times are in milliseconds; a keepalive of 0 means it is derived further down from the
        // lifetime.
        int maxPool = config.getOrElse("pool.maximum_pool_size", 10);
        int minIdle = config.getOrElse("pool.minimum_idle", 2);
        int connectionTimeoutMs = config.getOrElse("pool.connection_timeout_ms", 30000);
        int maxLifetimeMs = config.getOrElse("pool.max_lifetime_ms", 1800000);
        int keepaliveMs = config.getOrElse("pool.keepalive_ms", 0);

        // The same base URL serves the probe and the pool. The probe appends its own timeouts with
        // '&', which works because the URL already holds a query string.
        String jdbcUrl = "jdbc:mysql://" + host + ":" + port + "/" + database
                + "?useUnicode=true&characterEncoding=UTF-8"
                + "&sslMode=PREFERRED&allowPublicKeyRetrieval=true";

        // Probe the server once with a short-lived connection to read wait_timeout.
        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
            try (Connection probe = DriverManager.getConnection(jdbcUrl + "&connectTimeout=10000&socketTimeout=10000", username, password);
                 Statement statement = probe.createStatement();
                 ResultSet rs = statement.executeQuery("SHOW SESSION VARIABLES LIKE 'wait_timeout'")) {
                if (rs.next()) {
                    // wait_timeout is reported in seconds, hence the factor 1000.
                    long waitTimeoutMs = rs.getLong("Value") * 1000L;
                    // Keeps the lifetime at least one minute below wait_timeout. Example:
                    // wait_timeout 600 gives 600000 ms and a limit of 540000, so a lifetime of
                    // 1800000 drops to 540000; with wait_timeout 28800 the limit is 28740000 and
                    // 1800000 stays. The adjusted value never goes below 30000 ms.
                    if (waitTimeoutMs > 0 && maxLifetimeMs > waitTimeoutMs - 60_000L) {
                        int adjusted = (int) Math.max(30_000L, waitTimeoutMs - 60_000L);
                        LOGGER.warn("MySQL wait_timeout ({}s) is too close to pool.max_lifetime_ms ({}ms) - using {}ms so MySQL never closes pooled connections first.",
                                waitTimeoutMs / 1000, maxLifetimeMs, adjusted);
                        maxLifetimeMs = adjusted;
                    }
                }
            }
        } catch (Exception ignored) {
            // Probe failed: keep the configured pool settings.
        }

        // Keepalive makes every pooled connection ping MySQL, so idle connections never hit wait_timeout.
        if (keepaliveMs == 0) {
            // Example: a lifetime of 540000 gives 270000, while 1800000 gives 900000, which is
            // capped at 300000. The result is clamped to between 30 seconds and 5 minutes.
            keepaliveMs = (int) Math.max(30_000L, Math.min(300_000L, maxLifetimeMs / 2L));
        }

        try {
            HikariConfig hikariConfig = new HikariConfig();
            hikariConfig.setPoolName("CoinSystem-MySQL");
            hikariConfig.setDriverClassName("com.mysql.cj.jdbc.Driver");
            hikariConfig.setJdbcUrl(jdbcUrl);
            hikariConfig.setUsername(username);
            hikariConfig.setPassword(password);
            // Sizes below 1 are raised to 1 so the pool can always hold a connection.
            hikariConfig.setMaximumPoolSize(Math.max(1, maxPool));
            hikariConfig.setMinimumIdle(Math.max(1, minIdle));
            hikariConfig.setConnectionTimeout(connectionTimeoutMs);
            hikariConfig.setMaxLifetime(maxLifetimeMs);
            // Keepalive is only applied when it is positive and shorter than the lifetime; a
            // negative setting, or one at or above the lifetime, leaves it unset.
            if (keepaliveMs > 0 && keepaliveMs < maxLifetimeMs) {
                hikariConfig.setKeepaliveTime(keepaliveMs);
            }
            // Enables driver-side prepared statement caching: up to 250 statements per connection,
            // each of at most 2048 characters of SQL.
            hikariConfig.addDataSourceProperty("cachePrepStmts", "true");
            hikariConfig.addDataSourceProperty("prepStmtCacheSize", "250");
            hikariConfig.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

            this.dataSource = new HikariDataSource(hikariConfig);
            // Borrowing and returning one connection proves the pool works before connect()
            // reports success; a failure lands in the catch below.
            try (Connection verify = this.dataSource.getConnection()) {
                return true;
            }
        } catch (Exception exception) {
            CoinSystem.setStartupFailed(false, "MySQL pool could not be created, fallback is SQLite: "
                    + exception.getMessage());
            // Closes a pool that was built but failed verification, so isConnected() reports false
            // afterwards.
            if (this.dataSource != null) {
                this.dataSource.close();
                this.dataSource = null;
            }
            return false;
        }
    }

    @Override
    public Connection borrowConnection() throws SQLException {
        // Throws instead of returning null when connect() failed or disconnect() ran. The field is
        // read once, since disconnect() may clear it meanwhile.
        HikariDataSource source = this.dataSource;
        if (source == null || source.isClosed()) {
            throw new SQLException("MySQL pool is not available");
        }
        return source.getConnection();
    }

    /**
     * Synchronized like connect(), so closing and building a pool never overlap; clearing the
     * field makes later borrowConnection() calls throw.
     */
    @Override
    public synchronized void disconnect() {
        if (this.dataSource != null) {
            this.dataSource.close();
            this.dataSource = null;
        }
    }

    @Override
    public boolean isConnected() {
        return this.dataSource != null && !this.dataSource.isClosed();
    }

    @Override
    public void createTables() {
        // Does nothing before a successful connect(), so no error is logged.
        if (!isConnected()) return;
        try (Connection connection = borrowConnection();
             Statement statement = connection.createStatement()) {
            // CREATE TABLE IF NOT EXISTS makes each statement a no-op on later starts; uuid is
            // unique, so each player has at most one row.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + getPlayerTable() + " (" +
                    "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY," +
                    "uuid VARCHAR(90) UNIQUE KEY," +
                    "minecraftName VARCHAR(90)," +
                    "balance DOUBLE DEFAULT 0," +
                    "updatedAt TIMESTAMP DEFAULT NOW() ON UPDATE NOW()," +
                    "createdAt TIMESTAMP DEFAULT NOW()" +
                    ")");

            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + getTransactionLogTable() + " (" +
                    "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY," +
                    "payer_uuid VARCHAR(90)," +
                    "payer_name VARCHAR(90)," +
                    "receiver_uuid VARCHAR(90)," +
                    "receiver_name VARCHAR(90)," +
                    "payed_coins DOUBLE DEFAULT 0," +
                    "createdAt TIMESTAMP DEFAULT NOW()" +
                    ")");

            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + getCacheLogTable() + " (" +
                    "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY," +
                    "player_uuid VARCHAR(90)," +
                    "player_name VARCHAR(90)," +
                    "log_type VARCHAR(90)," +
                    "database_coins DOUBLE DEFAULT 0," +
                    "cache_coins DOUBLE DEFAULT 0," +
                    "createdAt TIMESTAMP DEFAULT NOW()" +
                    ")");

            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + getUpdateCoinsLogTable() + " (" +
                    "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY," +
                    "admin_uuid VARCHAR(90)," +
                    "admin_name VARCHAR(90)," +
                    "receiver_uuid VARCHAR(90)," +
                    "receiver_name VARCHAR(90)," +
                    "transaction_type VARCHAR(90)," +
                    "updated_coins DOUBLE DEFAULT 0," +
                    "createdAt TIMESTAMP DEFAULT NOW()" +
                    ")");

            // Ledger rows are keyed by a unique tx_id of up to 24 characters, and each one names a
            // source and a target by type, id and name.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + getLedgerTable() + " (" +
                    "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY," +
                    "tx_id VARCHAR(24) UNIQUE KEY," +
                    "reason VARCHAR(40)," +
                    "status VARCHAR(20)," +
                    "source_type VARCHAR(20)," +
                    "source_id VARCHAR(90)," +
                    "source_name VARCHAR(90)," +
                    "target_type VARCHAR(20)," +
                    "target_id VARCHAR(90)," +
                    "target_name VARCHAR(90)," +
                    "amount DOUBLE DEFAULT 0," +
                    "tax DOUBLE DEFAULT 0," +
                    "server_id VARCHAR(90)," +
                    "context VARCHAR(255)," +
                    "createdAt TIMESTAMP DEFAULT NOW()" +
                    ")");
            // Indexes are created after their tables exist. On a rerun the existing index name
            // makes the statement fail, and that error is dropped like any other SQLException.
            createIndexIgnoringDuplicates(connection, "CREATE INDEX idx_coinsystem_tx_source ON " + getLedgerTable() + "(source_id)");
            createIndexIgnoringDuplicates(connection, "CREATE INDEX idx_coinsystem_tx_target ON " + getLedgerTable() + "(target_id)");
            createIndexIgnoringDuplicates(connection, "CREATE INDEX idx_coinsystem_player_balance ON " + getPlayerTable() + "(balance)");
            createIndexIgnoringDuplicates(connection, "CREATE INDEX idx_coinsystem_player_name ON " + getPlayerTable() + "(minecraftName)");

            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + getMetaTable() + " (" +
                    "meta_key VARCHAR(90) NOT NULL PRIMARY KEY," +
                    "meta_value VARCHAR(255)," +
                    "updatedAt TIMESTAMP DEFAULT NOW() ON UPDATE NOW()" +
                    ")");

            // Both account_uuid and name are unique, so two accounts cannot share a name.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + getAccountsTable() + " (" +
                    "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY," +
                    "account_uuid VARCHAR(90) UNIQUE KEY," +
                    "name VARCHAR(90) UNIQUE KEY," +
                    "type VARCHAR(20)," +
                    "owner_ref VARCHAR(180)," +
                    "balance DOUBLE DEFAULT 0," +
                    "updatedAt TIMESTAMP DEFAULT NOW() ON UPDATE NOW()," +
                    "createdAt TIMESTAMP DEFAULT NOW()" +
                    ")");

            // Delivery is tracked with delivered, delivered_by and a nullable deliveredAt; the
            // index on receiver_uuid and delivered below serves lookups of one receiver's rows by
            // that flag.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + getOfflinePaymentsTable() + " (" +
                    "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY," +
                    "tx_id VARCHAR(24)," +
                    "receiver_uuid VARCHAR(90)," +
                    "sender_name VARCHAR(90)," +
                    "amount DOUBLE DEFAULT 0," +
                    "delivered TINYINT DEFAULT 0," +
                    "delivered_by VARCHAR(90)," +
                    "deliveredAt TIMESTAMP NULL," +
                    "createdAt TIMESTAMP DEFAULT NOW()" +
                    ")");
            createIndexIgnoringDuplicates(connection, "CREATE INDEX idx_coinsystem_offp_recv ON " + getOfflinePaymentsTable() + "(receiver_uuid, delivered)");

            // Runs on every start and sets these money columns to DOUBLE DEFAULT 0, whatever type
            // they had before; a failing ALTER is dropped and the next one still runs.
            migrateColumnToDouble(connection, getPlayerTable(), "balance");
            migrateColumnToDouble(connection, getTransactionLogTable(), "payed_coins");
            migrateColumnToDouble(connection, getCacheLogTable(), "database_coins");
            migrateColumnToDouble(connection, getCacheLogTable(), "cache_coins");
            migrateColumnToDouble(connection, getUpdateCoinsLogTable(), "updated_coins");
        } catch (SQLException sqlException) {
            // Any failure outside the two helpers stops the remaining steps and is only logged;
            // callers get no signal.
            LOGGER.error("Failed to create MySQL tables", sqlException);
        }
    }

    /**
     * MODIFY redefines the whole column, so the DEFAULT 0 has to be restated; any SQLException is
     * dropped.
     */
    private void migrateColumnToDouble(Connection connection, String table, String column) {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("ALTER TABLE " + table + " MODIFY " + column + " DOUBLE DEFAULT 0");
        } catch (SQLException ignored) {
        }
    }

    /**
     * Every SQLException is swallowed, not just duplicate-index errors, so a failed index goes
     * unreported.
     */
    private void createIndexIgnoringDuplicates(Connection connection, String createIndexSql) {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(createIndexSql);
        } catch (SQLException ignored) {
        }
    }

    @Override
    public String getPlayerTable() {
        // The table names are fixed constants, concatenated straight into the DDL above.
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
        return "MySQL";
    }
}
