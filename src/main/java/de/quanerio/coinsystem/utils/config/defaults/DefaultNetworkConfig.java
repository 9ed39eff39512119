/*
 * Writes the default keys of the network JSON file, then saves it once. Each setting is paired
 * with a key whose last part starts with an underscore and holds plain-text help, because JSON
 * itself has no comments. A key is added only when its path is missing, so values the admin has
 * edited survive and a rerun after an upgrade only fills in new keys. Dotted paths such as
 * "network.redis.host" become nested sections. A failed save is reported on the console instead of
 * being thrown to the caller.
 */
package de.quanerio.coinsystem.utils.config.defaults;

import de.quanerio.coinsystem.CoinSystem;
import com.electronwill.nightconfig.core.file.FileConfig;
import de.quanerio.coinsystem.utils.config.defaults.interfaces.CoinDefaultConfig;

import java.util.function.BiConsumer;

import org.bukkit.Bukkit;

/**
 * Default values for <code>network.json</code>. Only the network layer lives
 * here; database / inventories are split into their own files.
 */
public class DefaultNetworkConfig implements CoinDefaultConfig {

    @Override
    public void generateDefaultValues() {
        // The lambda below writes into this FileConfig instance, and the same instance is saved at
        // the end.
        FileConfig config = CoinSystem.getNetworkFileConfig();

        // Skips paths that are already present, so existing user values, including the help texts,
        // are never replaced by defaults.
        BiConsumer<String, Object> setIfAbsent = (path, value) -> {
            if (!config.contains(path)) config.add(path, value);
        };

        // Help keys are stored as ordinary string values next to the settings they describe, and
        // they are filled in the same way as the settings.
        setIfAbsent.accept("network._comment", "Cross-server / network settings. IMPORTANT: requires MySQL (shared by ALL servers) AND a reachable Redis server. SQLite does NOT work across a network.");

        // Network mode is off by default, so a fresh install starts in single-server mode and
        // needs no Redis.
        setIfAbsent.accept("network.enabled", false);
        setIfAbsent.accept("network._enabled", "true = Network-Safe Mode: forces the Write-Through cache (every coin write goes straight to the database atomically, the cache is never blindly overwritten -> no coin loss/dupe when switching servers) and REQUIRES a successful Redis connection at startup (no Redis = the plugin will not start in network mode). false = classic single-server mode with the Write-Back cache (default).");
        setIfAbsent.accept("network.cache_ttl_seconds", 5);
        setIfAbsent.accept("network._cache_ttl_seconds", "How long (seconds) a read balance is cached locally before it is reloaded from the database. Keep it small (e.g. 5) as a safety net on top of the instant Redis sync. Only relevant when enabled=true.");
        // The default is an empty string; filling in a generated name is not done here.
        setIfAbsent.accept("network.server_id", "");
        setIfAbsent.accept("network._server_id", "Unique name of this server (e.g. 'lobby-1'), shown in the startup banner and used in cross-server messages/logs. Leave empty to auto-generate a unique name once (it is then saved back here so it stays stable across restarts).");

        setIfAbsent.accept("network.redis._comment", "Redis connection used for INSTANT synchronization between servers + cross-server /pay notifications. Required while network.enabled is true.");
        setIfAbsent.accept("network.redis.host", "localhost");
        // 6379 is the standard Redis port.
        setIfAbsent.accept("network.redis.port", 6379);
        setIfAbsent.accept("network.redis.ssl", false);
        setIfAbsent.accept("network.redis._ssl", "Enable TLS/SSL. Required for managed/cloud Redis or any endpoint behind a TLS proxy (often port 443). When on, the server name (SNI) is sent automatically so SNI-routed proxies work. If you get 'Unknown reply: H', this needs to be true.");
        setIfAbsent.accept("network.redis.user", "");
        setIfAbsent.accept("network.redis._user", "Redis 6+ ACL username. Leave empty for the default user / password-only auth.");
        setIfAbsent.accept("network.redis.password", "");
        setIfAbsent.accept("network.redis._password", "Leave empty if the Redis server does not require authentication.");
        setIfAbsent.accept("network.redis.channel", "coinsystem");
        setIfAbsent.accept("network.redis._channel", "Pub/Sub channel name. Set it identically on ALL servers, otherwise they will not see each other.");

        setIfAbsent.accept("network.presence._comment", "On-demand server discovery used by /cnet status and /cnet transport. There is NO background heartbeat: a short request/response round only runs when an admin executes the command.");
        // Both timeouts are in milliseconds: the presence ping waits 1200 ms and the transport
        // acknowledgement waits 3000 ms.
        setIfAbsent.accept("network.presence.ping_timeout_ms", 1200);
        setIfAbsent.accept("network.presence._ping_timeout_ms", "How long (ms) /cnet status waits for other servers to answer the presence ping before it renders the list. Higher = catches slower servers but the command feels slower.");
        setIfAbsent.accept("network.transport.ack_timeout_ms", 3000);
        setIfAbsent.accept("network.transport._ack_timeout_ms", "How long (ms) /cnet transport waits on the NEW channel for the other servers to confirm the switch, before reporting the result to the admin.");
        setIfAbsent.accept("network.status.page_size", 8);
        setIfAbsent.accept("network.status._page_size", "How many servers /cnet status shows per page. Use /cnet status <page> to page through more.");

        // Saving once after all additions writes the file a single time. Throwable is caught so
        // that a write error only prints a message in red (the §c colour code) rather than
        // breaking the caller.
        try {
            config.save();
        } catch (Throwable t) {
            Bukkit.getConsoleSender().sendMessage("§cError on network.json save: " + t.getMessage());
        }
    }
}
