/*
 * Creates a new named session and fills it with numbered test messages. createMessages stores
 * "Result is: 0" through "Result is: n-1" from one reused 8 KB buffer and then closes the store.
 * main runs create, onStartOfSession, createMessages and onEndOfSession in that order, so
 * onEndOfSession is called after close.
 */
package com.mibevo.tripe.protocol.soup.test;

import com.mibevo.tripe.store.SessionStore;
import com.mibevo.tripe.util.ByteArray;

import java.io.IOException;

public class SoupSessionCreator extends SessionStore
{
    private final ByteArray data = ByteArray.allocate(8192);

    public void createMessages(int numMessages) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<numMessages; i++) {
            // Clear and flip per message so each put covers only that message's bytes.
            data.clear();
            sb.setLength(0);
            sb.append("Result is: ").append(i);
            data.putString(sb.toString());
            data.flip();
            try {
                put(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Runs once after every message has been attempted, including any whose put failed.
        close();
    }

    public static void main(String[] args)
    {
        SoupSessionCreator sessCreate = new SoupSessionCreator();

        // Needs a session name and a message count; anything else does nothing.
        if (args.length == 2)
        {
            System.out.println("Creating session: "+args[0]);
            try
            {
                // Uses create rather than open, unlike the appender.
                sessCreate.create(args[0]);
                sessCreate.onStartOfSession(args[0]);
                sessCreate.createMessages(Integer.parseInt(args[1]));
                sessCreate.onEndOfSession();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

}
