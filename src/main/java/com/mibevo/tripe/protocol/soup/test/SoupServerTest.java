/*
 * Console-driven SOUP server harness. main opens a session store for a fixed session id and
 * registers logins user0 to user19. It attaches the store, binds to localhost port 9999 and starts
 * the multiplexor. Commands typed on stdin then manage logins and users on the server, report
 * status, or append a message to the live session through the appender.
 */
package com.mibevo.tripe.protocol.soup.test;

import com.mibevo.tripe.logging.Logger;
import com.mibevo.tripe.mux.Multiplexor;
import com.mibevo.tripe.network.CoreURL;
import com.mibevo.tripe.network.util.InputListener;
import com.mibevo.tripe.network.util.StdinConnection;
import com.mibevo.tripe.ops.CommandTree;
import com.mibevo.tripe.protocol.soup.SoupServer;

import java.io.IOException;

public class SoupServerTest implements InputListener
{
    /**
     * Static, so every instance shares it. It is emptied at the start of each input line.
     */
    private static StringBuilder sb = new StringBuilder();

    SoupServer server;
    SoupSessionAppender appender;

    public SoupServerTest(Multiplexor mux, SoupServer server, SoupSessionAppender appender)
    {
        this.server = server;
        new StdinConnection(mux, this);
        this.appender = appender;
    }

    @Override
    public void handleInput(String input)
    {
        String[] args = input.split(" ");
        sb.setLength(0);
        // status and append are matched against the whole line, so any extra words stop them
        // matching. The other commands check only the first word and need an exact argument count.
        if (input.equals("status"))
        {
            server.status(sb);
            Logger.event(sb);
        }
        else if (input.equals("append"))
        {
            // Appends one "Result is: 0" message to the store the server was given in main.
            appender.createMessages(1);
        }
        else if (args[0].equals("addlogin"))
        {
            if (args.length == 3)
            {
                try
                {
                    this.server.addLogin(args[1], args[2]);
                }
                catch (Exception e)
                {
                    Logger.error("Error processing input:", e);
                }
            }
        }
        else if (args[0].equals("removelogin"))
        {
            if (args.length == 2)
            {
                try
                {
                    // Prints the boolean result returned by the server.
                    boolean result = this.server.removeLogin(args[1]);
                    System.out.println(result);
                }
                catch (Exception e)
                {
                    Logger.error("Error processing input:", e);
                }
            }
        }
        else if (args[0].equals("listlogins"))
        {
            System.out.println(this.server.listLogins());
        }
        else if (args[0].equals("listusers"))
        {
            System.out.println(this.server.listUsers());
        }
        else if (args[0].equals("killuser"))
        {
            if (args.length == 2)
            {
                // Unlike the login commands, killuser, blockuser and unblockuser run without a try
                // block.
                boolean result = this.server.killUser(args[1]);
                System.out.println(result);
            }
        }
        else if (args[0].equals("blockuser"))
        {
            if (args.length == 2)
            {
                boolean result = this.server.blockUser(args[1]);
                System.out.println(result);
            }
        }
        else if (args[0].equals("unblockuser"))
        {
            if (args.length == 2)
            {
                boolean result = this.server.unblockUser(args[1]);
                System.out.println(result);
            }
        }
        else if (args[0].equals("throttleuser"))
        {
            if (args.length == 3)
            {
                try
                {
                    // A non-numeric rate is caught and logged rather than propagated.
                    boolean result = this.server.throttleUser(args[1], Integer.parseInt(args[2]));
                    System.out.println(result);
                }
                catch (Exception e)
                {
                    Logger.error("Error processing input:", e);
                }
            }
        }
    }

    @Override
    public void shutdown()
    {
    }

    public static void main(String[] args)
    {
        String name = "SoupServerTest";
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
        SoupServer soupserver = new SoupServer(mux, tree, name);

        SoupSessionAppender store = new SoupSessionAppender();
        try
        {
            String sessionId = "20111003AA";
            // The store must be open and the session started before the server uses it; any
            // IOException ends the process with status -1.
            store.open(sessionId, true);
            store.onStartOfSession(sessionId);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.exit(-1);
        }
        
        new SoupServerTest(mux, soupserver, store);
        
        // These 20 accounts cover the user names the multi-client test produces for counts up to
        // 20.
        for (int i=0; i<20; i++)
        {
            String user = "user"+i;
            soupserver.addLogin(user, "password");
        }

        // The store and URL are set before initServer, and the multiplexor is started last.
        soupserver.setSessionStore(store);
        CoreURL url = new CoreURL("soup://localhost:9999");
        soupserver.setURL(url);
        soupserver.initServer();

        mux.start();
    }
}
