/*
 * Checks that both TRAP endpoints route each message by its leading command byte. The server side
 * is a SoupServer whose per-channel clients are TrapServerClient subclasses, and the client is a
 * TrapClient subclass. Each overridden hook records its name and the rest of the message into a
 * thread-safe list. Messages put into the rig's store flow from server to client, and unsequenced
 * packets sent by the client flow to the server. The test then compares the recorded hooks in
 * order.
 */
package com.mibevo.tripe.protocol.trap;

import com.mibevo.tripe.Loopback;
import com.mibevo.tripe.network.ServerClient;
import com.mibevo.tripe.ops.CommandTree;
import com.mibevo.tripe.protocol.soup.SoupRig;
import com.mibevo.tripe.protocol.soup.SoupServer;
import com.mibevo.tripe.util.ByteArray;

import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class TrapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SoupRig rig;
    /**
     * The hooks run on the mux thread while the test thread polls and reads these lists, so
     * copy-on-write lists are used.
     */
    private final List<String> serverHooks = new CopyOnWriteArrayList<String>();
    private final List<String> clientHooks = new CopyOnWriteArrayList<String>();

    @After
    public void tearDown() {
        rig.stop();
    }

    /**
     * Writes the text with no length prefix and flips, so the message runs from position 0 to the
     * end of the text.
     */
    private static ByteArray message(String text) {
        ByteArray msg = ByteArray.allocate(32);
        msg.putString(text);
        msg.flip();
        return msg;
    }

    /**
     * Hooks receive the message positioned after its command byte, so "A1" yields "1".
     */
    private static String rest(ByteArray msg) {
        return msg.getString(msg.remaining());
    }

    @Test
    public void bothSidesDispatchByCommandByte() throws Exception {
        rig = new SoupRig(folder.getRoot());
        // Each accepted channel gets a TrapServerClient with the recording hooks, and it is
        // initialized before the server receives it.
        rig.start(new SoupServer(rig.mux, CommandTree.getRoot(), "trap") {
            @Override
            public ServerClient getServerConnection(SocketChannel channel) {
                TrapServerClient client = new TrapServerClient(mux, this, channel) {
                    public void onTicketReq(ByteArray msg) { serverHooks.add("ticket " + rest(msg)); }
                    public void onTicketCancelReq(ByteArray msg) { serverHooks.add("cancel " + rest(msg)); }
                    public void onBadUnsequencedData() { serverHooks.add("bad"); }
                };
                client.initialize();
                return client;
            }
        });
        TrapClient client = new TrapClient(rig.mux, CommandTree.getRoot(), "trap") {
            // Calls super first so normal login handling still runs, then leaves a marker for the
            // test.
            public void onLoginAccept(ByteArray msg) { super.onLoginAccept(msg); clientHooks.add("accepted"); }
            public void onTicketAck(ByteArray msg) { clientHooks.add("ack " + rest(msg)); }
            public void onTicketRej(ByteArray msg) { clientHooks.add("rej " + rest(msg)); }
            public void onTicketCancelAck(ByteArray msg) { clientHooks.add("cancel ack " + rest(msg)); }
            public void onTicketCancelRej(ByteArray msg) { clientHooks.add("cancel rej " + rest(msg)); }
            public void onTicketExecution(ByteArray msg) { clientHooks.add("exec " + rest(msg)); }
        };
        rig.connect(client, "user01", "password");
        // remove succeeds once the marker is present and also takes it out. That leaves
        // clientHooks holding only ticket replies for the size check below.
        Loopback.await("login", () -> clientHooks.remove("accepted"));

        // The store is written on the mux thread. Runnable cannot throw checked exceptions, so
        // failures are rethrown unchecked.
        rig.onMux.run(() -> {
            for (String text : new String[] { "A1", "J2", "a3", "j4", "E5", "Q6" }) {
                try {
                    rig.store.put(message(text));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // Q6 matches none of the overridden client hooks, so six stored messages produce five
        // entries.
        Loopback.await("the client's hooks", () -> clientHooks.size() == 5);
        assertEquals(Arrays.asList("ack 1", "rej 2", "cancel ack 3", "cancel rej 4", "exec 5"), clientHooks);

        rig.onMux.run(() -> {
            // These are sent as unsequenced packets from client to server. T and C reach the
            // ticket hooks, and Z has no command, so it lands in onBadUnsequencedData.
            client.sendUnsequencedPacket(message("T7"));
            client.sendUnsequencedPacket(message("C8"));
            client.sendUnsequencedPacket(message("Z9"));
        });
        Loopback.await("the server's hooks", () -> serverHooks.size() == 3);
        assertEquals(Arrays.asList("ticket 7", "cancel 8", "bad"), serverHooks);
        // The server's incoming count is 3, one per packet, including the one rejected as bad.
        assertEquals(3, (int) rig.onMux.call(() -> rig.serverClient("user01").getIncoming()));
    }
}
