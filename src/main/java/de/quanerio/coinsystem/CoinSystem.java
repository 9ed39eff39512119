package de.quanerio.coinsystem;

import de.quanerio.coinsystem.api.CoinSystemAPI;
import de.quanerio.coinsystem.api.CoinSystemAPIImpl;
import de.quanerio.coinsystem.api.logs.LogRetention;
import de.quanerio.coinsystem.api.logs.ledger.TransactionLedger;
import de.quanerio.coinsystem.commands.enums.Commands;
import de.quanerio.coinsystem.commands.executors.AccountCommandExecutor;
import de.quanerio.coinsystem.commands.executors.BankCommandExecutor;
import de.quanerio.coinsystem.commands.executors.CoinsCommandExecutor;
import de.quanerio.coinsystem.commands.executors.LogsCommandExecutor;
import de.quanerio.coinsystem.commands.executors.NetworkCommandExecutor;
import de.quanerio.coinsystem.commands.executors.PayCommandExecutor;
import de.quanerio.coinsystem.commands.executors.TopCoinsCommandExecutor;
import de.quanerio.coinsystem.commands.executors.UpdateCoinsCommandExecutor;
import de.quanerio.coinsystem.commands.executors.WithdrawCommandExecutor;
import net.jodah.expiringmap.ExpirationPolicy;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.FileConfig;
import de.quanerio.coinsystem.listeners.player.OfflinePaymentJoinListener;
import de.quanerio.coinsystem.listeners.player.PlayerInteractListener;
import de.quanerio.coinsystem.listeners.player.PlayerJoinListener;
import de.quanerio.coinsystem.listeners.player.PlayerQuitListener;
import de.quanerio.coinsystem.utils.CoinFunctions;
import de.quanerio.coinsystem.utils.accounts.AccountManager;
import de.quanerio.coinsystem.utils.cache.CacheHelper;
import de.quanerio.coinsystem.utils.cache.LeaderboardCache;
import de.quanerio.coinsystem.utils.cache2.BalanceCache;
import de.quanerio.coinsystem.utils.cache2.BalanceCacheFactory;
import de.quanerio.coinsystem.utils.config.ConfigOrder;
import de.quanerio.coinsystem.utils.config.defaults.DefaultCommandConfig;
import de.quanerio.coinsystem.utils.config.defaults.DefaultConfig;
import de.quanerio.coinsystem.utils.config.defaults.DefaultDatabaseConfig;
import de.quanerio.coinsystem.utils.config.defaults.DefaultInventoriesConfig;
import de.quanerio.coinsystem.utils.config.defaults.DefaultLanguageConfig;
import de.quanerio.coinsystem.utils.config.defaults.DefaultNetworkConfig;
import de.quanerio.coinsystem.utils.config.migration.SplitConfigMigrator;
import de.quanerio.coinsystem.utils.config.types.ConfigType;
import de.quanerio.coinsystem.utils.config.versions.CommandsConfigVersion;
import de.quanerio.coinsystem.utils.config.versions.ConfigVersion;
import de.quanerio.coinsystem.utils.interest.InterestService;
import de.quanerio.coinsystem.utils.inventories.account.AccountInfoInventoryListener;
import de.quanerio.coinsystem.utils.inventories.logs.admin.cache.CacheLogInventoryListener;
import de.quanerio.coinsystem.utils.inventories.logs.admin.updatecoins.UpdateCoinsLogInventoryListener;
import de.quanerio.coinsystem.utils.inventories.logs.payments.PaymentsLogInventoryListener;
import de.quanerio.coinsystem.utils.logging.LedgerLogFile;
import de.quanerio.coinsystem.utils.mysql.CoinExecutor;
import de.quanerio.coinsystem.utils.mysql.DatabaseManager;
import de.quanerio.coinsystem.utils.mysql.MySQLManager;
import de.quanerio.coinsystem.utils.mysql.SQLiteManager;
import de.quanerio.coinsystem.utils.network.NetworkSync;
import de.quanerio.coinsystem.utils.network.RedisManager;
import de.quanerio.coinsystem.utils.offline.OfflinePaymentQueue;
import de.quanerio.coinsystem.utils.placeholderapi.PlaceHolders;
import de.quanerio.coinsystem.utils.vault.Economy_CoinSystem;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatColor;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main class for the CoinSystem plugin.
 * This class is responsible for initializing and managing core functionalities
 * such as configuration loading, database setup, caching, and command registration.
 */
public class CoinSystem extends JavaPlugin {

    // Keep the key order of all loaded configs as written.
    static {
        // Runs once when the class loads, before onEnable() builds any FileConfig, so every config
        // created later keeps its keys in file order.
        Config.setInsertionOrderPreserved(true);
    }

    /**
     * Singleton instance of the CoinSystem plugin.
     */
    private static CoinSystem instance;
    /**
     * Stays null until startup() reaches the database step. onDisable() checks for null before
     * use.
     */
    private static DatabaseManager databaseManager;

    /**
     * Flag indicating if the startup process has failed.
     */
    public static boolean failedStartup = false;

    /**
     * List to store messages related to startup issues.
     */
    private static final ArrayList<String> startupMessages = new ArrayList<>();

    /**
     * The current server locale (e.g., "en_US").
     */
    public String locale;

    /**
     * The latest version of the main config schema, taken from {@link ConfigVersion}.
     */
    private static String lastConfigVersion;

    /**
     * The expected latest schema version of the commands.json file.
     */
    private static String lastCommandConfigVersion;

    /**
     * Flag to enable debug mode, which prints more detailed information to the console.
     */
    public static boolean debugMode = false;

