/*
 * Drives the TCP client, the TCP server, the UDP socket and the network commands over loopback,
 * with one Multiplexor per test. Clients record connect, disconnect and read-timeout events in
 * events, and the time of each failed connect in failures. The mux thread writes these lists and
 * the test thread polls them. setUp clears the static CommandTree, so the commands that run()
 * finds belong to the client built in that test. Calls on running connections go through OnMux, so
 * they run on the mux thread.
 */
package com.mibevo.tripe.network;

import com.mibevo.tripe.Loopback;
import com.mibevo.tripe.OnMux;
import com.mibevo.tripe.mux.Multiplexor;
import com.mibevo.tripe.ops.CommandTree;
import com.mibevo.tripe.util.ByteArray;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConnectionsTest {
    private Multiplexor mux;
    private OnMux onMux;
    /**
     * Written on the mux thread by the client and server handlers, and read by the test thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    /**
     * Wall-clock milliseconds of each failed connect attempt, used to measure how far apart the
     * retries are.
     */
    private final List<Long> failures = new CopyOnWriteArrayList<Long>();

    @Before
    public void setUp() throws Exception {
        // The tree is static, so clearing it keeps commands from earlier tests out of run().
        CommandTree.clear();
        mux = new Multiplexor("net");
        onMux = new OnMux(mux);
    }

    @After
    public void tearDown() {
        // Runs after every test, including tests that never start the mux.
        Loopback.stop(mux);
    }

    /** A client that reconnects when the server closes, as its subclasses are meant to. */
    private class Client extends AbstractTCPClient {
        Client() {
            super(ConnectionsTest.this.mux, CommandTree.getRoot(), "client");
        }

        @Override
        public void onConnect() {
            super.onConnect();
            events.add("connected");
        }

        @Override
        public void onDisconnect() {
            events.add("disconnected");
        }

        @Override
        public void onConnectFailure() {
            // One timestamp per failed attempt; urlSettingsReachTheTimers averages the gaps
            // between them.
            failures.add(System.currentTimeMillis());
            super.onConnectFailure();
        }

        @Override
        public void onReadTimeout(long timeNow) {
            events.add("read timeout");
            super.onReadTimeout(timeNow);
        }

        @Override
        public void onRead(ReadableByteChannel channel) {
            try {
                // A read of -1 means the peer closed the connection. The client then reconnects,
                // which is how the disconnect test sees a second accept. The data read is
                // discarded.
                if (channel.read(ByteBuffer.allocate(64)) < 0) {
                    reconnect();
                }
            } catch (IOException e) {
                // A read error is handled the same way as a close.
                reconnect();
            }
        }
    }

    /** An echo server that fails to set up the first <code>refuse</code> client sockets it accepts. */
    private class EchoServer extends AbstractTCPServer {
        /**
         * Number of accepted sockets still to refuse. Each accept decrements it, so refuse = 1
         * makes 1 > 0 true once, and after that 0 > 0 is false.
         */
        int refuse;

        EchoServer() {
            super(ConnectionsTest.this.mux, null, "echo");
        }

        public ServerClient getServerConnection(SocketChannel channel) {
            // Each accepted channel gets a plain ServerClient, which is the client that echoes
            // data back in serverEchoesThroughItsDefaultClient.
            return new ServerClient(mux, this, channel);
        }

        public void onNewClient(ServerClient client) {
            events.add("new client");
        }

        @Override
        protected void initClientSocket(SocketChannel channel) throws IOException {
            if (refuse-- > 0) {
                // Thrown before super, so the refused channel is never set up; the server must
                // still accept the next one.
                throw new IOException("refused");
            }
            super.initClientSocket(channel);
        }
    }

    private String run(String command, String... args) throws Exception {
        // Runs the command on the mux thread. An empty argument list is passed as null rather than
        // as an empty array.
        return onMux.call(() -> CommandTree.getRoot().findCommand(command).execute(args.length == 0 ? null : args));
    }

    @Test
    public void serverEchoesThroughItsDefaultClient() throws Exception {
        AbstractTCPServer server = new EchoServer();
        // listen returns the port the server bound, and connect opens a socket to that port.
        try (Socket socket = Loopback.connect(Loopback.listen(server, "tcp", mux))) {
            Loopback.send(socket, "ping");
            assertEquals("ping", Loopback.readUntil(socket, "ping"));
            // One accepted socket must produce exactly one new-client event.
            assertEquals("[new client]", events.toString());
        } finally {
            // In finally, so the listening socket is released even when an assertion above fails.
            assertTrue(onMux.call(server::stopServer));
            assertFalse(server.isListening());
        }
    }

    @Test
    public void serverKeepsAcceptingAfterAClientSocketFails() throws Exception {
        EchoServer server = new EchoServer();
        server.refuse = 1;
        int port = Loopback.listen(server, "tcp", mux);
        // The first socket still connects, because the refusal happens after accept; the second
        // socket must be served normally.
        try (Socket refused = Loopback.connect(port); Socket socket = Loopback.connect(port)) {
            Loopback.send(socket, "ping");
            assertEquals("ping", Loopback.readUntil(socket, "ping"));
        }
    }

    @Test
    public void serverListensOnceABusyPortIsFree() throws Exception {
        AbstractTCPServer server = new EchoServer();
        server.close();
        try (ServerSocket busy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            server.setURL(new CoreURL("tcp://127.0.0.1:" + busy.getLocalPort()));
            // initServer returns false while another socket holds the port, and true once the try
            // block has closed that socket.
            assertFalse(server.initServer());
        }
        assertTrue(server.initServer());
        server.close();
    }

    @Test
    public void clientRetriesAHostThatDoesNotResolve() throws Exception {
        Client client = new Client();
        // Names under the reserved .invalid domain do not resolve, so every attempt fails at name
        // lookup.
        client.setURL(new CoreURL("http://no-such-host.invalid:1/"));
        client.setRetryTime(100);
        mux.start();
        onMux.run(client::open);
        // Two failures show that a retry was scheduled after the first one.
        Loopback.await("a retry", () -> failures.size() >= 2);
    }

    @Test
    public void clientIsToldOfTheDisconnectAndRetriesAfterItsRetryTime() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // Makes accept throw instead of hanging if the client never connects.
            server.setSoTimeout((int) Loopback.WAIT_MS);
            Client client = new Client();
            client.setURL(new CoreURL("tcp://127.0.0.1:" + server.getLocalPort()));
            client.setRetryTime(300);
            mux.start();
            onMux.run(client::open);

            // Accepts and closes at once, so the client's read sees end of stream, reports the
            // disconnect and schedules a reconnect.
            server.accept().close();
            Loopback.await("the disconnect", () -> events.contains("disconnected"));
            long disconnected = System.currentTimeMillis();
            try (Socket second = server.accept()) {
                // The reconnect should wait the 300 ms retry time; the 250 ms bound leaves room
                // for timing slack.
                assertTrue(System.currentTimeMillis() - disconnected >= 250);
                // Counts the second onConnect, giving connected, disconnected, connected.
                Loopback.await("the reconnect", () -> events.size() == 3);
                assertEquals("[connected, disconnected, connected]", events.toString());
            }
        }
    }

    @Test
    public void urlSettingsReachTheTimers() throws Exception {
        Client client = new Client();
        String url = "tcp://127.0.0.1:" + Loopback.freePort();
        client.setURL(new CoreURL(url));
        // With no readTimeout parameter, the read timeout is 30000 ms even after the same URL is
        // set twice.
        client.setURL(new CoreURL(url));
        assertEquals(30000, client.getReadTimeout());

        // connectRetryTime is in milliseconds. Nothing listens on the port freePort gave, so every
        // attempt fails.
        client.setURL(new CoreURL(url + "?connectRetryTime=200"));
        mux.start();
        onMux.run(client::open);
        Loopback.await("four connect attempts", () -> failures.size() >= 4);
        // Three gaps between four failures: failures at 0, 205, 410 and 615 ms give (615 - 0) / 3
        // = 205 ms, inside the 180 to 1000 window.
        long period = (failures.get(3) - failures.get(0)) / 3;
        assertTrue("retried every " + period + " ms", period >= 180 && period < 1000);

        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout((int) Loopback.WAIT_MS);
            // Stops the retrying client on the mux thread before the URL is pointed at a live
            // server.
            onMux.run(() -> client.stop(false));
            // readTimeout in the URL is in seconds, so 1 means about 1000 ms; the 900 to 3000
            // window allows for timer slack.
            client.setURL(new CoreURL("tcp://127.0.0.1:" + server.getLocalPort() + "?readTimeout=1"));
            onMux.run(client::open);
            // The accepted socket never writes, so only the read timer can end the wait.
            try (Socket silent = server.accept()) {
                Loopback.await("the connection", () -> events.contains("connected"));
                long connected = System.currentTimeMillis();
                Loopback.await("the read timeout", () -> events.contains("read timeout"));
                long waited = System.currentTimeMillis() - connected;
                assertTrue("timed out after " + waited + " ms", waited >= 900 && waited < 3000);
            }
        }
    }

    @Test
    public void networkCommandsSetTheConnectionUpAndOpenAndCloseIt() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout((int) Loopback.WAIT_MS);
            Client client = new Client();
            mux.start();

            // Without an argument the command returns its usage line; a non-numeric port returns
            // the invalid-URL reply.
            assertEquals("Usage: setURL <URL>", run("setURL"));
            assertEquals("Invalid URL passed in", run("setURL", "tcp://127.0.0.1:x"));
            String url = "tcp://127.0.0.1:" + server.getLocalPort();
            assertEquals("URL set to " + url, run("setURL", url));
            assertEquals(server.getLocalPort(), client.getURL().getPort());

            assertEquals("Usage: setReadTimeout <seconds>", run("setReadTimeout", "soon"));
            // The command takes seconds and the client stores milliseconds, so 5 becomes 5000.
            assertEquals("setReadTimeout set to 5", run("setReadTimeout", "5"));
            assertEquals(5000, client.getReadTimeout());
            assertEquals("Usage: setRetryConnection <true|false>", run("setRetryConnection"));
            assertEquals("setRetryConnection set to false", run("setRetryConnection", "false"));
            assertFalse(client.getRetryConnection());

            // open and close act only when given the word now; "open later" and a bare "close"
            // both return the usage line.
            assertEquals("Usage: open now", run("open", "later"));
            assertEquals("open done", run("open", "now"));
            try (Socket accepted = server.accept()) {
                accepted.setSoTimeout((int) Loopback.WAIT_MS);
                Loopback.await("the connection", () -> events.contains("connected"));
                assertEquals("Usage: close now", run("close"));
                assertEquals("close done", run("close", "now"));
                // End of stream on the server side shows that "close now" really closed the
                // socket.
                assertEquals(-1, accepted.getInputStream().read());
                assertEquals("[connected, disconnected]", events.toString());
            }
        }
    }

    /**
     * The sockets are bound on loopback here rather than by open(), which binds every interface.
     */
    @Test
    public void udpSocketReceivesADatagramSentThroughAnother() throws Exception {
        final List<String> received = new CopyOnWriteArrayList<String>();
        AbstractUDPSocket[] sockets = new AbstractUDPSocket[2];
        for (int i = 0; i < 2; i++) {
            // Each socket records the text of every processed packet along with the sender's port.
            sockets[i] = new AbstractUDPSocket(mux, null, "udp" + i) {
                public void onPacketProcessed(ByteArray packet, SocketAddress source) {
                    received.add(packet.getString(packet.remaining()) + " from " + ((InetSocketAddress) source).getPort());
                }
            };
            // Only the status lines checked at the end use this URL; the channel itself is bound
            // below, not from the URL.
            sockets[i].setURL(new CoreURL("mold://127.0.0.1:1"));
            // The channel is set up by hand: initDatagramSocket, then a bind to an ephemeral
            // loopback port, then non-blocking mode, which a selector requires before
            // registration.
            sockets[i].dChannel = DatagramChannel.open();
            sockets[i].initDatagramSocket(sockets[i].dChannel.socket());
            sockets[i].dChannel.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            sockets[i].dChannel.configureBlocking(false);
            mux.register(sockets[i], sockets[i].dChannel, SelectionKey.OP_READ);
        }
        mux.start();
        final SocketAddress to = sockets[1].dChannel.getLocalAddress();
        final ByteArray packet = ByteArray.allocate(32);
        packet.putString("datagram");
        packet.flip();
        onMux.call(() -> {
            sockets[0].send(packet, to);
            return null;
        });
        Loopback.await("the datagram", () -> !received.isEmpty());
        // The port in the event matches the first socket's bound port, showing that the source
        // address reaches onPacketProcessed.
        assertEquals("datagram from " + ((InetSocketAddress) sockets[0].dChannel.getLocalAddress()).getPort(), received.get(0));
        String status = onMux.call(() -> {
            StringBuilder sb = new StringBuilder();
            sockets[0].status(sb);
            sockets[1].status(sb);
            return sb.toString();
        });
        // The counters must show that udp0 wrote one packet and read none, and that udp1 read one
        // and wrote none.
        assertTrue(status, status.contains("udp0: mold://127.0.0.1:1 Read: 0 Wrote: 1") && status.contains("udp1: mold://127.0.0.1:1 Read: 1 Wrote: 0"));
    }
}
