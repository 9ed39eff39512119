/*
 * Brings the main plugin config up to date: it adds each missing default under version and
 * settings, removes keys made obsolete below ConfigVersion.VERSION_2_5, raises the stored version
 * when it is behind the latest and then saves the file. All defaults go through setIfAbsent, so
 * existing values are never overwritten and a repeated run only adds keys that are still missing.
 * Entries whose last path segment starts with an underscore hold help text for the option of the
 * same name without it, the pairing ConfigOrder.normalize uses to put each text right before its
 * option. Versions are compared as decimal numbers through parseVersion.
 */
package de.quanerio.coinsystem.utils.config.defaults;

import de.quanerio.coinsystem.CoinSystem;
import com.electronwill.nightconfig.core.file.FileConfig;
import de.quanerio.coinsystem.utils.config.defaults.interfaces.CoinDefaultConfig;
import de.quanerio.coinsystem.utils.config.versions.ConfigVersion;

import java.util.ArrayList;
import java.util.function.BiConsumer;

import org.bukkit.Bukkit;

public class DefaultConfig implements CoinDefaultConfig {

    @Override
    public void generateDefaultValues () {

        // The shared main FileConfig from CoinSystem is edited in place and written back by the
        // save at the end of this method.
        FileConfig configFile = CoinSystem.getFileConfig();

        // Checks contains before add, so a path that already holds a value, including one the
        // owner changed, keeps it. Example: with settings.debug already true,
        // accept("settings.debug", false) leaves it true.
        BiConsumer<String, Object> setIfAbsent = (path, value) -> {
            if (!configFile.contains(path)) {
                configFile.add(path, value);
            }
        };

        // Must run before the version is read below: a brand-new file then reports the latest
        // version, so neither the legacy removal nor the update message fires for it, while an
        // existing file keeps its stored version for both comparisons.
        setIfAbsent.accept("version", CoinSystem.getLastConfigVersion());

        setIfAbsent.accept("settings.vault.enable", true);

        // ── Legacy migration ──────────────────────────────────────────────────
        // If the config was written by a version older than 2.5, remove the
        // obsolete "settings.coin" and "settings.vault.economy" keys.
        String configVersionOrDefault = String.valueOf(configFile.getOrElse("version", CoinSystem.getLastConfigVersion()));
        // Compares as doubles. With hypothetical values: if the constant were "2.5", a stored
        // "2.4" parses to 2.4, which is lower, so the three old keys are removed; a stored value
        // that is not a number parses to 0 and counts as older.
        if (parseVersion(configVersionOrDefault) < parseVersion(ConfigVersion.VERSION_2_5.getVersion())) {
            // Removing an absent path does nothing, so the migration also runs without error on
            // files that never had these keys; none of the defaults added afterwards recreates
            // these paths.
            configFile.remove("settings.coin.provider");
            configFile.remove("settings.coin");
            configFile.remove("settings.vault.economy");
        }

        // From here on only plain defaults follow; the literal types used (boolean, int, double,
        // string, list) are the types a freshly generated file contains at each path.
        setIfAbsent.accept("settings.locale", "en_US");
        setIfAbsent.accept("settings.use_commands", true);
        setIfAbsent.accept("settings.debug", false);
        setIfAbsent.accept("settings.prefix", "&6CoinSystem &7»");
        setIfAbsent.accept("settings.default_starter_coins", 0);

        setIfAbsent.accept("settings.currency.name_singular", "Coin");
        setIfAbsent.accept("settings.currency.name_plural", "Coins");
        setIfAbsent.accept("settings.currency.allow_decimals", false);
        setIfAbsent.accept("settings.currency.fractional_digits", 2);
        setIfAbsent.accept("settings.currency.thousands_separator", true);

        setIfAbsent.accept("settings.economy.allow_negative_balance", false);

        // Optional tax on player-to-player payments (/pay); rate in percent.
        // The tax is charged on top: the receiver gets the full entered amount, the sender pays amount + tax.
        // API/Vault transfers are not subject to tax.
        setIfAbsent.accept("settings.economy.taxes._comment", "Tax on player-to-player payments (/pay). The tax is charged on top: the receiver gets the full amount, the sender pays amount + tax. API/Vault transfers are never taxed.");
        // Each _name help string is added directly before its option, so a freshly generated file
        // already lists each text next to the option it describes.
        setIfAbsent.accept("settings.economy.taxes.enabled", false);
        setIfAbsent.accept("settings.economy.taxes._percent", "Tax percentage (e.g. 2.0 = 2%). The tax is rounded to the currency precision - in whole-number mode small amounts round to 0 tax.");
        // The percent is given as the double literal 2.0 so the stored value keeps its decimal
        // point, while count-like options such as timeout_seconds use int literals.
        setIfAbsent.accept("settings.economy.taxes.percent", 2.0);
        setIfAbsent.accept("settings.economy.taxes._recipient", "Where the tax goes: BURN (destroyed), SERVER_ACCOUNT (the server account) or CUSTOM_ACCOUNT (recipient_account below).");
        setIfAbsent.accept("settings.economy.taxes.recipient", "BURN");
        setIfAbsent.accept("settings.economy.taxes.recipient_account", "");
        setIfAbsent.accept("settings.economy.taxes.bypass_permission", "system.economy.tax.bypass");
        setIfAbsent.accept("settings.economy.taxes._confirm", "Ask the payer to confirm a taxed /pay first: a preview shows amount, tax and total; confirmed by clicking the chat message or repeating the command within timeout_seconds.");
        setIfAbsent.accept("settings.economy.taxes.confirm.enabled", true);
        setIfAbsent.accept("settings.economy.taxes.confirm.timeout_seconds", 10);
        setIfAbsent.accept("settings.economy.taxes._worlds", "World condition on the payer: with worlds_mode WHITELIST the tax only applies in the listed worlds, with BLACKLIST everywhere except them. Empty list = every world.");
        // Each worlds default is a fresh empty ArrayList, so the taxes and interest sections never
        // share one list object; the empty list is the every-world case described in the _worlds
        // text.
        setIfAbsent.accept("settings.economy.taxes.worlds", new ArrayList<String>());
        setIfAbsent.accept("settings.economy.taxes.worlds_mode", "WHITELIST");

        // Periodic interest on player balances. The clock lives in the database
        // (network-safe: exactly one server claims each run); only online
        // players earn by default.
        setIfAbsent.accept("settings.economy.interest._comment", "Periodic interest on player balances. The interval clock lives in the database, so restarts never skip or double a run and in network mode exactly one server claims each run.");
        setIfAbsent.accept("settings.economy.interest.enabled", false);
        setIfAbsent.accept("settings.economy.interest._interval_minutes", "Minutes between two payouts.");
        setIfAbsent.accept("settings.economy.interest.interval_minutes", 60);
        setIfAbsent.accept("settings.economy.interest._rate_percent", "Interest rate per payout in percent (e.g. 1.0 = 1% of the current balance).");
        setIfAbsent.accept("settings.economy.interest.rate_percent", 1.0);
        setIfAbsent.accept("settings.economy.interest._min_balance", "Only balances >= min_balance earn interest; max_balance (0 = no limit) excludes richer players.");
        // With min_balance, max_balance and payout_cap all 0, the help texts read as no upper
        // limit and no cap, so enabling interest alone pays the rate on every balance of at least
        // 0.
        setIfAbsent.accept("settings.economy.interest.min_balance", 0);
        setIfAbsent.accept("settings.economy.interest.max_balance", 0);
        setIfAbsent.accept("settings.economy.interest._payout_cap", "Upper limit for a single player's interest per run (0 = no cap).");
        setIfAbsent.accept("settings.economy.interest.payout_cap", 0);
        setIfAbsent.accept("settings.economy.interest._online_only", "true = only online players earn interest; false = every eligible player in the database (batched, off-thread).");
        setIfAbsent.accept("settings.economy.interest.online_only", true);
        setIfAbsent.accept("settings.economy.interest.notify_players", true);
        setIfAbsent.accept("settings.economy.interest._worlds", "World condition: with worlds_mode WHITELIST only players in the listed worlds earn interest, with BLACKLIST everyone except them. Empty list = every world. Worlds (and the permission below) can only be checked on online players - with a condition set, offline players earn nothing even if online_only is false.");
        setIfAbsent.accept("settings.economy.interest.worlds", new ArrayList<String>());
        setIfAbsent.accept("settings.economy.interest.worlds_mode", "WHITELIST");
        setIfAbsent.accept("settings.economy.interest._permission", "Only players with this permission earn interest. Empty = everyone.");
        setIfAbsent.accept("settings.economy.interest.permission", "");

        // This player balance limit has no help text of its own, unlike max_account_balance below,
        // which covers SERVER/BANK/GROUP accounts.
        setIfAbsent.accept("settings.economy.max_balance", 0);

        setIfAbsent.accept("settings.economy.round_to_currency", true);

        setIfAbsent.accept("settings.economy._max_account_balance", "Maximum balance of SERVER/BANK/GROUP accounts. A deposit that would exceed it is rejected. 0 = unlimited.");
        setIfAbsent.accept("settings.economy.max_account_balance", 0);

        setIfAbsent.accept("settings.leaderboard.cache_seconds", 60);

        setIfAbsent.accept("settings.placeholders._cache_seconds", "How long (seconds) a placeholder value may be reused before it is refreshed in the background. Lower means fresher numbers and more database load. Placeholders never block the server.");
        setIfAbsent.accept("settings.placeholders.cache_seconds", 5);

        setIfAbsent.accept("settings.cache.activate", false);
        setIfAbsent.accept("settings.cache.expire_renew_time_in_seconds", 300);
        setIfAbsent.accept("settings.cache.expiration_policy", "CREATED");
        setIfAbsent.accept("settings.cache.max_size", 0);

        setIfAbsent.accept("settings.cache._flush_interval_seconds", "How often (seconds) cached balance changes are written to the database. 0 disables it - changes then only reach the database on quit, cache expiry or shutdown.");
        setIfAbsent.accept("settings.cache.flush_interval_seconds", 60);

        setIfAbsent.accept("settings.command_coin_limit.limit", 0);
        setIfAbsent.accept("settings.command_coin_limit.bypass_permission", "system.commands.coins.limit.bypass");

        setIfAbsent.accept("settings.logs.transactions", true);

        // log all cache imports, exports
        setIfAbsent.accept("settings.logs.cache.export", true);
        setIfAbsent.accept("settings.logs.cache.import", true);
        setIfAbsent.accept("settings.logs.cache.refresh", true);

        // log to see coins changed from /updatecoins
        setIfAbsent.accept("settings.logs.update_coins", true);

        setIfAbsent.accept("settings.logs._ledger", "Unified transaction ledger: logs EVERY balance change (pays, API, Vault, admin, interest, accounts) with a TX id into the coinsystem_transactions table and logs/ledger.log.");
        setIfAbsent.accept("settings.logs.ledger", true);
        setIfAbsent.accept("settings.logs._ledger_retention_days", "How long ledger rows are kept: 0 = forever, otherwise entries older than N days are purged on startup.");
        setIfAbsent.accept("settings.logs.ledger_retention_days", 0);

        setIfAbsent.accept("settings.command_top_coins.size", 10);

        setIfAbsent.accept("settings.accounts._comment", "Multi-type accounts: the lazily created server account, personal bank accounts (/bank) and group accounts for clan/faction plugins.");
        setIfAbsent.accept("settings.accounts.server_account_name", "server");
        setIfAbsent.accept("settings.accounts.bank._enabled", "Enables the personal /bank accounts.");
        setIfAbsent.accept("settings.accounts.bank.enabled", true);
        setIfAbsent.accept("settings.accounts.bank._auto_create", "Create a player's bank account on first /bank use. When false, accounts must be created by an admin (/coinaccount create).");
        setIfAbsent.accept("settings.accounts.bank.auto_create", true);
        setIfAbsent.accept("settings.accounts.bank.start_balance", 0);

        setIfAbsent.accept("settings.offline_payments._comment", "Persist 'you received coins' messages for offline receivers; they are shown once on the next login (network-safe).");
        setIfAbsent.accept("settings.offline_payments.enabled", true);
        setIfAbsent.accept("settings.offline_payments.retention_days", 30);

        // Auto-update: if the saved version is older than the current one → overwrite (new keys were added above)
        if (parseVersion(configVersionOrDefault) < parseVersion(CoinSystem.getLastConfigVersion())) {
            // The check above uses configVersionOrDefault, read before this point, so writing the
            // version here cannot change its outcome; existing settings were already kept by
            // setIfAbsent, so only the version number changes.
            configFile.set("version", CoinSystem.getLastConfigVersion());
            // Keeps the text before the first hyphen of the plugin's declared version, so a
            // hypothetical 2.6-SNAPSHOT becomes 2.6 and a version without a hyphen is used whole;
            // the message shows this plugin version, not the config version just written.
            String pluginVersion = CoinSystem.getInstance().getDescription().getVersion().split("-")[0];
            Bukkit.getConsoleSender().sendMessage("§6[CoinSystem] §aConfiguration updated to v" + pluginVersion
                    + " – new options were added and your existing settings were kept.");
        }

        // Any Throwable from saving is caught and only reported on the console, so a failed write
        // does not propagate to the caller and the added defaults remain only in memory.
        try {
            configFile.save();
        } catch (Throwable t) {
            Bukkit.getConsoleSender().sendMessage("§cError on config save: " + t.getMessage());
        }
    }

    /**
     * Parses the whole string as one double, so a multi-dot value such as 2.5.1 throws
     * NumberFormatException and yields 0, which compares lower than any positive version.
     */
    private static double parseVersion(final String version) {
        try {
            return Double.parseDouble(version);
        } catch (final NumberFormatException e) {
            return 0D;
        }
    }
}
