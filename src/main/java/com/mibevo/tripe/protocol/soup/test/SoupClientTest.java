/*
 * Interactive console client for one SOUP connection. Lines typed on stdin arrive through
 * handleInput and become calls on the connection: status, send, connect, login, disconnect,
 * logout, heartbeat and debug. A "pounder" mode uses a repeating multiplexor timeout to send
 * numbered unsequenced packets. main wires the multiplexor, connection and listener together,
 * points the connection at localhost port 9999 and opens it before starting the multiplexor.
 */
package com.mibevo.tripe.protocol.soup.test;

import com.mibevo.tripe.logging.Logger;
import com.mibevo.tripe.mux.Multiplexor;
import com.mibevo.tripe.mux.MultiplexorTimeout;
import com.mibevo.tripe.network.CoreURL;
import com.mibevo.tripe.network.util.InputListener;
import com.mibevo.tripe.network.util.StdinConnection;
import com.mibevo.tripe.ops.CommandTree;
import com.mibevo.tripe.protocol.soup.SoupConnection;
import com.mibevo.tripe.util.ByteArray;

import java.io.IOException;

public class SoupClientTest implements InputListener
{
    StringBuilder sb = new StringBuilder();
    /**
     * Shared by the send command and the pounder timeout to build each unsequenced payload.
     */
    ByteArray unsequenced = ByteArray.allocate(128);

    Multiplexor mux;
    boolean pounder = false;
    /**
     * Interval passed to the multiplexor for each pounder firing; it is also read again when the
     * timeout reschedules itself.
     */
    int timeout = 0;
    int pounderCount = 0;
    PounderTimeout poundTO = new PounderTimeout();

    SoupConnection connection;

    public SoupClientTest(Multiplexor mux, SoupConnection connection)
    {
        this.mux = mux;
        this.connection = connection;
        new StdinConnection(mux, this);
    }

    @Override
    public void handleInput(String input)
    {
        Logger.event("handleInput: ", input);
        // Arguments are split on single spaces, so a payload for send cannot contain a space.
        // Commands with the wrong argument count are mostly ignored without a message.
        String[] args = input.split(" ");
        if (args[0].matches("status"))
        {
            sb.setLength(0);
            connection.status(sb);
            Logger.event(sb);
        }
        else if (args[0].matches("send"))
        {
            if (args.length == 2)
            {
                try
                {
                    // clear, write, then flip so the connection reads from position 0 up to the
                    // string's end.
                    unsequenced.clear();
                    unsequenced.putString(args[1]);
                    unsequenced.flip();
                    connection.sendUnsequencedPacket(unsequenced);
                }
                catch (Exception e)
                {
                    Logger.error("Error processing input:", e);
                }
            }
        }
        else if (args[0].matches("pounder"))
        {
            // The interval argument is required even when the command turns pounding off, because
            // it toggles the current state.
            if (args.length == 2)
            {
                pounder = !pounder;
                if (pounder)
                {
                    try
                    {
                        timeout = Integer.parseInt(args[1]);
                    }
                    catch (Exception e)
                    {
                        // A bad number turns pounding back off, and the call below then passes the
                        // same 0 used by the off branch.
                        timeout = 0;
                        pounder = false;
                        Logger.error("Error parsing the pounder timeout");
                    }
                    mux.setTimeout(poundTO, timeout);
                }
                else
                {
                    mux.setTimeout(poundTO, 0);
                }
            }
        }
        else if (args[0].matches("connect"))
        {
            connection.start();
            System.out.println("Opening the connection");
        }
        else if (args[0].matches("login"))
        {
            if (args.length == 3)
            {
                connection.setLogin(args[1], args[2]);
            }
            else
            {
                System.out.println("Usage: login <user> <password>");
            }
        }
        else if (args[0].matches("disconnect"))
        {
            connection.stop(false);
        }
        else if (args[0].matches("logout"))
        {
            connection.sendLogoutRequest();
        }
        else if (args[0].matches("hb"))
        {
            connection.sendHeartbeat();
        }
        else if (args[0].matches("debug") && args.length == 2)
        {
            connection.sendDebug(args[1]);
        }
    }

    @Override
    public void shutdown()
    {
    }

    private final class PounderTimeout extends MultiplexorTimeout
    {
        /**
         * Sends "Unsequenced Message Input:N" with N counting up from 0, then re-arms itself with
         * the current timeout, so it repeats until setTimeout is called with 0.
         */
        @Override
        public void onTimeout(long timeNow)
        {
            String msg = "Unsequenced Message Input:" + pounderCount++;
            unsequenced.clear();
            unsequenced.putString(msg);
            unsequenced.flip();
            connection.sendUnsequencedPacket(unsequenced);
            mux.setTimeout(this, SoupClientTest.this.timeout);
        }
    }

    public static void main(String[] args)
    {
        String name = "SoupClientTest";
        Multiplexor mux;
        try
        {
            mux = new Multiplexor(name);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }
        CommandTree tree = CommandTree.getRoot();
        SoupConnection soupConnection = new SoupConnection(mux, tree, name);
        new SoupClientTest(mux, soupConnection);

        // Login must be set before open; the multiplexor is started last, after everything is
        // registered with it.
        CoreURL url = new CoreURL("soup://localhost:9999");
        soupConnection.setURL(url);
        soupConnection.setLogin("user01", "password");
        soupConnection.open();

        mux.start();
    }
}
