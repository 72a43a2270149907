package com.mibevo.tripe.network.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectableChannel;

/**
 * Copies System.in into a java.nio Pipe from a thread of its own, so that the typed lines
 * can be read from the pipe's source by the Multiplexor. At the end of input the copying
 * stops and the pipe is left open.
 */
public class SystemInPipe implements Runnable {
    private final Pipe pipe;
    private final InputStream in = System.in;

    public SystemInPipe() throws IOException {
        pipe = Pipe.open();
        // Only the source is non-blocking, so the Multiplexor can select on it; the sink stays
        // blocking for the copying thread.
        pipe.source().configureBlocking(false);
    }

    public SelectableChannel getStdinChannel() {
        return pipe.source();
    }

    public void start() {
        Thread thread = new Thread(this, "SystemInPipe");
        // A daemon thread, so a read blocked on System.in never keeps the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    public void run() {
        byte[] bytes = new byte[256];
        try {
            int n;
            // Stops when read returns -1 at the end of input.
            while ((n = in.read(bytes)) > 0) {
                ByteBuffer buf = ByteBuffer.wrap(bytes, 0, n);
                // Loops until the sink has taken all n bytes of this read.
                while (buf.hasRemaining()) {
                    pipe.sink().write(buf);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
