/*
 * Reads Redis settings from config, opens a Jedis pool checked with one ping, and runs a daemon
 * subscriber thread that passes each message on the current channel to NetworkSync.handleIncoming.
 * Publishes are queued on a single-thread executor, so callers never wait on Redis. The volatile
 * channel is shared: setChannel replaces it and unsubscribes the live subscriber, and the
 * subscriber loop then joins whatever channel is current. Publishing does nothing until connect
 * succeeds, incoming messages are dropped until setNetworkSync is called, and shutdown stops the
 * loop, the executor and the pool.
 */
package de.quanerio.coinsystem.utils.network;

import com.electronwill.nightconfig.core.file.FileConfig;
import de.quanerio.coinsystem.utils.logging.CoinLogger;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;

/**
 * Manages the Redis connection for network sync using Jedis.
 * Publishes network messages and runs a background subscriber thread that
 * hands incoming messages to the {@link NetworkSync}.
 */
public class RedisManager {

    private static final CoinLogger LOGGER = CoinLogger.of(RedisManager.class);
    private static final int CONNECT_TIMEOUT_MS = 2000;

    private final String host;
    private final int    port;
    private final String user;
    private final String password;
    private final boolean ssl;
    /**
     * Written by setChannel and read by the subscriber thread and publishers, hence volatile.
     */
    private volatile String channel;

    private JedisPool pool;
    /**
     * Volatile so that setChannel and shutdown, called from other threads, see the subscriber
     * currently in use.
     */
    private volatile JedisPubSub subscriber;
    private Thread subscriberThread;
    private ExecutorService publishExecutor;
    /**
     * Gates both publishing and the subscriber loop; it is true only between a successful connect
     * and shutdown.
     */
    private volatile boolean running;

    /**
     * Stays null until setNetworkSync is called, and messages received before then are discarded.
     */
    private NetworkSync networkSync;

    public RedisManager(FileConfig networkConfig) {
        this.host     = networkConfig.getOrElse("network.redis.host",          "localhost");
        Object rawPort = networkConfig.get("network.redis.port");
        // A missing or non-numeric port falls back to 6379.
        this.port     = rawPort instanceof Number ? ((Number) rawPort).intValue() : 6379;
        this.user     = networkConfig.getOrElse("network.redis.user",          "");
        this.password = networkConfig.getOrElse("network.redis.password",      "");
        this.ssl      = networkConfig.getOrElse("network.redis.ssl",           false);
        this.channel  = networkConfig.getOrElse("network.redis.channel",       "coinsystem");
    }

