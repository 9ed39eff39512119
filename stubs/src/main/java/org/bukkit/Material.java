// Stand-in for the Bukkit API (no registry here serves the Minecraft server): only what CoinSystem calls.
package org.bukkit;

public enum Material {
    STONE,
    PAPER,
    BOOK,
    SUNFLOWER,
    PLAYER_HEAD,
    GOLD_BLOCK,
    DIAMOND_BLOCK,
    EMERALD_BLOCK,
    BLACK_STAINED_GLASS_PANE,
    GREEN_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE;

    /** The material of that exact name, or null. */
    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }
}
