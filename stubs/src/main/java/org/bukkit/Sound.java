// Stand-in for the Bukkit API (no registry here serves the Minecraft server): only what CoinSystem calls.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING
}
