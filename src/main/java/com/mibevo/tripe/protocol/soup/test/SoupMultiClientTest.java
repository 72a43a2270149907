/*
 * Opens several SOUP client connections on one multiplexor to exercise a server with many sessions
 * at once. Each connection gets its own stdin listener, which accepts the same commands as the
 * single client except pounder. main takes the connection count as its only argument. The URL
 * comes from the SOUP_URL system property, and users are named user0, user1, and so on.
 */
package com.mibevo.tripe.protocol.soup.test;

import com.mibevo.tripe.logging.Logger;
import com.mibevo.tripe.mux.Multiplexor;
import com.mibevo.tripe.network.CoreURL;
import com.mibevo.tripe.network.util.InputListener;
import com.mibevo.tripe.network.util.StdinConnection;
import com.mibevo.tripe.ops.CommandTree;
import com.mibevo.tripe.protocol.soup.SoupConnection;
import com.mibevo.tripe.util.ByteArray;

import java.io.IOException;

public class SoupMultiClientTest implements InputListener {
    StringBuilder sb = new StringBuilder();
    /**
     * Reused for every send command on this listener's connection.
     */
    ByteArray unsequenced = ByteArray.allocate(128);

    SoupConnection connection;

    public SoupMultiClientTest(Multiplexor mux, SoupConnection connection)
    {
        this.connection = connection;
        new StdinConnection(mux, this);
    }

    @Override
    public void handleInput(String input) {
        Logger.event("handleInput: ", input);
        // Input is split on single spaces; a send payload therefore has to be a single word.
        String[] args = input.split(" ");
        if (args[0].matches("status")) {
            sb.setLength(0);
            connection.status(sb);
            Logger.event(sb);
        } else if (args[0].matches("send")) {
            if (args.length == 2) {
                try {
                    unsequenced.clear();
                    unsequenced.putString(args[1]);
                    unsequenced.flip();
                    connection.sendUnsequencedPacket(unsequenced);
                } catch (Exception e) {
                    Logger.error("Error processing input:", e);
                }
            }
        } else if (args[0].matches("connect")) {
            connection.start();
            System.out.println("Opening the connection");
        } else if (args[0].matches("login")) {
            if (args.length == 3) {
                connection.setLogin(args[1], args[2]);
            } else {
                System.out.println("Usage: login <user> <password>");
            }
        } else if (args[0].matches("disconnect")) {
            connection.stop(false);
        } else if (args[0].matches("logout")) {
            connection.sendLogoutRequest();
        } else if (args[0].matches("hb")) {
            connection.sendHeartbeat();
        } else if (args[0].matches("debug") && args.length == 2) {
            connection.sendDebug(args[1]);
        }
    }

    @Override
    public void shutdown() {
    }

    public static void main(String[] args) {
        // Without exactly one argument, main returns without output.
        if (args.length != 1)
        {
            return;
        }

        // A non-numeric count throws NumberFormatException before any connection is made.
        int count = Integer.parseInt(args[0]);
        String name = "SoupMultiClientTest";
        Multiplexor mux;
        try {
            mux = new Multiplexor(name);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        CommandTree tree = CommandTree.getRoot();
        // Each iteration creates its own connection and listener. They all share one multiplexor
        // and command tree.
        for (int i=0; i<count; i++)
        {
            SoupConnection soupConnection = new SoupConnection(mux, tree, name);
            new SoupMultiClientTest(mux, soupConnection);

            CoreURL url = new CoreURL(System.getProperty("SOUP_URL", "soup://172.20.12.248:9999"));
            soupConnection.setURL(url);
            // With count 3 this logs in as user0, user1 and user2, all with the same password.
            String user = "user"+i;
            soupConnection.setLogin(user, "password");
            soupConnection.open();
        }

        // Started only after every connection has been opened.
        mux.start();
    }
}
