/*
 * Adds any missing database defaults to the shared database FileConfig and then saves it: the
 * backend type, MySQL connection fields and connection-pool limits. Every value goes through
 * setIfAbsent, so keys already present, such as edited credentials, keep their values on every
 * run.
 */
package de.quanerio.coinsystem.utils.config.defaults;

import de.quanerio.coinsystem.CoinSystem;
import com.electronwill.nightconfig.core.file.FileConfig;
import de.quanerio.coinsystem.utils.config.defaults.interfaces.CoinDefaultConfig;

import java.util.function.BiConsumer;

import org.bukkit.Bukkit;

public class DefaultDatabaseConfig implements CoinDefaultConfig {

    /**
     * Nur Defaults, die noch NICHT existieren ergänzen.
     */
    @Override
    public void generateDefaultValues() {

        FileConfig config = CoinSystem.getDatabaseFileConfig();

        BiConsumer<String, Object> setIfAbsent = (path, value) -> {
            if (!config.contains(path)) {
                config.add(path, value);
            }
        };

        setIfAbsent.accept("type", "sqlite");
        setIfAbsent.accept("mysql.host", "localhost");
        // The port is stored as the string 3306, unlike the integer pool values, so the file holds
        // it as text.
        setIfAbsent.accept("mysql.port", "3306");
        setIfAbsent.accept("mysql.database", "database");
        setIfAbsent.accept("mysql.username", "username");
        setIfAbsent.accept("mysql.password", "password");
        setIfAbsent.accept("pool.maximum_pool_size", 10);
        setIfAbsent.accept("pool.minimum_idle", 2);
        setIfAbsent.accept("pool.connection_timeout_ms", 30000);
        setIfAbsent.accept("pool.max_lifetime_ms", 1800000);
        setIfAbsent.accept("pool.keepalive_ms", 0);

        // Save failures are caught and only reported on the console; they never reach the caller.
        try {
            config.save();
        } catch (Throwable t) {
            Bukkit.getConsoleSender().sendMessage("§cError on database.json save: " + t.getMessage());
        }
    }
}
