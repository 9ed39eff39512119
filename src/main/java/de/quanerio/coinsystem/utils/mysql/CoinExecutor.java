/*
 * Holds one shared pool of daemon threads for database work and hands out CompletableFutures that
 * run on it. If start() was not called, the pool starts lazily with four threads on first use.
 * shutdown() clears it, so a later call builds a new one.
 */
package de.quanerio.coinsystem.utils.mysql;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public final class CoinExecutor {

    private static volatile ExecutorService executor;

    private CoinExecutor() {
    }

    public static synchronized void start(int size) {
        if (executor != null && !executor.isShutdown()) return;
        int threads = Math.max(1, size);
        AtomicInteger count = new AtomicInteger(1);
        // Core and maximum size are equal and the queue is unbounded, so extra tasks wait instead
        // of adding threads. Threads are named CoinSystem-DB-1, -2 and so on.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, "CoinSystem-DB-" + count.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        });
        // Lets even core threads end after 30 idle seconds; daemon threads do not keep the JVM
        // alive.
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
    }

    public static ExecutorService get() {
        ExecutorService current = executor;
        if (current == null || current.isShutdown()) {
            start(4);
            current = executor;
        }
        return current;
    }

    public static CompletableFuture<Void> run(Runnable task) {
        return CompletableFuture.runAsync(task, get());
    }

    public static <T> CompletableFuture<T> supply(Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, get());
    }

    public static synchronized void shutdown() {
        if (executor == null) return;
        executor.shutdown();
        try {
            // Gives queued tasks five seconds to finish before interrupting them.
            if (!executor.awaitTermination(5L, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        executor = null;
    }

}
