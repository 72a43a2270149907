/*
 * Writes numbered test messages into an existing session, either on demand from the server harness
 * or from its own main. Each message is "Result is: i" written through one reused 8 KB buffer and
 * stored with put. main opens the named session, marks its start, appends the requested count and
 * marks its end.
 */
package com.mibevo.tripe.protocol.soup.test;

import com.mibevo.tripe.store.SessionStore;
import com.mibevo.tripe.util.ByteArray;

import java.io.IOException;

public class SoupSessionAppender extends SessionStore
{
    private final ByteArray data = ByteArray.allocate(8192);

    public void createMessages(int numMessages) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<numMessages; i++) {
            // The buffer is cleared and re-flipped for every message, so each put sees only the
            // current text.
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
    }

    public static void main(String[] args)
    {
        SoupSessionAppender appender = new SoupSessionAppender();

        // Expects a session name and a message count; any other argument count does nothing.
        if (args.length == 2)
        {
            System.out.println("Appending to session: "+args[0]);
            try
            {
                appender.open(args[0], false);
                appender.onStartOfSession(args[0], true);
                appender.createMessages(Integer.parseInt(args[1]));
                appender.onEndOfSession();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

}