    /**
     * Configuration file for language settings.
     */
    public static FileConfig languageFileConfig;

    /**
     * Main configuration file.
     */
    public static FileConfig fileConfig;

    /**
     * Configuration file for commands (commands.json).
     */
    public static FileConfig commandFileConfig;

    /**
     * Configuration file for database settings.
     */
    public static FileConfig databaseFileConfig;

    /**
     * Configuration file for inventory layouts.
     */
    public static FileConfig inventoryFileConfig;

    /**
     * Helper for caching balance information to reduce database queries.
     */
    public static CacheHelper cacheHelper;

    /**
     * Cache for leaderboard data.
     */
    private static LeaderboardCache leaderboardCache;

    /**
     * Configured expiration policy for the cache.
     */
    public static ExpirationPolicy expirationPolicy = ExpirationPolicy.CREATED;

    /**
     * Flag indicating if the caching system is active.
     */
    public static boolean isCacheActive = false;

    /**
     * Maximum number of entries in the cache.
     */
    public int maxCacheSize;

    /**
     * Configuration file for network mode (network.json).
     */
    public static FileConfig networkFileConfig;

    /**
     * Flag indicating if the plugin is running in network mode (cross-server sync).
     */
    public static boolean networkMode = false;

    /**
     * Unique ID of this server within the network.
     */
    public static String serverId = "";

    /**
     * Balance cache created by {@link BalanceCacheFactory}.
     */
    private static BalanceCache balanceCache;

    /**
     * Account manager, primary access point for balance operations.
     */
    private static AccountManager accountManager;

    /**
     * Periodic interest scheduler (active only if {@link #fileConfig}
     * {@code settings.economy.interest.enabled} is true).
     */
    private static InterestService interestService;

    /**
     * Redis manager for network mode.
     */
    private static RedisManager redisManager;

    /**
     * Network-aware change broadcaster.
     */
    private static NetworkSync networkSync;

