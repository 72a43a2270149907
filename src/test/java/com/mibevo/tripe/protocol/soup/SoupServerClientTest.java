/*
 * Runs a SoupServer and SoupConnection clients through SoupRig over loopback. The tests check
 * login rejection, replay from a sequence number, live and end-of-session delivery, logout and
 * killUser, throttling, debug text in both directions, and delivery of a large burst to a peer
 * that reads slowly. A fresh rig on a temporary folder is built before each test and stopped after
 * it. Tests wait on each client's events list and read server state through rig.onMux, so that
 * state is touched only on the mux thread.
 */
package com.mibevo.tripe.protocol.soup;

import com.mibevo.tripe.Loopback;
import com.mibevo.tripe.logging.Log4JLogger;
import com.mibevo.tripe.logging.Logger;
import com.mibevo.tripe.network.CoreURL;
import com.mibevo.tripe.util.ByteArray;
import com.mibevo.tripe.util.StringPad;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SoupServerClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SoupRig rig;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own folder, store and Multiplexor.
        rig = new SoupRig(folder.getRoot());
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    /**
     * Connects, then waits until the given event appears, for example "accepted 1" or "rejected
     * A".
     */
    private SoupRig.Client login(String user, String password, String expected) throws Exception {
        final SoupRig.Client client = rig.connect(new SoupRig.Client(rig.mux), user, password);
        Loopback.await(expected, () -> client.events.contains(expected));
        return client;
    }

    @Test
    public void loginIsRejectedForEachBrokenRule() throws Exception {
        // Two stored messages, so a requested sequence of 4 lies past the store.
        rig.store.createMessages(2);
        rig.start();
        rig.server.addLogin("blocked", "password");
        // The blocked login must exist before blockUser runs on the mux thread.
        rig.onMux.run(() -> rig.server.blockUser("blocked"));

        // An unknown user and a wrong password both give 'A', and a blocked user gives 'B'.
        login("nobody", "password", "rejected A");
        login("user01", "wrong", "rejected A");
        login("blocked", "password", "rejected B");

        SoupRig.Client otherSession = new SoupRig.Client(rig.mux);
        otherSession.setSession("20111003BB");
        rig.connect(otherSession, "user01", "password");
        Loopback.await("unknown session", () -> otherSession.events.contains("rejected S"));

        SoupRig.Client pastTheStore = new SoupRig.Client(rig.mux);
        pastTheStore.setSession(SoupRig.SESSION);
        pastTheStore.setSequenceNumber(4);
        rig.connect(pastTheStore, "user01", "password");
        Loopback.await("sequence past the store", () -> pastTheStore.events.contains("rejected S"));

        // With no session or sequence set, the login is accepted at sequence 1.
        login("user01", "password", "accepted 1");
    }

    @Test
    public void replayFromASequenceNumberThenCaughtUpThenLiveMessages() throws Exception {
        rig.store.createMessages(3);
        rig.start();
        SoupRig.Client client = new SoupRig.Client(rig.mux);
        client.setSession(SoupRig.SESSION);
        client.setSequenceNumber(2);
        rig.connect(client, "user01", "password");
        Loopback.await("caught up", () -> client.events.contains("caught up"));
        // With three messages stored and a start at 2, the client gets messages 2 and 3, then
        // caught up, and expects 4 next.
        assertEquals(Arrays.asList("accepted 2", "Result is: 1", "Result is: 2", "caught up"), client.events);
        assertEquals(4, (int) rig.onMux.call(client::getSequenceNumber));

        // two messages in one write, and so one read
        rig.onMux.run(() -> rig.store.createMessages(2));
        Loopback.await("live messages", () -> client.events.size() == 6);
        assertEquals(Arrays.asList("Result is: 0", "Result is: 1"), client.events.subList(4, 6));
        // The next expected sequence is one past the store's count.
        assertEquals(rig.store.count() + 1, (int) rig.onMux.call(client::getSequenceNumber));

        rig.onMux.run(() -> rig.store.onEndOfSession());
        Loopback.await("end of session", () -> client.events.contains("end " + SoupRig.SESSION));
    }

    @Test
    public void clientsAfterOneThatClosedGetTheMessageAndTheEndOfSession() throws Exception {
        rig.start();
        rig.server.addLogin("user02", "password");
        rig.server.addLogin("user03", "password");
        login("user01", "password", "accepted 1");
        SoupRig.Client second = login("user02", "password", "accepted 1");
        SoupRig.Client third = login("user03", "password", "accepted 1");

        // The first server-side channel is closed and the message is created in one mux call;
        // later clients must still receive the message.
        rig.onMux.call(() -> {
            rig.serverClient("user01").getChannel().close();
            rig.store.createMessages(1);
            return null;
        });
        Loopback.await("the message at the second client", () -> second.events.contains("Result is: 0"));
        // The same check for the second channel, this time with the end of session reaching the
        // third client.
        rig.onMux.call(() -> {
            rig.serverClient("user02").getChannel().close();
            rig.store.onEndOfSession();
            return null;
        });
        Loopback.await("the end of session at the third client", () -> third.events.contains("end " + SoupRig.SESSION));
    }

    @Test
    public void anOverridingLoginKeepsTheAccountWhenTheOldConnectionCloses() throws Exception {
        rig.start();
        // Added again with true, after which a second login of user01 is accepted while the first
        // is still connected.
        rig.server.addLogin("user01", "password", true);
        SoupRig.Client old = login("user01", "password", "accepted 1");
        SoupRig.Client current = login("user01", "password", "accepted 1");
        rig.onMux.run(old::sendLogoutRequest);
        Loopback.await("logout", () -> !rig.onMux.call(old::isConnected));
        // killUser returns true while user01 still has a live connection after the old one logged
        // out.
        assertTrue(rig.onMux.call(() -> rig.server.killUser("user01")));
        Loopback.await("killUser", () -> !rig.onMux.call(current::isConnected));
    }

    @Test
    public void everyQueuedPacketReachesAServerThatReadsSlowly() throws Exception {
        try (ServerSocket slow = new ServerSocket()) {
            // Set before bind, together with the small client send buffer below, so the 100
            // packets cannot all be written at once.
            slow.setReceiveBufferSize(4096);
            slow.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            slow.setSoTimeout((int) Loopback.WAIT_MS);
            SoupRig.Client client = new SoupRig.Client(rig.mux);
            rig.mux.start();
            rig.onMux.run(() -> {
                client.setURL(new CoreURL("soup://127.0.0.1:" + slow.getLocalPort() + "?sndBufSize=4096"));
                client.setLogin("user01", "password");
                client.open();
            });
            try (Socket server = slow.accept()) {
                server.setSoTimeout((int) Loopback.WAIT_MS);
                DataInputStream in = new DataInputStream(server.getInputStream());
                // Drains a fixed count of bytes sent when the client opens, so that only the
                // packets follow.
                in.readFully(new byte[86]);
                final ByteArray packet = ByteArray.allocate(1000);
                rig.onMux.run(() -> {
                    for (int i = 0; i < 100; i++) {
                        packet.clear();
                        // Packet i is its three-digit number padded with 'x' to 999 characters,
                        // for example 7 becomes "007xx...x".
                        packet.putString(StringPad.padRight(String.format("%03d", i), 999).replace(' ', 'x'));
                        packet.flip();
                        client.sendUnsequencedPacket(packet);
                    }
                });
                // Each packet must arrive as 'U', its 999 characters and a newline, which is 1001
                // bytes, for 100 packets.
                byte[] sent = new byte[100 * 1001];
                in.readFully(sent);
                String[] lines = new String(sent).split("\n");
                assertEquals(100, lines.length);
                for (int i = 0; i < 100; i++) {
                    assertTrue(lines[i], lines[i].startsWith(String.format("U%03dxx", i)) && lines[i].length() == 1000);
                }
            }
        }
    }

    @Test
    public void debugTextArrivesExactBothWays() throws Exception {
        rig.start();
        SoupRig.Client client = login("user01", "password", "accepted 1");

        rig.onMux.run(() -> rig.serverClient("user01").sendDebugPacket("to the client"));
        Loopback.await("debug at the client", () -> client.events.contains("debug to the client"));

        final List<String> lines = new CopyOnWriteArrayList<String>();
        // Captures info-level log lines to see the server log the client's debug text.
        Log4JLogger.setLog4J(new Log4JLogger.Log4J() {
            public void debug(String msg) { }
            public void info(String msg) { lines.add(msg); }
            public void error(String msg) { }
            public void fatal(String msg) { }
        });
        Logger.addLog4J();
        try {
            rig.onMux.run(() -> client.sendDebug("to the server"));
            // The server's line must end with "Client Debug: " followed by the exact text.
            Loopback.await("debug at the server", () -> lines.stream().anyMatch(l -> l.endsWith("Client Debug: to the server")));
        } finally {
            Logger.removeLog4J();
        }
    }

    @Test
    public void logoutAndKillUserDisconnect() throws Exception {
        rig.start();
        SoupRig.Client client = login("user01", "password", "accepted 1");
        rig.onMux.run(client::sendLogoutRequest);
        Loopback.await("logout", () -> !rig.onMux.call(client::isConnected));

        SoupRig.Client again = login("user01", "password", "accepted 1");
        assertTrue(rig.onMux.call(() -> rig.server.killUser("user01")));
        Loopback.await("killUser", () -> !rig.onMux.call(again::isConnected));
        // A second killUser, with nobody connected, returns false.
        assertFalse(rig.onMux.call(() -> rig.server.killUser("user01")));
    }

    @Test
    public void throttledClientResumesAfterASecond() throws Exception {
        rig.start();
        // With throttle 1, the server stops at two of three packets; after a second it reads
        // again, and the held packet plus one new packet bring the count to four.
        rig.server.throttleUser("user01", 1);
        SoupRig.Client client = login("user01", "password", "accepted 1");
        final ByteArray packet = ByteArray.allocate(16);
        final Runnable send = () -> {
            packet.clear();
            packet.putString("order");
            packet.flip();
            client.sendUnsequencedPacket(packet);
        };

        rig.onMux.run(() -> { send.run(); send.run(); send.run(); });
        Loopback.await("the quota", () -> rig.onMux.call(() -> rig.serverClient("user01").getIncoming()) == 2);
        // The pause shows the third packet stays unread instead of arriving late.
        Thread.sleep(200);
        assertEquals(2, (int) rig.onMux.call(() -> rig.serverClient("user01").getIncoming()));

        // Waits past the one-second mark before sending again.
        Thread.sleep(1000);
        rig.onMux.run(send);
        Loopback.await("reading again", () -> rig.onMux.call(() -> rig.serverClient("user01").getIncoming()) == 4);
    }
}
