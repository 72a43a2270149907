package com.mibevo.tripe.network;

import com.mibevo.tripe.logging.Logger;
import com.mibevo.tripe.mux.Multiplexor;
import com.mibevo.tripe.ops.CommandTree;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetBoundException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

/**
 * A TCP Server that will listen to connections.
 */
public abstract class AbstractTCPServer extends BaseConnection {

    //Listens on the host:port identified in the parameters
    private ServerSocketChannel server = null;

    //Init a pool of Server Clients freely available to handle clients
    protected LinkedList<ServerClient> freePool = new LinkedList<>();

    /**
     * Basic constructor with a Command Tree
     *
     * @param mux  The multiplexor that this server should connect to
     * @param tree Command Tree for processing Read data
     * @param name Name of the TCP Server
     */
    public AbstractTCPServer(Multiplexor mux, CommandTree tree, String name) {
        super(mux, tree, name);
    }


    /**
     * Returning null rejects the connection, and onAccept closes the accepted channel.
     */
    public abstract ServerClient getServerConnection(SocketChannel socketchannel);

    public abstract void onNewClient(ServerClient sc);

    /**
     * Init the TCP Parameters
     */
    @Override
    public void initParameters() {
        String arg = System.getProperty("TCP_RCVBUF");
        if (arg != null) {
            try {
                soRcvBufSize = Integer.parseInt(arg);
            } catch (NumberFormatException nfe) {
            }
        }
        soRcvBufSize = getURL().getInt("rcvBufSize", soRcvBufSize);

        arg = System.getProperty("TCP_SNDBUF");
        if (arg != null) {
            try {
                soSendBufSize = Integer.parseInt(arg);
            } catch (NumberFormatException nfe) {
            }
        }
        soSendBufSize = getURL().getInt("sndBufSize", soSendBufSize);

        // As in the client, the value is configured in seconds and stored in milliseconds: 30000
        // becomes 30, then a URL value of 60 ends as 60000. Retry time and interface are not read
        // here.
        readTimeout /= 1000;             // read the settings against the current value in seconds
        arg = System.getProperty("TCP_READ_TIMEOUT");
        if (arg != null) {
            try {
                readTimeout = Integer.parseInt(arg);
            } catch (NumberFormatException nfe) {
            }
        }
        readTimeout = getURL().getInt("readTimeout", readTimeout);
        readTimeout *= 1000;             // convert seconds to milliseconds

        arg = System.getProperty("TCP_KEEP_ALIVE");
        if (arg != null) {
            keepAlive = Boolean.parseBoolean(arg);
        }
        keepAlive = getURL().getBoolean("keepAlive", keepAlive);

        arg = System.getProperty("TCP_NO_DELAY");
        if (arg != null) {
            noDelay = Boolean.parseBoolean(arg);
        }
        noDelay = getURL().getBoolean("noDelay", noDelay);
    }


    /**
     * Init the server to listen to the interface provided by the url.
     */
    public boolean initServer() {
        try {
            // A second call while the channel is still open returns false and does not rebind.
            if (server == null || !server.isOpen()) {
                server = ServerSocketChannel.open();
                // The channel must be non-blocking before it is registered with a selector, or NIO
                // rejects the registration.
                server.configureBlocking(false);

                // The listening address comes from the URL's host and port.
                server.socket().bind(new InetSocketAddress(getURL().getHost(), getURL().getPort()));
                mux.register(this, server, SelectionKey.OP_ACCEPT);

                Logger.event(name(), "Server listening on:", getURL());
                isConnected = true;
                return true;
            } else {
                Logger.error(name(), "Attempting to reinitialize a Server Port:", getURL());
                return false;
            }
        } catch (BindException be) {
            Logger.alert(name(), "Address already in use bind failed", getURL(), be);
            // close deregisters and closes the channel, so isListening reports false afterwards.
            close();
            return false;
        } catch (IOException e) {
            Logger.alert(name(), "initServer failed", getURL(), e);
            close();
            return false;
        }
    }


