/*
 * Runs a single-file Java program from stubs/ as a child process, using the same JDK that runs the
 * tests, and passes it a free loopback port as its first argument. It then polls until that port
 * accepts connections. The returned object keeps the port and the process: tests read answers with
 * get, and close ends the process and waits for it, so it suits try-with-resources or an @After
 * method. The child's output and errors both go to target/NAME.log.
 */
package com.nordezo.jdownloaderrc;

import com.nordezo.jdownloaderrc_api.Jdownloader_API;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A stand-in server from stubs/, run as its README says, on a free loopback port. */
final class StandIn implements AutoCloseable {
    final int port;
    private final Process process;

    private StandIn(int port, Process process) {
        this.port = port;
        this.process = process;
    }

    static int freePort() throws Exception {
        // Port 0 asks the OS for any free port. The socket is closed on return, leaving the number
        // for the child to bind.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    static StandIn start(String name, String... args) throws Exception {
        int port = freePort();
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java", String.valueOf(port)));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File("target/" + name + ".log")).start();
        // Tries to connect every 100 ms for up to 60 seconds, and a successful connect means the
        // child is listening. A child that has died ends the wait at once instead of after the
        // full minute.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return new StandIn(port, p);
            } catch (Exception e) {
                if (!p.isAlive() || System.currentTimeMillis() > end) throw new IllegalStateException(name + " did not start");
                Thread.sleep(100);
            }
        }
    }

    /** The first line of the stand-in's answer to path. */
    String get(String path) throws Exception {
        // getInputStream throws for an HTTP error status such as 404, so get only returns for
        // successful answers.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
            return r.readLine();
        }
    }

    /** Waits until the server reports count finished files. */
    static void waitFinished(Jdownloader_API api, String count) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Polls every 100 ms, comparing the API's answer with equals against the string count, and
        // fails after 30 seconds.
        while (!api.getDownloadFinishedCount().equals(count)) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("not finished");
            Thread.sleep(100);
        }
    }

    boolean isAlive() {
        return process.isAlive();
    }

    @Override
    public void close() throws Exception {
        // destroy only requests termination. waitFor blocks until the child has exited and its
        // port is released.
        process.destroy();
        process.waitFor();
    }
}
