/*
 * Starts a separate java process from a single source file, copies every line it prints into
 * serverLines on a daemon thread, and waits for a "ready" line before returning. runUntil is the
 * polling loop the tests share: it advances the main looper's clock and sleeps briefly until a
 * condition holds, or fails after 60 seconds.
 */
package com.obsavo.speedtest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Runs the stand-in server (stubs/server) in its own JVM and lets the app's main looper run. */
class TestHost {
    /**
     * Written by the reader thread and read by the test thread, hence a copy-on-write list;
     * startServer clears it for each new process.
     */
    final List<String> serverLines = new CopyOnWriteArrayList<>();
    private Process server;

    void startServer(String... args) throws IOException {
        serverLines.clear();
        String[] command = new String[args.length + 2];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        // Launching a .java file directly uses the JDK's single-file source mode; the path is
        // relative to the working directory.
        command[1] = "stubs/server/StandInServer.java";
        System.arraycopy(args, 0, command, 2, args.length);
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    serverLines.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        runUntil(() -> serverLines.contains("ready"));
    }

    void stopServer() throws InterruptedException {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    /** Moves the main looper's clock on (animations, delayed posts) until the condition holds. */
    static void runUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each pass moves looper time on by 50 ms while real time moves about 10 ms, so
            // delayed posts and animations run ahead of the background work they wait on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
