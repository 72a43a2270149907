package com.mibevo.tripe.network.util;

import com.mibevo.tripe.logging.Logger;
import com.mibevo.tripe.mux.CoreIOException;
import com.mibevo.tripe.mux.Multiplexor;
import com.mibevo.tripe.mux.MultiplexorChannel;
import com.mibevo.tripe.util.ByteArray;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

/**
 * <code>StdinConnection</code> is a standard input (stdin) processor.  It provides an easy method of
 * interfacing command input into an application as the input is read with the Multiplexor and each input
 * is delivered to a provided listener (<code>InputListener</code>).
 *
 * The implementation is kept simple.  If an error occurs when configuring the StdinConnection, the
 * exception is printed and the connection is left without a listener.
 *
 */
public class StdinConnection extends MultiplexorChannel {
    /**
     * Each read delivers at most the 256 bytes of this buffer to the listener as one input.
     */
    private final Multiplexor mux;
    private SystemInPipe stdinPipe = null;
    private SelectableChannel stdin = null;
    private InputListener listener = null;
    private final ByteArray readBuf = ByteArray.allocate(256);
    private final StringBuilder sb = new StringBuilder();
    
    
    /**
     * Constructor for an instance of <code>StdinConnection</code>.
     * 
     * @param mux The multiplexor instance to manage stdin.
     * @param listener The listener used to deliver input from stdin.
     */
    public StdinConnection(final Multiplexor mux, final InputListener listener) {
        this.mux = mux;
        
        try {
            stdinPipe = new SystemInPipe();
            stdin = stdinPipe.getStdinChannel();
            mux.register(this, stdin, SelectionKey.OP_READ);
            stdinPipe.start();
            // Assigned only after every step above succeeds; if any throws, the listener stays
            // null and onRead discards input.
            this.listener = listener;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Applications can use this to register a listener when the StdinConnection was already created.
     *
     * @param listener The provided listener.
     */
    public void setInputListener(InputListener listener) {
        this.listener = listener;
    }
    
    
    /**
     * Deregister the stdin channel form the Multiplexor.
     */
    public void shutdown() {
        // Called on end of stream or a read error.
        mux.deregister(stdin);
    }
    
    
    /**
     * Override the onRead method to process the incoming stdin input.
     *
     * {@inheritDoc}
     */
    @Override
    public void onRead(ReadableByteChannel channel) throws CoreIOException {
        // Cleared before every read so the shared buffer starts empty each time.
        readBuf.clear();
        ByteBuffer readByteBuffer = readBuf.getByteBuffer();
        
        try {
            // A negative count means end of stream, so stdin is deregistered.
            if (channel.read(readByteBuffer) < 0) {
                shutdown();
                return;
            }
        } catch (IOException e) {
            Logger.event("Stdin Connection Disconnected", e.getMessage());
            shutdown();
            return;
        }
        readBuf.mapToByteArray();
        readBuf.flip();
        
        if (listener != null) {
            // The builder is shared across reads, so it is reset for each input.
            sb.setLength(0);

            // Decoded with the platform default charset.
            String text = new String(readBuf.array(), 0, readBuf.limit());
            // Every CR and LF is dropped, not only trailing ones: "a\nb\n" in one read arrives as
            // "ab", and a bare "\n" delivers "".
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) != '\r' && text.charAt(i) != '\n') {
                    sb.append(text.charAt(i));
                }
            }
            listener.handleInput(sb.toString());
        }
    }
    
    
    /**
     * A status function for the <code>StdinConnection</code>.
     */
    public void status() {
        Logger.event("Ready to service input connections");
    }
}
