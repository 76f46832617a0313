package com.draderix.eren1;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server of stubs/server once per test run, on the address the eren.server
 * property names, and waits for work that crosses threads (Volley, Picasso, loaders).
 */
public final class TestServer {
    private static Process process;

    private TestServer() {
    }

    public static synchronized void start() throws Exception {
        URL url = new URL(System.getProperty("eren.server", "http://localhost:8080/erencms/"));
        if (process != null || reachable(url)) {
            return;
        }
        process = new ProcessBuilder("node", "stubs/server/server.js", "--port", String.valueOf(url.getPort()),
                "--data", "stubs/server/data")
                .directory(new File(System.getProperty("user.dir")))
                .redirectErrorStream(true)
                .redirectOutput(new File("target/stub-server.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100 && !reachable(url); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean reachable(URL url) {
        try (Socket socket = new Socket(url.getHost(), url.getPort())) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
