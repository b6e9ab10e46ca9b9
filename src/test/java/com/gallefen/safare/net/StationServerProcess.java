/*
 * Starts StationServer.java in a separate JVM, using the running JDK's java launcher, from the
 * working directory, with a fixed port and file plus any extra options. A daemon thread copies the
 * child's merged output into a buffer and releases a latch when the ready line appears. start()
 * polls that latch until it is released, the process exits, or 30 seconds pass; on failure it
 * kills the child and throws with the collected output. close() calls stop(), so a
 * try-with-resources block always stops the server.
 */
package com.gallefen.safare.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs the stand-in radio station server (stubs/server/StationServer.java)
 * in its own JVM on 127.0.0.1:18765 and stops it again.
 */
final class StationServerProcess implements AutoCloseable {

    /**
     * Tests reach the server at localhost:18765, so this value and those URLs must stay equal.
     */
    static final int PORT = 18765;
    static final String BASE_URL = "http://127.0.0.1:" + PORT;
    private static final String READY = "StationServer listening on ";
    private static final long TIMEOUT_SECONDS = 30;

    private final Process process;

    private StationServerProcess(Process process) {
        this.process = process;
    }

    /** Starts the server (extra options such as "--rate", "2000" are appended) and waits until it is ready. */
    static StationServerProcess start(String... extraArgs) {
        // Relative paths in the command resolve against this directory.
        Path projectDir = Path.of(System.getProperty("user.dir"));
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Running a .java file directly relies on the JDK's single-file source launch.
        List<String> command = new ArrayList<>(List.of(java, "stubs/server/StationServer.java",
                "--port", String.valueOf(PORT), "--file", "stubs/server/remote.wav"));
        command.addAll(List.of(extraArgs));

        Process process;
        try {
            process = new ProcessBuilder(command).directory(projectDir.toFile())
                    .redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot launch " + command, e);
        }
        // StringBuffer is synchronized, because the reader thread appends while the starting
        // thread may read it on failure.
        StringBuffer output = new StringBuffer();
        CountDownLatch ready = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // Ends when the child's output closes, normally at process exit.
                for (String line; (line = in.readLine()) != null; ) {
                    output.append(line).append(System.lineSeparator());
                    if (line.startsWith(READY)) ready.countDown();
                }
            } catch (IOException e) {
                // process ended
            }
        }, "station-server-output");
        // A daemon thread does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();

        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
        try {
            // Waiting 100 ms at a time rechecks liveness and the deadline about ten times a
            // second.
            while (!ready.await(100, TimeUnit.MILLISECONDS)) {
                if (!process.isAlive() || System.nanoTime() > deadline) {
                    // Gives the reader up to one second to collect the last output for the
                    // message.
                    reader.join(1000);
                    String why = process.isAlive() ? "did not get ready within " + TIMEOUT_SECONDS + " s"
                            : "exited with code " + process.exitValue();
                    destroy(process);
                    throw new IllegalStateException("StationServer " + why + ". Output:"
                            + System.lineSeparator() + output);
                }
            }
        } catch (InterruptedException e) {
            destroy(process);
            // Restores the interrupt flag that the caught exception cleared.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while starting StationServer", e);
        }
        return new StationServerProcess(process);
    }

    /** Stops the server and waits for its process to end. */
    void stop() {
        destroy(process);
    }

    @Override
    public void close() {
        stop();
    }

    private static void destroy(Process process) {
        // Asks the process to end; if it has not ended within 10 seconds it is killed and awaited
        // up to 10 seconds more.
        process.destroy();
        try {
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                process.waitFor(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            // An interrupted wait kills the process at once and restores the interrupt flag.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }
}
