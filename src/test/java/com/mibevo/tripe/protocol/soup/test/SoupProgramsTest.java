/*
 * Starts a SoupRig in a temporary folder and runs the SOUP console programs against it, the same
 * way their mains wire them together. Lines typed into a pipe reach each program because the pipe
 * is made standard input while the program is constructed on the mux thread. The console is read
 * asynchronously, so each step polls server or client state through rig.onMux until the typed
 * command has taken effect. The last test runs the session creator and appender mains on their own
 * and checks the message count they leave behind.
 */
package com.mibevo.tripe.protocol.soup.test;

import com.mibevo.tripe.Loopback;
import com.mibevo.tripe.ops.CommandTree;
import com.mibevo.tripe.protocol.soup.SoupConnection;
import com.mibevo.tripe.protocol.soup.SoupRig;
import com.mibevo.tripe.store.SessionStore;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The SOUP programs as their mains join them, driven through their consoles.
 */
public class SoupProgramsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SoupRig rig;
    /**
     * Written by type() and read through the PipedInputStream that withConsole connects. A
     * PipedOutputStream can be connected only once, so each test calls withConsole at most once.
     * tearDown closes it before stopping the rig, so a reader sees end of stream.
     */
    private final PipedOutputStream console = new PipedOutputStream();

    @Before
    public void setUp() throws Exception {
        rig = new SoupRig(folder.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        console.close();
        rig.stop();
    }

    /** Runs the constructor on the mux thread with the console as its standard input. */
    private <T> T withConsole(Callable<T> constructor) throws Exception {
        // Standard input is swapped only for the length of the call and restored in finally, even
        // if construction throws. Only a reference to System.in taken during construction sees the
        // pipe.
        InputStream stdin = System.in;
        try {
            System.setIn(new PipedInputStream(console));
            return rig.onMux.call(constructor);
        } finally {
            System.setIn(stdin);
        }
    }

    private void type(String line) throws Exception {
        // The newline ends the command, and flush wakes a reader blocked on the pipe.
        console.write((line + "\n").getBytes());
        console.flush();
    }

    private boolean loggedIn(String user) throws Exception {
        // The server's client table is read on the mux thread. A non-null entry means the server
        // currently holds a connection for that user.
        return rig.onMux.call(() -> rig.serverClient(user) != null);
    }

    @Test
    public void serverConsoleAddsLoginsAppendsAndKillsUsers() throws Exception {
        rig.start();
        withConsole(() -> new SoupServerTest(rig.mux, rig.server, rig.store));

        type("addlogin user05 secret");
        // The addlogin line is processed asynchronously, so this polls the server's login list
        // until the new pair appears.
        Loopback.await("the new login", () -> rig.onMux.call(rig.server::listLogins).contains("user05, secret"));
        SoupRig.Client client = rig.connect(new SoupRig.Client(rig.mux), "user05", "secret");
        Loopback.await("login", () -> client.events.contains("caught up"));

        type("append");
        Loopback.await("the appended message", () -> client.events.contains("Result is: 0"));
        type("killuser user05");
        // killuser should drop the client's connection, and isConnected is polled on the mux
        // thread.
        Loopback.await("killuser", () -> !rig.onMux.call(client::isConnected));
    }

    @Test
    public void clientConsoleReconnectsAfterDisconnectAndPounds() throws Exception {
        rig.start();
        // The connection is built here and handed to SoupClientTest, so the console's disconnect,
        // connect and pounder commands act on the same connection the test logs in.
        SoupConnection connection = new SoupConnection(rig.mux, CommandTree.getRoot(), "SoupClientTest");
        withConsole(() -> new SoupClientTest(rig.mux, connection));
        rig.connect(connection, "user01", "password");
        Loopback.await("login", () -> loggedIn("user01"));

        type("disconnect");
        Loopback.await("disconnect", () -> !loggedIn("user01"));
        type("connect");
        Loopback.await("connect", () -> loggedIn("user01"));

        type("pounder 20");
        // getIncoming is the server-side count of messages received from user01. Three or more
        // shows that the pounder is sending.
        Loopback.await("the pounder", () -> rig.onMux.call(() -> rig.serverClient("user01").getIncoming()) >= 3);
        type("pounder 20");
    }

    @Test
    public void multiClientLogsInEachUserAtTheSoupUrl() throws Exception {
        rig.start();
        rig.server.addLogin("user0", "password");
        rig.server.addLogin("user1", "password");
        // The multi-client main finds the server through this property, which carries the rig's
        // actual port. It is cleared in finally so later tests don't inherit it. The argument 2
        // logs in user0 and user1, whose logins were added just above.
        System.setProperty("SOUP_URL", "soup://127.0.0.1:" + rig.server.getURL().getPort());
        try {
            SoupMultiClientTest.main(new String[] { "2" });
        } finally {
            System.clearProperty("SOUP_URL");
        }
        Loopback.await("both users", () -> loggedIn("user0") && loggedIn("user1"));
    }

    @Test
    public void sessionCreatorThenAppenderLeaveTheirCount() throws Exception {
        // This needs no rig. The creator writes 10 messages to S1 and the appender adds 5, so a
        // reopened store counts 10 + 5 = 15.
        SoupSessionCreator.main(new String[] { "S1", "10" });
        SoupSessionAppender.main(new String[] { "S1", "5" });
        SessionStore store = new SessionStore();
        assertTrue(store.open("S1", false));
        assertEquals(15, store.count());
        store.close();
    }
}
