/*
 * Routes tasks to the Folia schedulers or to the Bukkit scheduler, depending on which the server
 * offers. A static block detects Folia once and resolves the Folia scheduler methods by
 * reflection, so the class loads on servers without those types. The run methods then dispatch on
 * the resulting flag. When a reflective Folia call throws, fallback logs the error and runs the
 * task inline.
 */
package de.quanerio.coinsystem.utils;

import java.lang.reflect.Method;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Изолирует API планировщика, чтобы плагин работал и на обычных серверах, и на Folia
 */
public final class SchedulerAdapter {

    /**
     * Set once in the static block; true only when Folia was detected and every needed scheduler
     * method was found.
     */
    private static final boolean FOLIA;

    private static Method bukkitGlobalRegionScheduler;
    private static Method globalRegionExecute;
    private static Method bukkitAsyncScheduler;
    private static Method asyncRunNow;
    private static Method entityGetScheduler;
    private static Method entitySchedulerRun;

    static {
        boolean folia;
        try {
            // The presence of this Folia class is the detection test; a missing class means a
            // plain Bukkit server.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            folia = true;
        } catch (ClassNotFoundException e) {
            folia = false;
        }

        if (folia) {
            try {
                Class<?> globalScheduler = Class.forName("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler");
                Class<?> asyncScheduler = Class.forName("io.papermc.paper.threadedregions.scheduler.AsyncScheduler");
                Class<?> entityScheduler = Class.forName("io.papermc.paper.threadedregions.scheduler.EntityScheduler");

                bukkitGlobalRegionScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler");
                globalRegionExecute = globalScheduler.getMethod("execute", Plugin.class, Runnable.class);

                bukkitAsyncScheduler = Bukkit.class.getMethod("getAsyncScheduler");
                asyncRunNow = asyncScheduler.getMethod("runNow", Plugin.class, Consumer.class);

                entityGetScheduler = Entity.class.getMethod("getScheduler");
                entitySchedulerRun = entityScheduler.getMethod("run", Plugin.class, Consumer.class, Runnable.class);
            } catch (Exception e) {
                // A failed lookup can leave Method fields null, so the flag is cleared and all
                // dispatch goes through the Bukkit scheduler.
                folia = false;
                Bukkit.getLogger().log(Level.SEVERE,
                        "[CoinSystem] Folia detected but its schedulers are not reachable - falling back to the Bukkit scheduler.",
                        e);
            }
        }

        FOLIA = folia;
    }

    private SchedulerAdapter() {
    }

    public static boolean isFolia() {
        return FOLIA;
    }

    public static void runAsync(Plugin plugin, Runnable runnable) {
        if (FOLIA) {
            try {
                Object scheduler = bukkitAsyncScheduler.invoke(null);
                // Folia's runNow takes a Consumer of the scheduled task, so the Runnable is
                // wrapped and the task argument is ignored.
                asyncRunNow.invoke(scheduler, plugin, (Consumer<Object>) task -> runnable.run());
            } catch (Exception e) {
                fallback(plugin, "async", runnable, e);
            }
            return;
        }
        // The Bukkit scheduler refuses tasks from a disabled plugin, so during shutdown the task
        // runs inline on the calling thread instead.
        if (!plugin.isEnabled()) {
            runnable.run();
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable);
    }

    public static void runSync(Plugin plugin, Runnable runnable) {
        // Unlike runAsync, a main-thread task is dropped when the plugin is disabled, on Folia and
        // Bukkit alike; callers holding state must handle that, as the offline payment listener
        // does.
        if (!plugin.isEnabled()) {
            plugin.getLogger().fine("Plugin is disabling - skipping a scheduled main-thread task.");
            return;
        }
        if (FOLIA) {
            try {
                Object scheduler = bukkitGlobalRegionScheduler.invoke(null);
                globalRegionExecute.invoke(scheduler, plugin, runnable);
            } catch (Exception e) {
                fallback(plugin, "global region", runnable, e);
            }
            return;
        }
        Bukkit.getScheduler().runTask(plugin, runnable);
    }

    /**
     * Планирует задачу по Entity - на Folia будет выполнено в регионе этой сущности.
     * На Bukkit все идет в главный поток.
     */
    public static void runForEntity(Plugin plugin, Entity entity, Runnable runnable, Runnable retired) {
        // Without Folia the task simply goes to the main thread, and retired is never called.
        if (!FOLIA) {
            runSync(plugin, runnable);
            return;
        }
        try {
            Object scheduler = entityGetScheduler.invoke(entity);
            Object scheduled = entitySchedulerRun.invoke(
                    scheduler, plugin, (Consumer<Object>) task -> runnable.run(), retired);
            // Folia's entity scheduler returns null without scheduling when the entity is already
            // retired; retired is then run here directly.
            if (scheduled == null && retired != null) {
                retired.run();
            }
        } catch (Exception e) {
            fallback(plugin, "entity", runnable, e);
        }
    }

    /**
     * Running inline keeps the task from being lost, but it runs on the calling thread rather than
     * on the intended one.
     */
    private static void fallback(Plugin plugin, String scheduler, Runnable runnable, Exception cause) {
        plugin.getLogger().log(Level.SEVERE,
                "Folia " + scheduler + " scheduler failed - running the task inline.", cause);
        runnable.run();
    }
}
