package de.quanerio.coinsystem;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Starts the stand-in server in-process with the plugin from the test class path, and waits for
 * what the plugin does off the main thread. Each test class runs in its own JVM (the plugin keeps
 * static state).
 */
public final class TestServer {

    private TestServer() {
    }

    /** Starts a server in the folder; plugins/CoinSystem/ may be prepared before. */
    public static StandInServer start(Path dir) {
        try {
            return StandInServer.start(dir.toFile(), true);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to ten seconds for the condition. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail(e);
            }
        }
    }

    /** Waits for a message that contains the text and returns it. */
    public static String awaitMessage(List<String> messages, String text) {
        await("a message with '" + text + "' in " + snapshot(messages), () -> find(messages, text) != null);
        return find(messages, text);
    }

    private static String find(List<String> messages, String text) {
        for (String message : snapshot(messages)) {
            if (message.contains(text)) {
                return message;
            }
        }
        return null;
    }

    private static List<String> snapshot(List<String> messages) {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }
}
