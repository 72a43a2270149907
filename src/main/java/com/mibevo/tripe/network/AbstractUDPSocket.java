package com.mibevo.tripe.network;

import com.mibevo.tripe.logging.Logger;
import com.mibevo.tripe.mux.CoreIOException;
import com.mibevo.tripe.mux.Multiplexor;
import com.mibevo.tripe.ops.CommandTree;
import com.mibevo.tripe.util.ByteArray;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;

/**
 * A simple UDP socket
 */
public abstract class AbstractUDPSocket extends BaseConnection {

    //The Datagram Socket for UDP communications
    protected DatagramChannel dChannel;

    //Preallocate a 9k buffer which should be able to hold any UDP packet or there abouts
    protected ByteArray readBuf = ByteArray.allocate(9000);

    private int numPacketsRead = 0;
    private int numPacketsWrite = 0;

    private int ttl = 2;

    public AbstractUDPSocket(Multiplexor mux, CommandTree tree, String name) {
        super(mux, tree, name);
    }


    @Override
    public void initParameters() {

        // A system property is applied first and the URL parameter overrides it. The send size key
        // here is sendBufSize, unlike sndBufSize in the TCP classes.
        String arg = System.getProperty("UDP_RCVBUF");
        if (arg != null) {
            try {
                soRcvBufSize = Integer.parseInt(arg);
            } catch (NumberFormatException nfe) {
            }
        }
        soRcvBufSize = getURL().getInt("rcvBufSize", soRcvBufSize);

        arg = System.getProperty("UDP_SNDBUF");
        if (arg != null) {
            try {
                soSendBufSize = Integer.parseInt(arg);
            } catch (NumberFormatException nfe) {
            }
        }
        soSendBufSize = getURL().getInt("sendBufSize", soSendBufSize);

        arg = System.getProperty("UDP_IFACE");
        if (arg != null) {
            networkInterface = arg;
        }
        networkInterface = getURL().getString("iface", networkInterface);

        arg = System.getProperty("UDP_TTL");
        if (arg != null) {
            try {
                ttl = Integer.parseInt(arg);
            } catch (NumberFormatException nfe) {
            }
        }
        ttl = getURL().getInt("ttl", ttl);
    }


    /**
     * Initalize this UDP Datagram socket
     *
     * @param socket the datagram socket to configure
     */
    public void initDatagramSocket(DatagramSocket socket) {
        try {
            socket.setReuseAddress(getReuseAddress());
            socket.setReceiveBufferSize(getReceiveBufSize());
            // Broadcast is always enabled, whatever the URL says.
            socket.setBroadcast(true);
        } catch (SocketException e) {
            // The unchecked ConnectionException is caught by open's catch-all, which logs it and
            // closes the channel.
            throw new ConnectionException("Unable to init the UDP socket" + getURL(), e);
        }
    }

    /**
     * On open lets init the UDP socket and bind it to the right Interface and channel
     */
    @Override
    public void open() {
        try {
            dChannel = DatagramChannel.open();
            initDatagramSocket(dChannel.socket());
            // An existing target is kept. close resets it, so the next open rebuilds it from the
            // URL.
            if (target == null) {
                target = new InetSocketAddress(getURL().getHost(), getURL().getPort());
            }

            // The socket binds on the wildcard address, using the target's port as the local port.
            // The host is used only as the send destination.
            dChannel.socket().bind(new InetSocketAddress(target.getPort()));
            dChannel.configureBlocking(false);
            mux.register(this, dChannel, SelectionKey.OP_READ);

            isConnected = true;
            Logger.debug(name(), "Opening UDP connection:", getURL());
        } catch (Exception e) {
            Logger.error(name(), "Unable to open the UDP socket ", getURL(), e);
            // A channel opened before the failure is closed so it does not leak.
            if (dChannel != null) close();
        }
    }

    /**
     * On close, lets try to close this connection and everything it touches
     */
    public void close() {
        try {
            dChannel.close();
            if (dChannel.socket() != null) {
                dChannel.socket().close();
            }
            target = null;

            mux.deregister(dChannel);
        } catch (IOException e) {
            Logger.error(name(), "Unable to close socket", getURL(), e);
        }
    }

    /**
     * On a Read we want to process the incoming packet
     */
    @Override
    public void onRead(ReadableByteChannel readChannel) throws CoreIOException {
        // receive writes into this buffer view. mapToByteArray and flip then expose only the
        // received bytes through readBuf.
        ByteBuffer packetBuf = readBuf.getByteBuffer();
        readBuf.mapToByteBuffer();
        try {
            packetBuf.clear();

            // A datagram larger than the 9000-byte buffer is silently truncated. If no datagram is
            // waiting, source is null and the handler is still called.
            SocketAddress source = ((DatagramChannel) readChannel).receive(packetBuf);

            readBuf.mapToByteArray();
            readBuf.flip();

            numPacketsRead++;
            onPacketProcessed(readBuf, source);

        } catch (Exception ioe) {
            Logger.error(name(), "Failed to read packet from a datagram on:", getURL(), ioe);
        }
    }

    /**
     * This is the actual write of the packet to the target.
     *
     * @param packet The bytes that will be sent out on the DatagramChannel
     */
    public void send(ByteArray packet) throws CoreIOException {
        try {
            ByteBuffer packetBuf = packet.getByteBuffer();
            packet.mapToByteBuffer();

            // In non-blocking mode send may write nothing and return zero. The counter is
            // incremented regardless.
            dChannel.send(packetBuf, target);

            numPacketsWrite++;
        } catch (Exception ioe) {
            Logger.error(name(), "Failed to write packet from a datagram on:", getURL(), ioe);
        }
    }


    /**
     * This is the actual write of the packet to the given address.
     *
     * @param packet   The bytes that will be sent out on the DatagramChannel
     * @param directed The address the packet is sent to
     */
    public void send(ByteArray packet, SocketAddress directed) throws CoreIOException {
        try {
            ByteBuffer packetBuf = packet.getByteBuffer();
            packet.mapToByteBuffer();

            // The packet goes to the given address; target is neither used nor changed.
            dChannel.send(packetBuf, directed);

            numPacketsWrite++;
        } catch (Exception ioe) {
            Logger.error(name(), "Failed to write packet from a datagram on:", getURL(), ioe);
        }
    }


    /**
     * readBuf is reused for every datagram. A handler that keeps the data past this call must copy
     * it first.
     */
    public abstract void onPacketProcessed(ByteArray packet, SocketAddress source);


    /**
     * Show the Status of this UDP Connection
     *
     * @param sb String buffer to output the status too
     */
    @Override
    public void status(StringBuilder sb) {
        sb.append(name());
        sb.append(": ").append(getURL());
        sb.append(" Read: ").append(numPacketsRead);
        sb.append(" Wrote: ").append(numPacketsWrite);
        sb.append("\r\n");
    }

}
