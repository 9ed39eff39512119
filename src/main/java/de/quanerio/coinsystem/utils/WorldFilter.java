package de.quanerio.coinsystem.utils;

import de.quanerio.coinsystem.CoinSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shared per-feature whitelist/blacklist world filter.
 *
 * A feature owns a {@code <base>.worlds} list plus a {@code <base>.worlds_mode} value
 * and reads its config section through this class.
 *
 * An empty list means the feature is enabled in every world.
 */
public final class WorldFilter {

    private WorldFilter() {
    }

    /**
     * Whether a feature driven by the given world should act here.
     *
     * @param basePath  config prefix of the feature
     * @param worldName name of the world the event happened in (may be {@code null})
     * @return {@code true} when no worlds are configured (unrestricted), or when the world
     * matches the configured whitelist, or misses the configured blacklist.
     */
    public static boolean allows(String basePath, String worldName) {
        List<String> worlds = readWorlds(basePath);
        if (worlds.isEmpty()) {
            return true;
        }
        // Once worlds are configured, an unknown world never passes, even in blacklist mode.
        if (worldName == null) {
            return false;
        }
        boolean listed = false;
        for (String world : worlds) {
            // World names match regardless of case.
            if (world.equalsIgnoreCase(worldName)) {
                listed = true;
                break;
            }
        }
        // Any mode other than BLACKLIST, including a missing one, acts as a whitelist.
        boolean blacklist = "BLACKLIST".equalsIgnoreCase(
                String.valueOf(CoinSystem.getFileConfig().getOrElse(basePath + ".worlds_mode", "WHITELIST")));
        // Example: worlds [world_nether] with BLACKLIST gives false for "world_nether" and true
        // for "world"; with WHITELIST the reverse.
        return blacklist != listed;
    }

    /**
     * @return {@code true} when the admin actually restricted this feature to some worlds.
     */
    public static boolean isConfigured(String basePath) {
        return !readWorlds(basePath).isEmpty();
    }

    private static List<String> readWorlds(String basePath) {
        // A non-list value means no restriction; null and blank entries are skipped, so a list of
        // only blanks is unrestricted too.
        Object raw = CoinSystem.getFileConfig().get(basePath + ".worlds");
        if (!(raw instanceof List)) {
            return Collections.emptyList();
        }
        List<String> worlds = new ArrayList<>();
        for (Object entry : (List<?>) raw) {
            if (entry == null) continue;
            String world = String.valueOf(entry).trim();
            if (!world.isEmpty()) {
                worlds.add(world);
            }
        }
        return worlds;
    }
}
