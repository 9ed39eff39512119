package de.quanerio.coinsystem.api.logs.ledger;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Generates transaction IDs of the shape {@code TX-YYYYMMDD-XXXXXX} (6 Base36 chars = 36^6
 * combinations). On a duplicate-key error {@link LedgerEntry} regenerates the id once and retries.
 */
public final class TxIds {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final char[] BASE36 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final int SUFFIX_LENGTH = 6;
    private static final long SUFFIX_SPACE = 2176782336L; // 36^6
    /** Randomly seeded start, then a plain counter — mod 36^6 gives no repeats before wrap. */
    private static final AtomicLong SEQUENCE = new AtomicLong(
            ThreadLocalRandom.current().nextLong(SUFFIX_SPACE));

    private TxIds() {
    }

    /** Generates a fresh transaction id for the current UTC day. */
    public static String newId() {
        // floorMod keeps the value in 0..36^6-1 even after the long counter overflows to negative.
        // Ids repeat after 2,176,782,336 calls in one JVM, and separately seeded JVMs can overlap;
        // collisions are left to LedgerEntry's single retry.
        long value = Math.floorMod(SEQUENCE.getAndIncrement(), SUFFIX_SPACE);
        char[] suffix = new char[SUFFIX_LENGTH];
        for (int i = SUFFIX_LENGTH - 1; i >= 0; i--) {
            // Fills from the right: 35 gives 00000Z, 36 gives 000010.
            suffix[i] = BASE36[(int) (value % BASE36.length)];
            value /= BASE36.length;
        }
        // UTC day, so the date part can differ from the server's local date.
        String day = LocalDate.now(ZoneOffset.UTC).format(DATE);
        return "TX-" + day + "-" + new String(suffix);
    }
}
