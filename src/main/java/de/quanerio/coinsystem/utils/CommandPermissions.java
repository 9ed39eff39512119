/*
 * Resolves a command's permission node from the command config. The trimmed configured string is
 * used when it is non-blank; otherwise the given fallback is returned.
 */
package de.quanerio.coinsystem.utils;

import de.quanerio.coinsystem.CoinSystem;

public final class CommandPermissions {

    private CommandPermissions() {
    }

    public static String required(String path, String fallback) {
        Object configured = CoinSystem.getCommandFileConfig().get(path);
        if (configured instanceof String) {
            String node = ((String) configured).trim();
            if (!node.isEmpty()) {
                return node;
            }
        }
        return fallback;
    }
}
