package de.quanerio.coinsystem.api.logs.cache.enums;

/**
 * The kind of cache synchronisation a {@link de.quanerio.coinsystem.api.logs.cache.CacheLog} records.
 *
 * <p>Stored by name() in the log_type column; renaming a constant changes what is written.
 */
public enum CachelogType {
    IMPORT,
    EXPORT,
    REFRESH
}
