package com.mibevo.tripe;

import com.mibevo.tripe.mux.Multiplexor;
import com.mibevo.tripe.network.AbstractTCPServer;
import com.mibevo.tripe.network.CoreURL;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/**
 * Test helpers: loopback ports and sockets, bounded waits, stopping a Multiplexor.
 */
public final class Loopback {
    public static final long WAIT_MS = 5000;

    public static int freePort() throws IOException {
        // Port 0 asks the OS for any free port, here on loopback.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Points the server at a free loopback port, listens there and starts the mux; returns the port. */
    public static int listen(AbstractTCPServer server, String protocol, Multiplexor mux) throws IOException {
        int port = freePort();
        server.setURL(new CoreURL(protocol + "://127.0.0.1:" + port));
        // The test fails here, before the mux starts, if the server cannot listen.
        assertTrue(server.initServer());
        mux.start();
        return port;
    }

    public static Socket connect(int port) throws IOException {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        // Reads fail with SocketTimeoutException after WAIT_MS instead of hanging.
        socket.setSoTimeout((int) WAIT_MS);
        return socket;
    }

    public static void send(Socket socket, String text) throws IOException {
        socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().flush();
    }

    /** Reads until the text read so far contains <code>expected</code>, or the stream ends. */
    public static String readUntil(Socket socket, String expected) throws IOException {
        StringBuilder sb = new StringBuilder();
        InputStream in = socket.getInputStream();
        int ch;
        // The check runs before each read, so reading stops right after the last byte of expected.
        // Each byte becomes one char, so only ASCII text comes back exactly.
        while (sb.indexOf(expected) < 0 && (ch = in.read()) != -1) {
            sb.append((char) ch);
        }
        return sb.toString();
    }

    /** Waits until the condition holds, failing after WAIT_MS. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.call()) {
            // The condition is always tried at least once and then polled every 10 ms.
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    public static void stop(Multiplexor mux) {
        if (mux.isRunning()) {
            mux.stop();
            // wakeup follows stop so a mux blocked waiting for events sees the stop.
            mux.wakeup();
        }
    }
}
