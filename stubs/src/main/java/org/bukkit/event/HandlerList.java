// Stand-in for the Bukkit API (no registry here serves the Minecraft server): only what CoinSystem calls.
package org.bukkit.event;

/** One per event class; the stand-in PluginManager keeps the handlers itself. */
public class HandlerList {
}