    /**
     * Called when the plugin is enabled.
     * Initializes the plugin instance, versions, and performs startup tasks.
     */
    @Override
    public void onEnable() {
        // Set before startup() so that code reached from startup() through getInstance() already
        // sees this plugin.
        instance = this;

        // Determine the latest config versions from the ConfigVersion/CommandsConfigVersion enums.
        lastConfigVersion = ConfigVersion.values()[ConfigVersion.values().length - 1].getVersion();
        // The newest version is taken as the last declared enum constant, so new versions must be
        // appended at the end of ConfigVersion and CommandsConfigVersion. An empty enum would
        // throw ArrayIndexOutOfBoundsException here.
        lastCommandConfigVersion = CommandsConfigVersion.values()[CommandsConfigVersion.values().length - 1].getVersion();

        startup();
        sendStartupMessage();

        // If the network mode demands Redis but connecting failed, the plugin must not continue.
        if (networkStartupAborted) {
            // The plugin is disabled before the API, Vault, PlaceholderAPI or commands are
            // registered.
            Bukkit.getConsoleSender().sendMessage("§c[CoinSystem] Disabling plugin: network mode is enabled but Redis is unreachable.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // The API and the Vault provider are only registered if startup succeeded
        // (DB connected, no startup errors).
        boolean economyUsable = databaseManager != null && databaseManager.isConnected() && !isFailedStartup();
        // Both the API and Vault need a connected database and no recorded startup error.
        // Otherwise other plugins would see balances that cannot be stored.
        if (!economyUsable) {
            Bukkit.getConsoleSender().sendMessage("§c[CoinSystem] Startup incomplete - the API and the Vault economy provider stay unregistered so no other plugin trades on empty balances.");
        } else {
            // Register the plugin's API.
            Bukkit.getServicesManager().register(CoinSystemAPI.class, new CoinSystemAPIImpl(), this, ServicePriority.Normal);

            // Optionally register as a Vault Economy provider.
            boolean useVault = getFileConfig().getOrElse("settings.vault.enable", true);
            // Vault is used only when the config allows it (true by default) and the Vault plugin
            // is present.
            if (useVault && Bukkit.getPluginManager().getPlugin("Vault") != null) {
                Bukkit.getServicesManager().register(Economy.class, new Economy_CoinSystem(), this, ServicePriority.Normal);
                Bukkit.getConsoleSender().sendMessage("§6[CoinSystem] §aVault economy provider registered");
            }
        }

        // PlaceholderAPI is registered regardless of the startup state.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // PlaceholderAPI is registered even after a failed startup, as long as the network
            // abort above did not return.
            new PlaceHolders(this).register();
        }

        // Register the commands through the CommandMap so the names from commands.json
        // apply; if the CommandMap is not reachable, bind the plugin.yml commands instead.
        // With settings.use_commands off neither happens.
        if (fileConfig.getOrElse("settings.use_commands", true) && !registerCommandsViaCommandMap()) {
            registerExecutors();
        }
    }

    /**
     * Registers all commands declared in the {@link Commands} enum under their
     * (customizable) commands.json name.
     *
     * @return false if the CommandMap could not be resolved - in that case the
     *         plugin.yml executors will be used instead.
     */
    private boolean registerCommandsViaCommandMap() {
        CommandMap commandMap = resolveCommandMap();
        if (commandMap == null) {
            Bukkit.getConsoleSender().sendMessage(
                "§c[CoinSystem] CommandMap not reachable, falling back to setExecutor. Command names from commands.json will not apply.");
            return false;
        }

        // The plugin.yml entries of this plugin are removed first, so the Commands entries below
        // are the ones that end up bound.
        unregisterPluginCommands(commandMap);

        for (Commands command : Commands.values()) {
            // An entry whose commands.json name is null or empty is skipped and never registered.
            if (command == null || command.getCommand() == null || command.getCommand().isEmpty()) {
                continue;
            }
            try {
                // getClassFrom() must name a subclass of Command with a no-argument constructor. A
                // failure is logged and only that command is skipped; the loop goes on.
                commandMap.register(command.getCommand(),
                    (Command) command.getClassFrom().getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "Failed to register command /" + command.getCommand(), e);
            }
        }

        // Returns true even if single commands failed above, so the setExecutor fallback runs only
        // when the CommandMap itself is missing.
        Bukkit.getConsoleSender().sendMessage("§a[CoinSystem] Commands registered via CommandMap.");
        return true;
    }

    /**
     * Resolves the server's {@link CommandMap} via a {@code getCommandMap()}
     * method or, as a fallback, by searching the (possibly inherited)
     * {@code commandMap} field of the server class.
     */
    private CommandMap resolveCommandMap() {
        try {
            // A public getCommandMap() on the server class is tried first. Any exception,
            // including a missing method, falls through to the field search.
            return (CommandMap) Bukkit.getServer().getClass().getMethod("getCommandMap")
                .invoke(Bukkit.getServer());
        } catch (Exception ignored) {
            // Fall back to direct reflection below.
        }

        Class<?> clazz = Bukkit.getServer().getClass();
        // The field may be declared on a superclass, so each class up the hierarchy is checked.
        // Any error other than a missing field stops the search with null.
        while (clazz != null) {
            try {
                Field field = clazz.getDeclaredField("commandMap");
                field.setAccessible(true);
                return (CommandMap) field.get(Bukkit.getServer());
            } catch (NoSuchFieldException ignored) {
                clazz = clazz.getSuperclass();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Called when the plugin is disabled.
     * Performs cleanup and resource release.
     */
    @Override
    public void onDisable() {
        // The leaderboard stops first. The interest scheduler stops next, before the balance cache.
        if (leaderboardCache != null) {
            leaderboardCache.shutdown();
        }
        // Interest-Scheduler VOR dem Cache stoppen, damit kein Tick mehr
        // Balances veraendert.
        if (interestService != null) {
            interestService.shutdown();
            interestService = null;
        }
        // The cache is flushed here, before the worker pool stops and the database disconnects
        // further down, so pending balances can still reach the database.
        if (balanceCache != null) {
            balanceCache.shutdown();
            balanceCache.flushAll();
        }
        if (networkSync != null) {
            networkSync.shutdown();
        }
        if (redisManager != null) {
            redisManager.shutdown();
        }
        // Worker-Pool runterfahren
        CoinExecutor.shutdown();
        // databaseManager is null if startup() never reached the connection step, and disconnect
        // runs only on a live connection.
        if (databaseManager != null && databaseManager.isConnected()) {
            databaseManager.disconnect();
        }
        // Ledger-Logdatei schliessen.
        LedgerLogFile.close();
        // Schliesst alle FileConfig-Instanzen (except language json)
        Arrays.stream(ConfigType.values())
                .forEach(configType -> configType.getFileConfig().close());
    }

    /**
     * Contains the startup logic for the plugin.
     * Handles configuration loading, versioning, and initializing subsystems.
     */
    private void startup() {

        // Some beautiful text:
        Bukkit.getConsoleSender().sendMessage(generateHsbStartupNameColor(getName() + ", Coin API Plugin for Spigot, Paper, Folia Server"));
        Bukkit.getConsoleSender().sendMessage("");

        Bukkit.getConsoleSender().sendMessage(generateHsbStartupColor("Checking files"));
        File datafolder = getDataFolder();
        if (!datafolder.exists()) {
            datafolder.mkdirs();
            Bukkit.getConsoleSender().sendMessage("§a+ /" + datafolder.getName());
        }

        File logs = new File(getDataFolder() + "/logs");
        if (!logs.exists()) {
            logs.mkdirs();
            Bukkit.getConsoleSender().sendMessage("§a+ /logs");
        }

        fileConfig = ConfigType.NORMAL.getFileConfig();
        databaseFileConfig = ConfigType.DATABASE.getFileConfig();
        inventoryFileConfig = ConfigType.INVENTORIES.getFileConfig();

        // Aufteilung der frueheren config.json:
        // vor den Default*-Werten laden, damit verschobene bestehende Werte
        // in ihre neue Datei uebernommen werden.
        fileConfig.load();
        databaseFileConfig.load();
        inventoryFileConfig.load();
        // The migrator receives all three configs already loaded. The Default* generators run only
        // afterwards, so values that were moved keep what the user set.
        SplitConfigMigrator.migrate(fileConfig, databaseFileConfig, inventoryFileConfig);

        new DefaultConfig().generateDefaultValues();
        new DefaultDatabaseConfig().generateDefaultValues();
        new DefaultInventoriesConfig().generateDefaultValues();

        // Normalize the configs, then save them.
        ConfigOrder.normalize(fileConfig);
        ConfigOrder.normalize(databaseFileConfig);
        ConfigOrder.normalize(inventoryFileConfig);

        // Saving after normalize writes the normalized key order back to disk.
        fileConfig.save();
        databaseFileConfig.save();
        inventoryFileConfig.save();


        // Network config is written even when network mode is disabled, so
        // operators get the template, modify it, flip `network.enabled` to
        // true and restart.
        networkFileConfig = ConfigType.NETWORK.getFileConfig();
        networkFileConfig.load();
        new DefaultNetworkConfig().generateDefaultValues();
        ConfigOrder.normalize(networkFileConfig);
        networkFileConfig.save();

        networkMode = networkFileConfig.getOrElse("network.enabled", false);
        if (networkMode) {
            // serverId is resolved only in network mode. In single-server mode it stays "".
            serverId = resolveServerId();
        }

        locale = fileConfig.getOrElse("settings.locale", "en_US");
        languageFileConfig = FileConfig.builder(getDataFolder() + "/locale/" + locale + "/translations.json")
                .sync()
                .preserveInsertionOrder()
                .build();
        // The language file lives in this folder, so the folder is created before the load()
        // below.
        File languageDataFolder = new File(getDataFolder() + "/locale/" + locale);
        if (!languageDataFolder.exists()) {
            languageDataFolder.mkdirs();
            Bukkit.getConsoleSender().sendMessage("§aCreated /locale/" + languageDataFolder.getName());
        }
        getLanguageFileConfig().load();
        new DefaultLanguageConfig().generateDefaultValues();
        getLanguageFileConfig().save();

        isCacheActive = fileConfig.getOrElse("settings.cache.activate", false);
        debugMode = fileConfig.getOrElse("settings.debug", false);
        maxCacheSize = fileConfig.getOrElse("settings.cache.max_size", 0);
        // Out-of-range sizes fall back to 10000, for example 0 → 10000 and -5 → 10000.
        if (maxCacheSize <= 0 || maxCacheSize >= Integer.MAX_VALUE) maxCacheSize = 10000;

        // cacheHelper is only created when the cache is active, otherwise getCacheHelper() returns
        // null.
        if (isCacheActive) cacheHelper = new CacheHelper();

        Bukkit.getConsoleSender().sendMessage(generateHsbStartupColor("Cache"));
        String statusValue = isCacheActive ? "§aActivated" : "§cDeactivated";
        Bukkit.getConsoleSender().sendMessage("§7Status » " + statusValue);
        if (isCacheActive) {
            int expireValue = getFileConfig().getOrElse("settings.cache.expire_renew_time_in_seconds", 300);
            // A null result from intToLeftOverString is shown as "Disabled".
            String expireFancy = CoinFunctions.intToLeftOverString(expireValue) != null ? CoinFunctions.intToLeftOverString(expireValue) : "§cDisabled";
            Bukkit.getConsoleSender().sendMessage("§7Refresh » §6" + expireFancy);

            // The policy is only read when the cache is active. Otherwise expirationPolicy keeps
            // its CREATED default.
            expirationPolicy = readExpirationPolicy();
            Bukkit.getConsoleSender().sendMessage("§7ExpirationPolicy » §6" + expirationPolicy.name());

            if (maxCacheSize > 0 && maxCacheSize < Integer.MAX_VALUE) {
                Bukkit.getConsoleSender().sendMessage("§7MaxSize » §6" + maxCacheSize);
            }
        }

        // commands.json is loaded and filled with defaults before listCommands() walks the
        // Commands entries.
        commandFileConfig = ConfigType.COMMAND.getFileConfig();
        commandFileConfig.load();
        new DefaultCommandConfig().generateDefaultValues();
        ConfigOrder.normalize(commandFileConfig);
        commandFileConfig.save();

        // Listener registrieren
        registerListener();

        // Befehle auflisten
        listCommands();

        // The worker pool is sized like the database connection pool, 10 by default.
        int dbPoolSize = databaseFileConfig.getOrElse("pool.maximum_pool_size", 10);

        // CoinExecutor vor der Datenbankverbindung starten, damit die
        // nachfolgenden DB-Operationen den Pool benutzen koennen.
        CoinExecutor.start(dbPoolSize);

        // Datenbankverbindung herstellen
        String dbType = databaseFileConfig.getOrElse("type", "sqlite").toLowerCase();
        if (dbType.equals("mysql")) {
            databaseManager = new MySQLManager();
            if (!databaseManager.connect()) {
                // A failed MySQL connection falls back to SQLite. dbType is reset so the status
                // line below shows the type really in use.
                Bukkit.getConsoleSender().sendMessage("§6Info » MySQL connection failed. Falling back to SQLite");
                databaseManager = new SQLiteManager();
                databaseManager.connect();
                dbType = "sqlite";
            }
        } else {
            databaseManager = new SQLiteManager();
            // The result of the SQLite connect is not checked here. isConnected() below decides
            // whether tables, the leaderboard and the purges are set up.
            databaseManager.connect();
            dbType = "sqlite";
        }

        if (databaseManager.isConnected()) {
            databaseManager.createTables();

            // Der Leaderboard-Cache haelt mindestens 100 Eintraege.
            int leaderboardSize = Math.max(fileConfig.getOrElse("settings.command_top_coins.size", 10), 100);
            int refresh = fileConfig.getOrElse("settings.leaderboard.cache_seconds", 60);
            leaderboardCache = new LeaderboardCache(refresh, leaderboardSize);

            // Retention-Aufraeumen beim Start: alte Warteschlangen-Eintraege und
            // Transaktionsprotokoll-Eintraege asynchron entfernen.
            OfflinePaymentQueue.purgeOldAsync(fileConfig.getOrElse("settings.offline_payments.retention_days", 30));
            TransactionLedger.purgeOldAsync(
                fileConfig.getOrElse("settings.logs.ledger_retention_days", 0));
            // Alte Log-Eintraege asynchron aufraeumen.
            LogRetention.purgeOldAsync();
        }

        Bukkit.getConsoleSender().sendMessage(generateHsbStartupColor("Database"));
        boolean databaseConnected = databaseManager.isConnected();
        String statusDatabaseValue = databaseConnected ? "§aConnected ( Typ: " + dbType + " )" : "§cNot connected";
        Bukkit.getConsoleSender().sendMessage("§7Status » " + statusDatabaseValue);

        // Redis-Netzwerk + Cache + AccountManager hochfahren.
        if (networkMode) {
            redisManager = new RedisManager(networkFileConfig);
            if (redisManager.connect()) {
                networkSync = new NetworkSync(redisManager, serverId);
                redisManager.setNetworkSync(networkSync);
            } else {
                // Ohne erreichbares Redis wird der Start im Network-Mode abgebrochen.
                String redisHost = String.valueOf(networkFileConfig.getOrElse("network.redis.host", "localhost"));
                Object redisPort = networkFileConfig.get("network.redis.port");
                // The failure is recorded through setStartupFailed(), so sendStartupMessage()
                // lists it. The flag below makes onEnable() disable the plugin. networkSync stays
                // null.
                setStartupFailed(true, "§cNetwork mode is enabled but Redis at " + redisHost + ":" + redisPort
                    + " is unreachable. The server will not start in network mode. Fix network.redis.* or set network.enabled = false.");
                networkStartupAborted = true;
            }
        }

        // BalanceCache + AccountManager immer erzeugen, auch im Single-Server-Mode.
        balanceCache = BalanceCacheFactory.create();
        accountManager = new AccountManager();

        // Optionaler Zins-Scheduler.
        if (fileConfig.getOrElse("settings.economy.interest.enabled", false)) {
            // The interval is read through readConfigLong, so a whole number loaded as Integer or
            // Long both work. A non-number gives 60.
            long intervalMinutes = readConfigLong("settings.economy.interest.interval_minutes", 60L);
            interestService = new InterestService(intervalMinutes);
        }

        Bukkit.getConsoleSender().sendMessage(generateHsbStartupColor("Network"));
        if (!networkMode) {
            Bukkit.getConsoleSender().sendMessage("§7Status » §cDeactivated (single-server)");
            Bukkit.getConsoleSender().sendMessage("§7Cache » §6" + balanceCache.displayName());
        } else {
            Bukkit.getConsoleSender().sendMessage("§7Status » §aActivated");
            Bukkit.getConsoleSender().sendMessage("§7Server » §6" + serverId);
            Bukkit.getConsoleSender().sendMessage("§7Cache » §6" + balanceCache.displayName());
            // The TTL is only printed here. It is not passed on by this class.
            int ttl = networkFileConfig.getOrElse("network.cache_ttl_seconds", 5);
            Bukkit.getConsoleSender().sendMessage("§7TTL » §6" + ttl + "s");
            boolean redisUp = redisManager != null && redisManager.isRunning();
            String channel = String.valueOf(networkFileConfig.getOrElse("network.redis.channel", "coinsystem"));
            Bukkit.getConsoleSender().sendMessage("§7Redis » " + (redisUp
                    ? "§aConnected §7(channel: §6" + channel + "§7)"
                    : "§cNot connected"));
        }
    }

    /**
     * Liest {@code settings.cache.expiration_policy}. Ein ungueltiger Wert
     * wird in der Konsole gemeldet und durch CREATED ersetzt.
     */
    private ExpirationPolicy readExpirationPolicy() {
        String configured = String.valueOf(getFileConfig().getOrElse("settings.cache.expiration_policy", "CREATED")).trim();
        try {
            // Locale.ROOT keeps the upper-casing independent of the server locale. For example
            // "created" becomes CREATED.
            return ExpirationPolicy.valueOf(configured.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            Bukkit.getConsoleSender().sendMessage("§c[CoinSystem] Unknown settings.cache.expiration_policy '" + configured
                + "' - using CREATED. Valid values: " + Arrays.toString(ExpirationPolicy.values()));
            return ExpirationPolicy.CREATED;
        }
    }

    /** Returns the server's stable identity. Generates and persists a random one on first network startup. */
    private String resolveServerId() {
        String id = String.valueOf(networkFileConfig.getOrElse("network.server_id", "")).trim();
        if (id.isEmpty()) {
            // "server-" plus the first 6 hex characters of a random UUID gives a 13-character id.
            // It is saved so that restarts keep the same id.
            id = "server-" + UUID.randomUUID().toString().substring(0, 6);
            networkFileConfig.set("network.server_id", id);
            networkFileConfig.save();
        }
        return id;
    }

    /**
     * Switches the Redis pub/sub channel at runtime: updates the live
     * {@link RedisManager} and persists the new name into
     * {@code network.json}.
     */
    public static void applyChannelSwitch(String newChannel) {
        // A null or empty channel is ignored, and neither the live channel nor the file changes.
        if (newChannel == null || newChannel.isEmpty()) return;
        if (redisManager != null) {
            // The live channel switches first. If saving fails below, it is only reported, and the
            // running channel stays switched.
            redisManager.setChannel(newChannel);
        }
        if (networkFileConfig != null) {
            networkFileConfig.set("network.redis.channel", newChannel);
            try {
                networkFileConfig.save();
            } catch (Throwable t) {
                Bukkit.getConsoleSender().sendMessage("§cError saving network.json channel: " + t.getMessage());
            }
        }
    }

    /**
     * Registers all necessary event listeners for the plugin.
     */
    private void registerListener() {
        Bukkit.getPluginManager().registerEvents(new PlayerJoinListener(), this);
        Bukkit.getPluginManager().registerEvents(new PlayerQuitListener(), this);
        Bukkit.getPluginManager().registerEvents(new PaymentsLogInventoryListener(), this);
        Bukkit.getPluginManager().registerEvents(new UpdateCoinsLogInventoryListener(), this);
        Bukkit.getPluginManager().registerEvents(new CacheLogInventoryListener(), this);
        Bukkit.getPluginManager().registerEvents(new AccountInfoInventoryListener(), this);
        Bukkit.getPluginManager().registerEvents(new PlayerInteractListener(), this);
        Bukkit.getPluginManager().registerEvents(new OfflinePaymentJoinListener(), this);
    }

    /**
     * Lists all plugin commands with their permissions.
     * Uses reflection to access the server's CommandMap.
     */
    private void listCommands() {
        Bukkit.getConsoleSender().sendMessage(generateHsbStartupColor("Commands"));
        boolean useCommands = fileConfig.getOrElse("settings.use_commands", true);
        String statusCommandsValue = useCommands ? "§aActivated" : "§cDeactivated";
        Bukkit.getConsoleSender().sendMessage("§7Status » " + statusCommandsValue);

        // Falls Commands ausgeschaltet sind, nicht weitermachen
        if (!useCommands)
            return;

        try {
            // This method only lists commands for the console. The actual binding happens later in
            // onEnable(). The field is looked up on the concrete server class only.
            Field commandMapField = Bukkit.getServer().getClass().getDeclaredField("commandMap");
            commandMapField.setAccessible(true);

            CommandMap commandMap = (CommandMap) commandMapField.get(Bukkit.getServer());

            for (Commands command : Commands.values()) {
                if (command == null || command.getCommand() == null || command.getCommand().equalsIgnoreCase("")) {
                    continue;
                }
                String perm = (command.getPermission() != null) ? "§c(§4" + command.getPermission() + "§c)" : "§2(§aNo permission§2)";
                try {
                    // The lookup tries the enum constant name first. If that throws, it retries
                    // with the commands.json name, and a second failure prints the entry in red.
                    boolean registered = commandMap.getCommand(command.name()).isRegistered();
                    if (registered)
                        Bukkit.getConsoleSender().sendMessage("§a- " + command.getCommand() + " " + perm);
                } catch (Exception e) {
                    boolean registered = false;
                    try {
                        registered = commandMap.getCommand(command.getCommand()).isRegistered();
                    } catch (Exception ex) {
                        Bukkit.getConsoleSender().sendMessage("§c- " + command.getCommand() + " " + perm);
                    }
                    if (registered)
                        Bukkit.getConsoleSender().sendMessage("§a- " + command.getCommand() + " " + perm);
                }
            }
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
            Bukkit.getConsoleSender().sendMessage("§cSomething has failed while loading the Commands.");
        }

        Bukkit.getConsoleSender().sendMessage("§6Info: §7You can edit commands in commands.json");
    }

    /**
     * Sets the plugin's startup status to failed and adds a message to the error list.
     *
     * @param status True if startup failed, false otherwise.
     * @param message The error message.
     */
    public static void setStartupFailed(boolean status, String message) {
        // The status is overwritten on every call, while messages accumulate. A call with false
        // still adds its message.
        failedStartup = status;
        startupMessages.add(message);
    }

    /**
     * Sends a completion or error message to the console after startup.
     */
    public void sendStartupMessage() {
        if (isFailedStartup()) {
            Bukkit.getConsoleSender().sendMessage("");
            Bukkit.getConsoleSender().sendMessage("§4§lErrors (" + startupMessages.size() + ")");
            for (String startupMessage : startupMessages) {
                Bukkit.getConsoleSender().sendMessage("- " + startupMessage);
            }
            Bukkit.getConsoleSender().sendMessage("");
            Bukkit.getConsoleSender().sendMessage("§c§lCheck the errors and restart the server");
        } else {
            Bukkit.getConsoleSender().sendMessage("");
            Bukkit.getConsoleSender().sendMessage("§7Plugin §6" + getDescription().getName() + " v" + getDescription().getVersion() + " §7was successfully started.");
        }
    }

    /**
     * Generates a color code for a given HSL parameter set.
     *
     * @param degrees Hue
     * @param saturation Saturation
     * @param brightness Lightness
     * @return Hex color code
     */
    public String getColor(float degrees, float saturation, float brightness) {
        Color c = HSLColor(degrees, saturation, brightness, 0);
        // ChatColor.of(Color) yields a hex color code, not one of the 16 legacy colors.
        return "" + ChatColor.of(c);
    }

    /**
     * Converts HSL values to a Color object.
     */
    public Color HSLColor(float h, float s, float l, float alpha) {
        float[] hsl = {h, s, l};
        // An alpha of 0 is treated as fully opaque, so 0 cannot ask for transparency here.
        if (alpha == 0) {
            alpha = 1;
        }
        return toRGB(hsl, alpha);
    }

    /**
     * Converts HSL float array to RGB Color.
     */
    public static Color toRGB(float[] hsl, float alpha) {
        return toRGB(hsl[0], hsl[1], hsl[2], alpha);
    }

    /**
     * Converts HSL values to a Color object.
     */
    public static Color toRGB(float H, float S, float L, float alpha) {
        // Saturation and lightness are percentages from 0 to 100, and alpha runs from 0 to 1. Hue
        // is not range-checked and is wrapped by 360 below.
        if (S < 0.0f || S > 100.0f)
            throw new IllegalArgumentException("Color parameter outside of expected range - Saturation");
        if (L < 0.0f || L > 100.0f)
            throw new IllegalArgumentException("Color parameter outside of expected range - Luminance");
        if (alpha < 0.0f || alpha > 1.0f)
            throw new IllegalArgumentException("Color parameter outside of expected range - Alpha");

        H %= 360.0f;
        H /= 360f;
        S /= 100f;
        L /= 100f;

        // Standard HSL to RGB conversion. For example S=100 and L=30 give L=0.3 < 0.5, so q = 0.3
        // × 2 = 0.6 and p = 0.6 − 0.6 = 0.
        float q = L < 0.5 ? L * (1 + S) : (L + S) - (S * L);
        float p = 2 * L - q;
        float r = Math.max(0, HueToRGB(p, q, H + (1.0f / 3.0f)));
        float g = Math.max(0, HueToRGB(p, q, H));
        float b = Math.max(0, HueToRGB(p, q, H - (1.0f / 3.0f)));
        // The results are clamped to [0, 1] because the Color constructor rejects float components
        // outside that range.
        r = Math.min(r, 1.0f);
        g = Math.min(g, 1.0f);
        b = Math.min(b, 1.0f);
        return new Color(r, g, b, alpha);
    }

    /**
     * Helper function to convert Hue, Saturation, and Lightness to an RGB value.
     */
    private static float HueToRGB(float p, float q, float h) {
        // Wraps a shifted hue back into [0, 1] for the ±1/3 offsets used by toRGB.
        if (h < 0)
            h += 1;
        if (h > 1)
            h -= 1;
        // A piecewise channel value: it rises from p to q up to 1/6, stays at q up to 1/2, falls
        // back to p by 2/3, then stays at p.
        if (6 * h < 1) {
            return p + ((q - p) * 6 * h);
        }
        if (2 * h < 1) {
            return q;
        }
        if (3 * h < 2) {
            return p + ((q - p) * 6 * ((2.0f / 3.0f) - h));
        }
        return p;
    }

    /**
     * Generates a bold gradient color for the startup message.
     */
    public String generateHsbStartupColor(String input) {
        // Hue stays at 312 while lightness starts at 30 and grows by 2 per character. After 35
        // characters it reaches 100 and then alternates between 98 and 100.
        float degrees = 312.0f;
        float saturation = 100.0f;
        float brightness = 30.0f;

        StringBuilder builderGradient = new StringBuilder();
        for (char c : input.toCharArray()) {
            builderGradient.append(getColor(degrees, saturation, brightness)).append("§l").append(c);
            if (brightness + 2 > 100) {
                brightness -= 2;
            } else {
                brightness += 2;
            }
        }
        return builderGradient.toString();
    }

    /**
     * Generates a bold gradient color for plugin name (varying saturation).
     */
    public String generateHsbStartupNameColor(String input) {
        // Hue stays at 153 while saturation starts at 100 and drops by 2 per character. It reaches
        // 0 after 50 characters and then alternates between 2 and 0.
        float degrees = 153.0f;
        float saturation = 100.0f;
        float brightness = 39.0f;

        StringBuilder builderGradient = new StringBuilder();
        for (char c : input.toCharArray()) {
            builderGradient.append(getColor(degrees, saturation, brightness)).append("§l").append(c);
            if (saturation + 2 > 100) {
                saturation -= 2;
            } else if (saturation - 2 < 0) {
                saturation += 2;
            } else {
                saturation -= 2;
            }
        }
        return builderGradient.toString();
    }

    /**
     * Registers command executors via {@link PluginCommand#setExecutor} - the
     * fallback for servers without a reachable {@link CommandMap}.
     */
    private void registerExecutors() {
        // Each name must be declared in plugin.yml. bindExecutor logs and skips the ones that are
        // missing. These fixed names ignore commands.json.
        bindExecutor("coins", new CoinsCommandExecutor());
        bindExecutor("pay", new PayCommandExecutor());
        bindExecutor("updatecoins", new UpdateCoinsCommandExecutor());
        bindExecutor("coinlog", new LogsCommandExecutor());
        bindExecutor("topcoins", new TopCoinsCommandExecutor());
        bindExecutor("withdraw", new WithdrawCommandExecutor());
        bindExecutor("coinnetwork", new NetworkCommandExecutor());
        bindExecutor("coinaccount", new AccountCommandExecutor());
        bindExecutor("bank", new BankCommandExecutor());

        Bukkit.getConsoleSender().sendMessage("§6[CoinSystem] §7Commands registered via setExecutor.");
    }

    private void bindExecutor(String name, CommandExecutor executor) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            getLogger().warning("Command /" + name + " is not declared in plugin.yml - not registered.");
            return;
        }
        command.setExecutor(executor);
    }

    /**
     * Entfernt die plugin.yml-Befehle dieses Plugins aus der CommandMap,
     * bevor die Commands-Enum-Eintraege registriert werden.
     */
    private void unregisterPluginCommands(CommandMap commandMap) {
        try {
            // Walk the class hierarchy and take the first declared knownCommands field.
            Field knownCommandsField = null;
            // knownCommands may be declared on a superclass of the map, so the first match up the
            // hierarchy is used. If none is found, the plugin.yml commands stay registered.
            Class<?> clazz = commandMap.getClass();
            while (clazz != null && knownCommandsField == null) {
                try {
                    knownCommandsField = clazz.getDeclaredField("knownCommands");
                } catch (NoSuchFieldException ignored) {
                    clazz = clazz.getSuperclass();
                }
            }
            if (knownCommandsField == null) {
                return;
            }
            knownCommandsField.setAccessible(true);

            @SuppressWarnings("unchecked")
            Map<String, Command> knownCommands =
                (Map<String, Command>) knownCommandsField.get(commandMap);

            // toRemove collects the known-command entries owned by this plugin (referenced by keys to remove them later).
            ArrayList<String> toRemove = new ArrayList<>();
            for (Map.Entry<String, Command> entry : knownCommands.entrySet()) {
                Command cmd = entry.getValue();
                if (!(cmd instanceof PluginCommand)) continue;
                PluginCommand pluginCmd = (PluginCommand) cmd;
                // Matching by plugin name catches every key of this plugin's commands, including
                // any prefixed alias keys.
                if (pluginCmd.getPlugin().getName().equals(getName())) {
                    toRemove.add(entry.getKey());
                }
            }

            for (String key : toRemove) {
                Command cmd = knownCommands.get(key);
                if (cmd != null) {
                    // unregister() clears the command's own registration state before its key
                    // leaves the map.
                    cmd.unregister(commandMap);
                    knownCommands.remove(key);
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "Could not unregister the plugin.yml command placeholders", e);
        }
    }

    /**
     * Reads a numeric config value robustly.
     *
     * @param path    config path
     * @param fallback returned when missing or wrong type
     */
    private long readConfigLong(String path, long fallback) {
        Object raw = getFileConfig().get(path);
        // Only Number values are accepted, so a missing key or a string like "60" returns the
        // fallback.
        return raw instanceof Number ? ((Number) raw).longValue() : fallback;
    }

    /**
     * Retrieves the singleton instance of the CoinSystem plugin.
     *
     * @return The CoinSystem instance.
     */
    public static CoinSystem getInstance() {
        return instance;
    }

    /**
     * Retrieves the database manager.
     *
     * @return The database manager.
     */
    public static DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    /**
     * Checks if the startup process failed.
     *
     * @return True if startup failed, false otherwise.
     */
    public static boolean isFailedStartup() {
        return failedStartup;
    }

    /**
     * Retrieves the list of startup messages.
     *
     * @return List of error messages.
     */
    public static ArrayList<String> getStartupMessages() {
        return startupMessages;
    }

    /**
     * Retrieves the current locale.
     *
     * @return The locale string (e.g., "en_US").
     */
    public String getLocale() {
        return locale;
    }

    /**
     * Retrieves the latest expected config version.
     *
     * @return The version string.
     */
    public static String getLastConfigVersion() {
        return lastConfigVersion;
    }

    /**
     * Retrieves the latest expected commands config version.
     *
     * @return The version string.
     */
    public static String getLastCommandConfigVersion() {
        return lastCommandConfigVersion;
    }

    /**
     * Checks if debug mode is enabled.
     *
     * @return True if debug mode is on, false otherwise.
     */
    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Retrieves the language configuration file.
     *
     * @return The FileConfig for language.
     */
    public static FileConfig getLanguageFileConfig() {
        return languageFileConfig;
    }

    /**
     * Retrieves the main configuration file.
     *
     * @return The main FileConfig.
     */
    public static FileConfig getFileConfig() {
        return fileConfig;
    }

    /**
     * Retrieves the command configuration file.
     *
     * @return The FileConfig for commands.json.
     */
    public static FileConfig getCommandFileConfig() {
        return commandFileConfig;
    }

    /**
     * Retrieves the database configuration file.
     *
     * @return The FileConfig for database settings.
     */
    public static FileConfig getDatabaseFileConfig() {
        return databaseFileConfig;
    }

    /**
     * Retrieves the inventory configuration file.
     *
     * @return The FileConfig for inventory layouts.
     */
    public static FileConfig getInventoryFileConfig() {
        return inventoryFileConfig;
    }

    /**
     * Retrieves the balance cache helper.
     *
     * @return The CacheHelper instance.
     */
    public static CacheHelper getCacheHelper() {
        return cacheHelper;
    }

    /**
     * Retrieves the leaderboard cache.
     *
     * @return The LeaderboardCache instance.
     */
    public static LeaderboardCache getLeaderboardCache() {
        return leaderboardCache;
    }

    /**
     * Returns the configured expiration policy for caches.
     */
    public static ExpirationPolicy getExpirationPolicy() {
        return expirationPolicy;
    }

    /**
     * Checks if the caching system is active.
     *
     * @return True if caching is active, false otherwise.
     */
    public static boolean isCacheActive() {
        return isCacheActive;
    }

    /**
     * Retrieves the maximum size of the cache.
     *
     * @return Maximum cache entries.
     */
    public int getMaxCacheSize() {
        return maxCacheSize;
    }

    /**
     * Retrieves the network configuration file.
     *
     * @return The FileConfig for network.json.
     */
    public static FileConfig getNetworkFileConfig() {
        return networkFileConfig;
    }

    /**
     * Checks if the plugin is running in network mode.
     *
     * @return True if network mode is active.
     */
    public static boolean isNetworkMode() {
        return networkMode;
    }

    /**
     * Retrieves the unique ID of this server.
     *
     * @return The server ID.
     */
    public static String getServerId() {
        return serverId;
    }

    /**
     * Retrieves the active balance cache.
     *
     * @return The BalanceCache instance.
     */
    public static BalanceCache getBalanceCache() {
        return balanceCache;
    }

    /**
     * Retrieves the central AccountManager.
     *
     * @return The AccountManager instance.
     */
    public static AccountManager getAccountManager() {
        return accountManager;
    }

    /**
     * Retrieves the interest scheduler instance, if active.
     *
     * @return The InterestService instance, or null if inactive.
     */
    public static InterestService getInterestService() {
        return interestService;
    }

    /**
     * Retrieves the Redis manager instance, if network mode is active.
     *
     * @return The RedisManager instance, or null.
     */
    public static RedisManager getRedisManager() {
        return redisManager;
    }

    /**
     * Retrieves the NetworkSync instance, if network mode is active.
     *
     * @return The NetworkSync instance, or null.
     */
    public static NetworkSync getNetworkSync() {
        return networkSync;
    }

    /**
     * Marks the current startup attempt as aborted due to unreachable Redis
     * while network mode was requested. {@link #onEnable()} checks this flag
     * and disables the plugin.
     */
    private static boolean networkStartupAborted = false;
}
