/*
 * Runs the server in stubs/ as a child Java process so that tests reach it over real HTTP on port
 * 80, and reads its answers with plain GETs. start returns only after a socket connection to the
 * port succeeds. stop destroys the process and waits for it to exit before returning.
 */
package jp.co.zalveza.DrawingSquare;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.locks.LockSupport;

/** Starts and stops the stand-in server of stubs/ as its own process, on port 80. */
public class StubServer {
    private final Process process;

    private StubServer(Process process) {
        this.process = process;
    }

    public static StubServer start() throws Exception {
        // Runs the source file with the current JVM's java launcher and sends all of its output to
        // target/stub-server.log.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GalleryServer.java")
                .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        // Tries up to 600 times, 50 ms apart, about 30 seconds in all; each probe socket is closed
        // at once.
        for (int i = 0; i < 600; i++) {
            try (Socket s = new Socket("127.0.0.1", 80)) {
                return new StubServer(p);
            } catch (Exception notYet) {
                LockSupport.parkNanos(50_000_000);
            }
        }
        p.destroy();
        throw new IllegalStateException("the stand-in server did not start; see target/stub-server.log");
    }

    public void stop() throws Exception {
        process.destroy();
        process.waitFor();
    }

    /** What the stand-in answers to a GET, as the tests read it back. */
    public static byte[] get(String url) throws Exception {
        // For a status of 400 or above, getInputStream throws, so a request for something the
        // server lacks fails the calling test.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
