package de.quanerio.coinsystem.api.logs.enums;

/**
 * This enum class contains the log types
 */
public enum LogType {
    /**
     * Each constant names one kind of log entry.
     */
    TRANSACTION,
    CACHE_IMPORT_EXPORT
}
