/*
 * Builds a test fixture: one Multiplexor carrying a SoupServer, a SoupSessionAppender as its
 * session store, and SoupConnection clients over loopback. The constructor points CORE_FILE_PATH
 * at the given folder, clears the command tree and opens the store's session. start then adds
 * user01, attaches the store and listens. connect must come after start, because it uses the port
 * that start records. stop ends the loop, then closes the server and the store.
 */
package com.mibevo.tripe.protocol.soup;

import com.mibevo.tripe.Loopback;
import com.mibevo.tripe.OnMux;
import com.mibevo.tripe.mux.Multiplexor;
import com.mibevo.tripe.network.CoreURL;
import com.mibevo.tripe.ops.CommandTree;
import com.mibevo.tripe.protocol.soup.test.SoupSessionAppender;
import com.mibevo.tripe.util.ByteArray;
import com.mibevo.tripe.util.StringPad;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A SOUP server, its session store and clients on one Multiplexor over loopback, joined as
 * SoupServerTest joins them.
 */
public class SoupRig {
    /**
     * The session the store opens; a client asking for another session is rejected with 'S'.
     */
    public static final String SESSION = "20111003AA";

    public final Multiplexor mux;
    public final OnMux onMux;
    public final SoupSessionAppender store = new SoupSessionAppender();
    public SoupServer server;
    /**
     * Zero until start stores the port that listen returns.
     */
    private int port;

    public SoupRig(File dir) throws Exception {
        System.setProperty("CORE_FILE_PATH", dir.getPath());
        CommandTree.clear();
        mux = new Multiplexor("soup");
        onMux = new OnMux(mux);
        store.open(SESSION, true);
        store.onStartOfSession(SESSION);
    }

    public SoupServer start() throws Exception {
        return start(new SoupServer(mux, CommandTree.getRoot(), "server"));
    }

    public SoupServer start(SoupServer soupServer) throws Exception {
        server = soupServer;
        // user01 is added before the server listens, so it can log in on the first connection.
        server.addLogin("user01", "password");
        server.setSessionStore(store);
        port = Loopback.listen(server, "soup", mux);
        return server;
    }

    public <T extends SoupConnection> T connect(final T client, final String user, final String password) throws Exception {
        // Runs on the mux thread. Before start, the URL would carry port 0.
        return onMux.call(() -> {
            client.setURL(new CoreURL("soup://127.0.0.1:" + port));
            client.setLogin(user, password);
            client.open();
            return client;
        });
    }

    /** The server's client logged in as the user, on the mux thread. */
    public SoupServerClient serverClient(String user) {
        // Logins are keyed by the user name right-padded to USERNAME_SIZE, so the lookup pads the
        // name the same way.
        return server.logins.get(StringPad.padRight(user, SoupConstants.USERNAME_SIZE)).getClient();
    }

    public void stop() {
        // The loop is stopped before the server and the store are closed.
        Loopback.stop(mux);
        if (server != null) {
            server.close();
        }
        store.close();
    }

    /** A SoupConnection that records what reaches it and its listener. */
    public static class Client extends SoupConnection implements MessageListener {
        /**
         * Written on the mux thread and polled by the test thread.
         */
        public final List<String> events = new CopyOnWriteArrayList<String>();

        public Client(Multiplexor mux) {
            super(mux, CommandTree.getRoot(), "client");
            addListener(this);
        }

        @Override
        public void onLoginAccept(ByteArray loginAccept) {
            // Recorded after super, so getSequenceNumber shows the value the accept set; a client
            // replaying from 2 records "accepted 2".
            super.onLoginAccept(loginAccept);
            events.add("accepted " + getSequenceNumber());
        }

        @Override
        public void onLoginReject(byte reason) {
            // The one-byte reason is recorded as a character, for example "rejected A".
            events.add("rejected " + (char) reason);
        }

        @Override
        public void onDebugMsg(String debug) {
            events.add("debug " + debug);
        }

        public void onMessage(ByteArray data) {
            events.add(data.getString(data.remaining()));
        }

        public void onStartOfSession(String session) {
            events.add("start " + session);
        }

        public void onEndOfSession(String session) {
            events.add("end " + session);
        }

        public void onRecovered() {
            events.add("caught up");
        }

        public void onTimeout() {
        }

        public String getName() {
            return name();
        }
    }
}
