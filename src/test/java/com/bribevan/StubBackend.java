/*
 * Starts the stub server jar named by the stub.server.jar property in a child JVM, with a fresh
 * temporary data directory, and blocks until the server announces its port. Tests use port to
 * reach the server and dataDir to compare files the app downloads against the server's copies.
 */
package com.bribevan;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs the stub backend (stubs/server) in its own process on a free loopback port. */
public final class StubBackend implements AutoCloseable {

    public final int port;
    public final File dataDir;
    private final Process process;

    public StubBackend() throws Exception {
        dataDir = Files.createTempDirectory("stub-server").toFile();
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar",
                System.getProperty("stub.server.jar"), "0", dataDir.getPath())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        int found = -1;
        String line;
        // Reads the merged stdout and stderr line by line until one matches, for example
        // "StubServer port=54321", which gives found = 54321. If the stream ends first, the
        // constructor throws.
        while (found < 0 && (line = out.readLine()) != null) {
            Matcher m = Pattern.compile("StubServer port=(\\d+)").matcher(line);
            if (m.find()) {
                found = Integer.parseInt(m.group(1));
            }
        }
        if (found < 0) {
            throw new IllegalStateException("stub server did not start");
        }
        port = found;
        // Reading continues in the background so the child never blocks on a full pipe. As a
        // daemon, the thread does not keep the test JVM alive.
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // keep the pipe empty
                }
            } catch (Exception ignored) {
                // process ended
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