    /** Opens the connection pool and subscriber loop. */
    public boolean connect() {
        try {
            JedisPoolConfig poolConfig = new JedisPoolConfig();
            poolConfig.setMaxTotal(8);
            poolConfig.setMaxIdle(4);
            // Each borrowed connection is validated first, so a dead pooled connection is not
            // handed out.
            poolConfig.setTestOnBorrow(true);

            DefaultJedisClientConfig.Builder clientConfig = DefaultJedisClientConfig.builder()
                    .connectionTimeoutMillis(CONNECT_TIMEOUT_MS)
                    .socketTimeoutMillis(CONNECT_TIMEOUT_MS);

            if (user != null && !user.isEmpty())
                clientConfig.user(user);
            if (password != null && !password.isEmpty())
                clientConfig.password(password);
            if (ssl) {
                SSLParameters sslParams = new SSLParameters();
                // Sends the configured host as the TLS SNI name during the handshake.
                sslParams.setServerNames(Collections.singletonList(new SNIHostName(host)));
                clientConfig.ssl(true).sslParameters(sslParams);
            }

            pool = new JedisPool(poolConfig, new HostAndPort(host, port), clientConfig.build());

            /* Verify connectivity with a synchronous ping. */
            try (Jedis j = pool.getResource()) {
                j.ping();
            }

            // Set before the subscriber starts, because its loop exits as soon as running is
            // false.
            running = true;

            AtomicInteger counter = new AtomicInteger(1);
            publishExecutor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "CoinSystem-Redis-Pub-" + counter.getAndIncrement());
                t.setDaemon(true);
                return t;
            });

            startSubscriber();
            return true;

        } catch (Exception e) {
            // Only the exception message is logged; the password is never included.
            LOGGER.error("Could not connect to Redis at {}:{} – {}", host, port, e.getMessage());
            closePool();
            running = false;
            return false;
        }
    }

    private void startSubscriber() {
        subscriberThread = new Thread(() -> {
            // Each return from subscribe starts a new round. A normal unsubscribe, such as from
            // setChannel, rejoins at once on the current channel; an error waits 2 s first.
            while (running) {
                JedisPubSub sub = new JedisPubSub() {
                    @Override
                    public void onMessage(String channel, String message) {
                        if (networkSync != null) networkSync.handleIncoming(message);
                    }

                    @Override
                    public void onSubscribe(String subscribedChannel, int subscribedChannels) {
                        // setChannel may have run before this subscribe was registered, when it
                        // could not unsubscribe yet; leave so the loop joins the new channel.
                        if (!subscribedChannel.equals(RedisManager.this.channel)) unsubscribe();
                    }
                };
                // Stored so that setChannel and shutdown can unsubscribe this exact listener.
                subscriber = sub;

                /* Subscribe against the CURRENT channel; a channel switch must
                 * kick the thread out of the blocking subscribe so it rejoins
                 * the new channel (see setChannel). */
                final String current = channel;
                try (Jedis j = pool.getResource()) {
                    // Blocks this thread until the listener unsubscribes or the connection fails.
                    j.subscribe(sub, current);
                } catch (Exception e) {
                    // An error caused by shutdown ends the loop quietly instead of scheduling a
                    // reconnect.
                    if (!running) break;
                    LOGGER.warn("Redis subscription dropped, reconnecting in 2s: {}", e.getMessage());
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }, "CoinSystem-Redis-Sub");
        subscriberThread.setDaemon(true);
        subscriberThread.start();
    }

    /**
     * Runtime channel rotation (network transport). Updates the publish target
     * immediately and kicks the subscriber off the old channel so it rejoins
     * on the new one.
     */
    public void setChannel(String newChannel) {
        // Null, empty or unchanged names are ignored.
        if (newChannel == null || newChannel.isEmpty() || newChannel.equals(channel)) return;
        this.channel = newChannel;
        try {
            JedisPubSub sub = this.subscriber;
            // If the listener is not yet subscribed, the onSubscribe check above moves it to the
            // new channel instead.
            if (sub != null && sub.isSubscribed()) sub.unsubscribe();
        } catch (Exception e) {
            LOGGER.warn("Failed to rotate Redis subscription to '{}': {}", newChannel, e.getMessage());
        }
    }

    /** Publishes {@code message} to the current channel. Silently skipped if not connected. */
    public void publish(String message) {
        publishTo(channel, message);
    }

    /** Publishes {@code message} to a SPECIFIC channel — used for the
     *  presence and transport protocol messages. */
    public void publishTo(String targetChannel, String message) {
        // Dropped without a log entry before connect succeeds, after shutdown, or when the target
        // channel is null.
        if (!running || pool == null || publishExecutor == null || targetChannel == null) return;
        // The single executor thread sends messages in the order publishTo was called.
        publishExecutor.execute(() -> {
            try (Jedis j = pool.getResource()) {
                j.publish(targetChannel, message);
            } catch (Exception e) {
                LOGGER.warn("Failed to publish Redis message: {}", e.getMessage());
            }
        });
    }

    public void shutdown() {
        // Cleared first so the subscriber loop exits instead of resubscribing after the
        // unsubscribe below.
        running = false;

        try {
            if (subscriber != null && subscriber.isSubscribed())
                subscriber.unsubscribe();
        } catch (Exception ignored) {}

        if (publishExecutor != null) {
            // shutdownNow discards publishes that are still queued.
            publishExecutor.shutdownNow();
            publishExecutor = null;
        }
        if (subscriberThread != null) {
            // The interrupt wakes the loop from its 2 s reconnect sleep so the thread can end.
            subscriberThread.interrupt();
            subscriberThread = null;
        }

        closePool();
    }

    private void closePool() {
        if (pool != null) {
            try { pool.close(); } catch (Exception ignored) {}
            pool = null;
        }
    }

    public String getChannel()  { return channel;  }
    public boolean isRunning()  { return running;  }

    public void setNetworkSync(NetworkSync networkSync) {
        this.networkSync = networkSync;
    }
}
