package de.quanerio.coinsystem.api.logs.enums;

/**
 * This enum class contains the log types
 *
 * <p>Each constant names one kind of log entry.
 */
public enum LogType {
    TRANSACTION,
    CACHE_IMPORT_EXPORT
}
