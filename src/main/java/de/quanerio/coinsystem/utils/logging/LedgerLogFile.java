package de.quanerio.coinsystem.utils.logging;

import de.quanerio.coinsystem.CoinSystem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes ledger events to a plain, append-only {@code logs/ledger.log} file inside the
 * plugin folder. The live file is rotated to a dated archive when the day changes.
 * Older archives are kept by default; {@code settings.logs.ledger_retention_days} can
 * delete older archives when enabled.
 */
public final class LedgerLogFile {

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /** Guards {@link #writer} and {@link #openedOn}. */
    private static final Object LOCK = new Object();
    private static Writer writer;
    private static LocalDate openedOn;

    /**
     * Unbounded handoff queue. Producers append from any thread and never block; a
     * dedicated daemon thread drains it and does the actual file I/O.
     */
    private static final BlockingQueue<String> QUEUE = new LinkedBlockingQueue<>();
    private static volatile Thread writerThread;

    private LedgerLogFile() {
    }

    /**
     * Appends one event line. Returns immediately; the write happens on the background
     * writer thread, so callers never do file I/O here.
     */
    public static void append(String event) {
        // The timestamp is taken when the line is queued, not when it is written, so writer lag
        // does not shift times.
        String line = "[" + LocalDateTime.now().format(TIMESTAMP) + "] " + event;
        // The queue is unbounded, so add() never fails for capacity and never blocks the caller.
        QUEUE.add(line);
        ensureWriterRunning();
    }

    /** Starts the single daemon writer thread on first use. */
    private static void ensureWriterRunning() {
        // This unlocked fast path relies on writerThread being volatile. The second check under
        // LOCK keeps it to exactly one writer thread.
        if (writerThread != null) {
            return;
        }
        synchronized (LOCK) {
            if (writerThread != null) {
                return;
            }
            Thread thread = new Thread(LedgerLogFile::drainForever, "CoinSystem-Ledger");
            // As a daemon, the writer thread does not keep the JVM alive on its own.
            thread.setDaemon(true);
            writerThread = thread;
            thread.start();
        }
    }

    private static void drainForever() {
        try {
            while (true) {
                writeLine(QUEUE.take());
            }
        } catch (InterruptedException ignored) {
            // Interrupted during shutdown — exit the loop; pending lines are flushed in close().
            Thread.currentThread().interrupt();
        }
    }

    private static void writeLine(String line) {
        synchronized (LOCK) {
            try {
                LocalDate today = LocalDate.now();
                // Rollover is judged by the write-time date. A line queued just before midnight
                // but written after it lands in the new day's file.
                if (writer != null && !today.equals(openedOn)) {
                    // The file is closed before rotate() moves it, so the rename never happens on
                    // an open handle.
                    closeWriter();
                    rotate();
                }
                // If the directory is unavailable, the line is dropped without an error.
                if (writer == null && !open(today)) {
                    return;
                }

                writer.write(line);
                writer.write(System.lineSeparator());
                // Flushing each line gets it into the file immediately, at the cost of one write
                // per event.
                writer.flush();
            } catch (IOException | RuntimeException e) {
                // After a failure the writer is null, so the next line tries to reopen the file.
                closeWriter();
                CoinLogger.of(LedgerLogFile.class).error("Could not write to logs/ledger.log", e);
            }
        }
    }

    /**
     * Drains any remaining queued lines, stops the writer thread, and closes the file.
     */
    public static void close() {
        // 1. Drain synchronously so queued lines are written before shutdown.
        String pending;
        // Draining runs on the caller's thread through writeLine, under the same LOCK as the
        // background writer.
        while ((pending = QUEUE.poll()) != null) {
            writeLine(pending);
        }

        // 2. Interrupt the writer thread so it exits promptly.
        Thread thread = writerThread;
        if (thread != null) {
            thread.interrupt();
            writerThread = null;
        }

        // 3. Close the file handle.
        synchronized (LOCK) {
            closeWriter();
            openedOn = null;
        }
    }

    /** Opens {@code logs/ledger.log} in append mode for {@code day}. Returns {@code false} if it cannot. */
    private static boolean open(LocalDate day) throws IOException {
        File dir = logDirectory();
        if (dir == null) {
            return false;
        }

        // A ledger.log last written on an earlier day (before a restart or reload) is archived
        // under that day first, as the rollover above would have done.
        File current = new File(dir, "ledger.log");
        LocalDate lastWritten = LocalDate.ofInstant(Instant.ofEpochMilli(current.lastModified()), ZoneId.systemDefault());
        if (current.exists() && lastWritten.isBefore(day)) {
            openedOn = lastWritten;
            rotate();
        }

        // CREATE plus APPEND keeps an existing ledger.log and adds to its end.
        writer = new BufferedWriter(new OutputStreamWriter(
                Files.newOutputStream(current.toPath(),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND),
                StandardCharsets.UTF_8));
        openedOn = day;
        return true;
    }

    private static void closeWriter() {
        if (writer == null) {
            return;
        }

        try {
            writer.close();
        } catch (IOException ignored) {
        }

        writer = null;
    }

    /** Renames the live file to {@code ledger-<openedOn>.log} once the date has rolled over. */
    private static void rotate() throws IOException {
        File dir = logDirectory();
        if (dir == null || openedOn == null) {
            return;
        }

        File current = new File(dir, "ledger.log");
        // The archive is named after the day the file was opened, as ledger-yyyy-MM-dd.log.
        File archived = new File(dir, "ledger-" + openedOn.format(DAY) + ".log");
        // If the archive already exists the current file is left intact so no data is lost.
        // Appending to the live file continues.
        if (current.exists() && !archived.exists()) {
            Files.move(current.toPath(), archived.toPath());
        }

        purgeOlderThanRetention(dir);
    }

    /** The {@code <data>/logs} directory, created on demand, or {@code null} if unavailable. */
    private static File logDirectory() {
        CoinSystem plugin = CoinSystem.getInstance();
        if (plugin == null) {
            return null;
        }

        File dir = new File(plugin.getDataFolder(), "logs");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        return dir;
    }

    /**
     * Deletes rotated daily archives older than
     * {@code settings.logs.ledger_retention_days}. Disabled (0) by default: all history stays.
     */
    private static void purgeOlderThanRetention(File dir) {
        int retentionDays = CoinSystem.getFileConfig().getOrElse("settings.logs.ledger_retention_days", 0);
        // Zero or negative retention keeps every archive.
        if (retentionDays <= 0) {
            return;
        }

        // With a retention of 7, archives dated strictly before today minus 7 days are deleted.
        // The archive dated exactly on the cutoff day is kept.
        LocalDate cutoff = LocalDate.now().minusDays(retentionDays);
        // The live "ledger.log" does not match the "ledger-" prefix, so it is never purged.
        File[] archives = dir.listFiles((d, name) -> name.startsWith("ledger-") && name.endsWith(".log"));
        if (archives == null) {
            return;
        }

        for (File archive : archives) {
            // This strips the "ledger-" prefix and ".log" suffix, leaving just the date text for
            // parsing.
            String datePart = archive.getName().substring("ledger-".length(),
                    archive.getName().length() - ".log".length());
            try {
                if (LocalDate.parse(datePart, DAY).isBefore(cutoff)) {
                    Files.deleteIfExists(archive.toPath());
                }
            } catch (Exception ignored) {
                // Not a date-stamped archive – leave it alone.
            }
        }
    }
}
