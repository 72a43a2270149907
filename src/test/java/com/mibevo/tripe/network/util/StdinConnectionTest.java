/*
 * Checks that StdinConnection reads lines from System.in and hands each one to its InputListener
 * on the Multiplexor's thread, and that end of input reaches the listener as no line at all.
 * System.in is swapped for an in-memory stream and restored in finally, so other tests see the
 * original stream.
 */
package com.mibevo.tripe.network.util;

import com.mibevo.tripe.Loopback;
import com.mibevo.tripe.mux.Multiplexor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StdinConnectionTest {

    @Test
    public void typedLineReachesTheListenerOnTheMuxThread() throws Exception {
        final List<String> lines = new CopyOnWriteArrayList<String>();
        final List<String> threads = new CopyOnWriteArrayList<String>();
        Multiplexor mux = new Multiplexor("stdin");
        InputStream stdin = System.in;
        try {
            // The trailing CR LF must be stripped, so the listener receives "status now".
            System.setIn(new ByteArrayInputStream("status now\r\n".getBytes()));
            new StdinConnection(mux, new InputListener() {
                public void handleInput(String text) {
                    lines.add(text);
                    threads.add(Thread.currentThread().getName());
                }

                public void shutdown() {
                }
            });
            mux.start();
            Loopback.await("the typed line", () -> !lines.isEmpty());
            assertEquals("status now", lines.get(0));
            // The listener runs on the loop thread, which is named "Multiplexor-" plus the mux
            // name.
            assertEquals("Multiplexor-stdin", threads.get(0));
        } finally {
            System.setIn(stdin);
            Loopback.stop(mux);
        }
    }

    @Test
    public void endOfInputIsNotDeliveredAsALine() throws Exception {
        final List<String> lines = new CopyOnWriteArrayList<String>();
        InputStream stdin = System.in;
        System.setIn(new ByteArrayInputStream(new byte[0]));
        try {
            new StdinConnection(new Multiplexor("eof"), new InputListener() {
                public void handleInput(String text) {
                    lines.add(text);
                }

                public void shutdown() {
                }
            }).onRead(Channels.newChannel(new ByteArrayInputStream(new byte[0])));
            assertEquals(0, lines.size());
        } finally {
            System.setIn(stdin);
        }
    }
}
