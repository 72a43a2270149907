package com.mibevo.tripe.network;

import com.mibevo.tripe.logging.Logger;
import com.mibevo.tripe.mux.Multiplexor;
import com.mibevo.tripe.mux.MultiplexorChannel;
import com.mibevo.tripe.util.ByteArray;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;

/**
 * One accepted connection of a server. It echoes back what it reads.
 */
public class ServerClient extends MultiplexorChannel 
{
    public static final String CRLF = "\r\n";
    
    // For calling toString() and status() - this is not thread safe!
    protected static StringBuilder sb = new StringBuilder();
    
    // All the channels this client listens to uses this as there is only one thread.
    protected final Multiplexor mux;
    
    // Ops registered using the multiplexor.
    protected int ops = SelectionKey.OP_READ;
    
    protected SocketChannel channel;
    
    protected final AbstractTCPServer server;
    
    // Name of the client
    protected String name;
    
    protected ByteArray readBuf;
    
    public ServerClient(Multiplexor mux, AbstractTCPServer server, SocketChannel channel)
    {
        this.mux = mux;
        this.server = server;
        // channel and server must be non-null, because the name is built from both.
        setChannel(channel);
        initClient();
    }
    
    public void setChannel(SocketChannel channel)
    {
        this.channel = channel;
        name = server.name() + "-" + channel.socket();
    }
    
    public SocketChannel getChannel()
    {
        return channel;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String newName)
    {
        this.name = newName;
    }

    /**
     * Resets this client for reuse. The read buffer stays allocated and is emptied.
     */
    public void clear()
    {
        channel = null;
        name = null;
        ops = SelectionKey.OP_READ;
        if (readBuf != null) {
            readBuf.clear();
        }
    }

    public void initClient()
    {
        // Same size as the default socket receive buffer: 131072 bytes.
        readBuf = ByteArray.allocate(BaseConnection.SO_RCVBUF);
    }
    
    /**
     * Close the connection.
     * @param channel usually the channel passed in to a read() or write().
     */
    public void close(SelectableChannel channel)
    {
        // The server is told before the channel closes, even when the channel is null.
        server.onServerClientDisconnect(this);
        try {
            if (channel != null) {
                mux.deregister(channel);
                channel.close();
            }
            // Reached only when close did not throw. Errors from close are dropped.
            this.channel = null;
        } catch (IOException e) {
        }
    }
    
    /**
     * Method used by the multiplexor to control whether the client
     * wants the onWrite() method to be called.  Typically called by client.
     */
    public boolean wantWrite(boolean enableWrite)
    {
        try {
            if (enableWrite) {
                if ( (ops & SelectionKey.OP_WRITE) != SelectionKey.OP_WRITE) {
                    ops |= SelectionKey.OP_WRITE;
                }
            } else if ((ops & SelectionKey.OP_WRITE) == SelectionKey.OP_WRITE) {
                ops &= ~SelectionKey.OP_WRITE;
            }
            if (channel != null) {
                mux.register(this,channel,ops);
            }
        } catch(Exception e) {
            // Unlike BaseConnection, any failure to register closes this client.
            close(channel);
            Logger.error(name,"Failed to register write",e.getMessage());
            return false;
        }
        return true;
    }
    
    /**
     * Method used by the multiplexor to control whether the client
     * wants the onread() method to be called.  Typically called by client.
     * Default is true.
     */
    public boolean wantRead(boolean enableRead)
    {
        try {
            if (enableRead) {
                if ( (ops & SelectionKey.OP_READ) != SelectionKey.OP_READ) {
                    ops |= SelectionKey.OP_READ;
                }
            } else if ((ops & SelectionKey.OP_READ) == SelectionKey.OP_READ) {
                ops &= ~SelectionKey.OP_READ;
            }
            if (channel != null) {
                mux.register(this,channel,ops);
            }
        } catch(Exception e) {
            close(channel);
            Logger.error(name,"Failed to register read",e.getMessage());
            return false;
        }
        return true;
    }
    
    @Override
    /**
     * Write to the client.  Very simplistic do not copy.
     * 
     * THIS ONLY HANDLES REGULAR SOCKETS CLIENTS.
     * It must be subclassed for multicast.
     * 
     * Do not expect this to be aware of message termination.
     * This is really just to double as a limited echo server.
     * 
     * @see com.mibevo.tripe.mux.MultiplexorChannel#onWrite(java.nio.channels.WritableByteChannel)
     */
    public void onWrite(WritableByteChannel channel)
    {
        // Sends back the bytes stored by the last onRead, with a single write call, then drops
        // write interest.
        ByteBuffer writeByteBuffer = readBuf.getByteBuffer();
        readBuf.mapToByteBuffer();
        try {
            channel.write(writeByteBuffer);
        } catch(IOException e) {
            Logger.error(name,"Failed to write to client");
            if (Logger.DebugIsEnabled) {
                e.printStackTrace();
            }
        }
        wantWrite(false);
    }
    
    @Override
    /**
     * Do something with the incoming message.
     * @see com.mibevo.tripe.mux.MultiplexorChannel#onRead(java.nio.channels.ReadableByteChannel)
     */
    public void onRead(ReadableByteChannel channel)
    {
        // Each read replaces the previous data. At most one buffer's worth is read per event.
        readBuf.clear();
        ByteBuffer readByteBuffer = readBuf.getByteBuffer();
        try {
            int bytesRead = channel.read(readByteBuffer);
            // -1 means the peer closed its end.
            if (bytesRead < 0) {
                close((SocketChannel)channel);
                return;
            } else if (bytesRead == 0) {
                // Nothing arrived, so write interest is left unchanged.
                return;
            }
        } catch (IOException e) {
            close((SocketChannel)channel);
            return;
        }
        readBuf.mapToByteArray();
        readBuf.flip();
        // Write interest is asked for only after data arrived.
        wantWrite(true);
    }
    
    @Override
    public void onReadTimeout(long timeNow)
    {
        Logger.event(name,"Client timed out:",server.getURL());
        // The client is closed, and nothing reconnects it from this side.
        close(channel);
    }
    
    /**
     * Append the client's address, or its name if it has no channel.
     */
    public void status(StringBuilder sb) 
    {
        // After clear() the name is null. A socket with no address appends nothing.
        if (channel == null) {
            sb.append(name);
        } else if (channel != null && channel.socket() != null && channel.socket().getInetAddress() != null) {
	        sb.append(channel.socket().getInetAddress().getHostAddress());
	        sb.append(":").append(channel.socket().getPort());
        }
    }

    /**
     * Do not use this for real time - used for logging and debugging.
     */
    @Override
    public String toString()
    {
        // Resets the shared builder. The returned String is a separate copy.
        sb.setLength(0);
        status(sb);
        return sb.toString();
    }
}
