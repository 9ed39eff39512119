package de.quanerio.coinsystem.api.logs.cache.enums;

/**
 * The kind of cache synchronisation a {@link de.quanerio.coinsystem.api.logs.cache.CacheLog} records.
 */
public enum CachelogType {
    /**
     * Stored by name() in the log_type column; renaming a constant changes what is written.
     */
    IMPORT,
    EXPORT,
    REFRESH
}
