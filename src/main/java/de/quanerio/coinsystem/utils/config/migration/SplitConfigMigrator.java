package de.quanerio.coinsystem.utils.config.migration;

import com.electronwill.nightconfig.core.Config;

/**
 * Pure helper that moves the previously merged keys ({@code settings.database},
 * {@code database.*}, {@code settings.withdraw.item}, {@code inventories.*}) out of
 * the old monolithic {@code config.json} {@link Config} into the two new split
 * configs. It performs no file I/O itself.
 *
 * <p>Only "legacy" keys are migrated: if none of the old merged keys exist the
 * config is left untouched. Existing values in the targets are never
 * overwritten, so running this twice is harmless.
 */
public final class SplitConfigMigrator {

    private SplitConfigMigrator() {
    }

    /**
     * Moves legacy merged keys out of {@code config} into {@code database} /
     * {@code inventories}. The three configs are modified in place; the caller is
     * responsible for saving {@code database} and {@code inventories} to disk.
     *
     * @return {@code true} if any legacy key was found (i.e. a migration actually
     *         happened), {@code false} if the config was already in the split layout.
     */
    public static boolean migrate(Config config, Config database, Config inventories) {
        // Only the parent keys are checked. Any one of them being present triggers the whole
        // migration, even if the others are already split.
        boolean legacy = config.contains("settings.database")
                || config.contains("database")
                || config.contains("settings.withdraw")
                || config.contains("inventories");

        if (!legacy) {
            return false;
        }

        // database
        moveSubtree(config, "settings.database.type", database, "type");
        moveSubtree(config, "settings.database.pool", database, "pool");
        moveSubtree(config, "database.mysql", database, "mysql");

        // inventories
        moveSubtree(config, "settings.withdraw.item", inventories, "withdraw_item");
        moveSubtree(config, "inventories.logs.payments", inventories, "logs.payments");
        // The admin segment is dropped here, so inventories.logs.admin.update_coins becomes
        // logs.update_coins.
        moveSubtree(config, "inventories.logs.admin.update_coins", inventories, "logs.update_coins");
        moveSubtree(config, "inventories.logs.cache", inventories, "logs.cache");

        // Drop the legacy keys from config.json.
        config.remove("settings.database");
        config.remove("database");
        config.remove("settings.withdraw");
        config.remove("inventories");
        return true;
    }

    /** Copies the value at {@code fromPath} into {@code toPath} on {@code target} if
     *  present and {@code toPath} is not already set there. */
    private static void moveSubtree(Config source, String fromPath, Config target, String toPath) {
        // Copies without removing anything from source. A missing or null value is skipped, and an
        // existing target value wins.
        if (!source.contains(fromPath)) {
            return;
        }
        Object value = source.get(fromPath);
        if (value == null) {
            return;
        }
        if (!target.contains(toPath)) {
            target.set(toPath, value);
        }
    }
}
