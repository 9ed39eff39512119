package de.quanerio.coinsystem.utils.logging;

import de.quanerio.coinsystem.CoinSystem;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Minimal, dependency-free logger for the plugin. Messages use {@code {}}
 * placeholders, and a trailing {@link Throwable} argument is attached as the
 * stack trace instead of being inlined.
 *
 * <pre>{@code
 * private static final CoinLogger LOGGER = CoinLogger.of(MyClass.class);
 *
 * LOGGER.info("Loaded {} accounts", count);
 * LOGGER.error("Could not load accounts", exception);
 * LOGGER.debug("Cache hit for {}", key); // skipped unless debug mode is on
 * }</pre>
 */
public final class CoinLogger {

    private final String name;
    /** {@code null} → resolve the plugin's platform logger on every call. */
    private final Logger delegate;

    private CoinLogger(String name, Logger delegate) {
        this.name = name;
        this.delegate = delegate;
    }

    /** Logger for a class; the class's simple name becomes the {@code [tag]} in every message. */
    public static CoinLogger of(Class<?> type) {
        // Anonymous classes have an empty simple name, so their tag renders as "[]".
        return new CoinLogger(type.getSimpleName(), null);
    }

    /** Logger for an arbitrary subsystem name. */
    public static CoinLogger of(String name) {
        return new CoinLogger(name, null);
    }

    /** Logger backed by an explicit delegate. */
    public static CoinLogger of(String name, Logger delegate) {
        return new CoinLogger(name, delegate);
    }

    private Logger logger() {
        if (this.delegate != null) {
            return this.delegate;
        }
        CoinSystem plugin = CoinSystem.getInstance();
        // Without a plugin instance this falls back to a JDK logger named "CoinSystem", so logging
        // before startup or after shutdown still has a target.
        return plugin != null ? plugin.getLogger() : Logger.getLogger("CoinSystem");
    }

    public void info(String message, Object... args) {
        log(Level.INFO, message, args);
    }

    public void warn(String message, Object... args) {
        log(Level.WARNING, message, args);
    }

    public void error(String message, Object... args) {
        log(Level.SEVERE, message, args);
    }

    /** Logged only when debug mode is enabled. */
    public void debug(String message, Object... args) {
        if (CoinSystem.isDebugMode()) {
            // Debug output is logged at INFO, so it passes the usual INFO threshold once debug
            // mode is on.
            log(Level.INFO, message, args);
        }
    }

    private void log(Level level, String message, Object... args) {
        Logger target = logger();
        // Lazy: skip formatting entirely when the platform filters this level out.
        if (!target.isLoggable(level)) {
            return;
        }

        Throwable thrown = trailingThrowable(args);
        // For example, format "Loaded {} of {}" with the single argument 3 gives "[Tag] Loaded 3
        // of {}".
        String formatted = "[" + this.name + "] " + format(message, args, thrown != null);
        if (thrown != null) {
            target.log(level, formatted, thrown);
        } else {
            target.log(level, formatted);
        }
    }

    /** Returns the last argument if it is a {@link Throwable}, otherwise {@code null}. */
    private static Throwable trailingThrowable(Object[] args) {
        // Only the last argument is treated as the throwable. A throwable in any earlier position
        // is formatted into the text like any other value.
        return (args != null && args.length != 0 && args[args.length - 1] instanceof Throwable t) ? t : null;
    }

    /** Replaces each {@code {}} placeholder with the next argument. */
    private static String format(String message, Object[] args, boolean lastIsThrowable) {
        if (message == null || args == null || args.length == 0) {
            // A null message prints as "null". Without arguments, placeholders stay as written.
            return String.valueOf(message);
        }
        // The trailing throwable does not fill a placeholder. error("Failed {}", key, ex) puts key
        // into the text and attaches ex as the stack trace.
        int usable = lastIsThrowable ? args.length - 1 : args.length;
        StringBuilder out = new StringBuilder(message.length() + 32);
        int argIndex = 0;
        int from = 0;
        int idx;
        while (from < message.length() && (idx = message.indexOf("{}", from)) >= 0) {
            out.append(message, from, idx);
            if (argIndex < usable) {
                // A null argument appends "null".
                out.append(args[argIndex++]);
            } else {
                // No argument left – keep the placeholder verbatim.
                out.append("{}");
            }
            from = idx + 2;
        }
        out.append(message.substring(from));
        return out.toString();
    }
}