    /**
     * Stop the server to listen to the interface provided by the url.
     */
    public boolean stopServer() {
        try {
            if (server != null && server.isOpen()) {
                // Accept interest is dropped before closing, so the multiplexor stops reporting
                // this channel.
                mux.removeOperations(server, SelectionKey.OP_ACCEPT);
                if (server.socket() != null)
                    server.socket().close();
                server.close();
                // Clearing the field lets a later initServer open a new channel.
                server = null;
                Logger.event(name(), "Server stopped listening on:", getURL());
                return true;
            } else {
                Logger.error(name(), "Attempting to stop an already stopped Server Port:", getURL());
                return false;
            }
        } catch (Exception e) {
            Logger.error(name(), "stopServer failed", getURL(), e);
            return false;
        }
    }


    @Override
    public boolean isListening() {
        return (server == null) ? false : server.isOpen();
    }

    /**
     * Initialize the client connection with the TCPServer parameters that were created
     *
     * @param socketchannel the accepted client channel
     */
    protected void initClientSocket(SocketChannel socketchannel) throws IOException {
        socketchannel.socket().setReceiveBufferSize(getReceiveBufSize());
        socketchannel.socket().setSendBufferSize(getSendBufSize());
        socketchannel.socket().setTcpNoDelay(getNoDelay());
        socketchannel.socket().setKeepAlive(getKeepAlive());
        // SO_LINGER is on with a one-second timeout for every accepted client.
        socketchannel.socket().setSoLinger(true, 1);
    }


    /**
     * When the TCPServer is being closed, stop listening on the connection
     */
    public void close() {
        // server is not cleared here, but once closed isOpen is false, so initServer can still
        // reopen it.
        if (server == null) return;
        mux.deregister(server);
        try {
            server.close();
            Logger.event(name(), "Server stopped listening on:", getURL());

        } catch (IOException e) {
            Logger.error(name(), "Exception while closing server", e);
        }
    }


    /*
     * When a new client is accepted the Multiplexor pings this method.  We then
     * create the new Client that will handle writes and reads. See ServerClient.java
     * this is the original client we will only accept these OP_ACCEPT, the other events
     * are process by the ServerClient that was added to MUX on the success of this method.
     * @param channel server socket channel
     */
    @Override
    public void onAccept(ServerSocketChannel channel) {
        SocketChannel socketchannel = null;
        try {
            // A non-blocking accept returns null when no connection is pending.
            socketchannel = channel.accept();   //may return null!
            if (socketchannel == null) {
                return;
            }

            ServerClient client = getServerConnection(socketchannel);
            if (client == null) {
                socketchannel.close();
                socketchannel.socket().close();
                return;
            }

            // Socket options are applied while the channel is still in its accepted state, before
            // it is made non-blocking and registered.
            initClientSocket(socketchannel);

            socketchannel.configureBlocking(false);

            // The ServerClient, not this server, receives the read events for this channel from
            // now on.
            mux.register(client, socketchannel, SelectionKey.OP_READ);
            onNewClient(client);

        } catch (IOException e) {
            Logger.error(name(), "Failed to accept new client connection:", getURL(), e.getMessage());
            try {
                if (socketchannel != null) socketchannel.close();
            } catch (IOException ignored) {
            }

        } catch (NotYetBoundException nybe) {
            Logger.alert(name(), "Server Socket not yet bound:", getURL(), nybe.getMessage());
            try {
                mux.removeOperations(channel, SelectionKey.OP_ACCEPT);
            } catch (ClosedChannelException e) {
            }
        }
    }

    /**
     * When the client disconnects we may want to add him back into the pool of free ServerClients
     *
     * @param client The disconnecting client
     */
    public void onServerClientDisconnect(ServerClient client) {
        // Add the client back into the pool
        for (ServerClient pooled : freePool) {
            // Comparison is by identity, so the same client is never pooled twice. The scan is
            // linear in the pool size.
            if (pooled == client) return;
        }
        freePool.addLast(client);
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public void status(StringBuilder sb) {
        sb.append(name());
        sb.append(": ");
        if(getURL()!=null)
            sb.append(getURL());
        else
            sb.append("None");
        // T or F shows whether the listening channel is open.
        if (server != null) {
            sb.append(" Listen: ");
            if (server.isOpen()) {
                sb.append("T");
            } else {
                sb.append("F");
            }
        } else {
            sb.append("Server is NULL");
        }
        sb.append(" ReadTO(ms): ").append(getReadTimeout());
        sb.append(" Pool: ").append(freePool.size());
        sb.append("\r\n");

    }
}
