package com.mibevo.tripe.network;

import com.mibevo.tripe.logging.Logger;
import com.mibevo.tripe.mux.Multiplexor;
import com.mibevo.tripe.mux.MultiplexorChannel;
import com.mibevo.tripe.mux.MultiplexorTimeout;
import com.mibevo.tripe.ops.Command;
import com.mibevo.tripe.ops.CommandTree;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;

/**
 * Base class for handling common SocketChannels functions.
 * This is a very simplistic class and should not be used for anything other
 * than the simplest of protocols.  Extending classes must implement a lot
 * of the methods to be fully functional.
 */
public abstract class BaseConnection extends MultiplexorChannel 
{
    /**
     * Default socket buffer sizes, applied by initSocket. 128*1024 = 131072 bytes each.
     */
    public static final int SO_RCVBUF = 128*1024;
    public static final int SO_SNDBUF  = 128*1024;
    /**
     * Default read timeout in milliseconds: 30000 ms = 30 seconds.
     */
    public static final int SO_RCVTIMEO  = 30000;
    public static final boolean SO_KEEPALIVE  = true;
    public static final boolean SO_NODELAY  = true;
    public static final boolean SO_REUSEADDR  = true;
    
    public static final int MTU = 1470;
    public static final int JUMBO_PACKET = 9000;
    public static final String CRLF = "\r\n";
    public StringBuilder sb = new StringBuilder(256);
    
    /**
     * Milliseconds between connection attempts: 10000 ms = 10 seconds.
     */
    public static final int RETRY_TIME = 10000;
    
    protected int soRcvBufSize = SO_RCVBUF;
    protected int soSendBufSize = SO_SNDBUF;
    protected int readTimeout = SO_RCVTIMEO;
    protected boolean keepAlive = SO_KEEPALIVE;
    protected boolean noDelay = SO_NODELAY;
    protected boolean resuseAddress = SO_REUSEADDR;
    protected int retryTime = RETRY_TIME;
    
    // Network interface name
    protected String networkInterface = null;
    
    // Multiplexor (selector) this channel is registered to
    protected final Multiplexor mux;
    
    // Ops registered using the multiplexor.
    protected int ops = SelectionKey.OP_READ;
    
    // URL used to configure this connection
    private CoreURL url;
    
    protected InetSocketAddress target;
    
    // Socket Channel
    protected SocketChannel channel;
    
    // Name of the client
    private String name;
    
    protected CommandTree tree;
    
    protected boolean isConnected = false;
    protected boolean connectionPending = false;
    
    // Whether or to retry the connection
    private boolean retryConnection = true;
    private boolean stopRetryingTemporarily = false;
    
    /**
     * Each timeout object is created once and then rescheduled and cleared. It is never replaced,
     * so clear() always cancels the pending one.
     */
    protected final ReadTimeout readTO = new ReadTimeout();
    protected final RetryTimeout retryTO = new RetryTimeout();
    
    /**
     * The timeouts get their mux and duration before any command is registered. With a null tree,
     * no commands are added.
     */
    public BaseConnection(Multiplexor mux, CommandTree tree, String name)
    {
        this.mux = mux;
        this.name = name;
        this.tree = tree;
        readTO.setMux(mux);
        readTO.setTimeout(readTimeout);
        retryTO.setMux(mux);
        retryTO.setTimeout(retryTime);
        addNetworkCommands(tree);
        if (tree != null) {
            tree.annotateApp(this);
            tree.addCommands(this);
        }
    }

    /**
     * Subclasses read their parameters in initParameters. Changing the URL does not reconnect an
     * open channel.
     */
    public void setURL(CoreURL url)
    {
        this.url = url;
        initParameters();
    }
    
    public CoreURL getURL()
    {
        return url;
    }
    
    /**
     * Stop retrying to connect.
     * Useful to stop any retry Timeouts immediately.
     */
    public void setRetryTemporarily(boolean b)
    {
        stopRetryingTemporarily = b;
    }
    
    public boolean getRetryTemporarily()
    {
        return stopRetryingTemporarily;
    }
    
    public String name()
    {
        return name;
    }
    
    public void setName(String newName)
    {
        this.name = newName;
    }
    
    /**
     * Get the InetSocketAddress of the target.
     * isConfigured() should be true prior to calling.
     */
    public InetSocketAddress getTargetAddress()
    {
        return target;
    }
    
    /**
     * Client is configured if it has a CoreURL. 
     */
    public boolean isConfigured()
    {
        if (url != null) {
            return true;
        }
        return false;
    }
    
    public void setRetryConnection(boolean retry)
    {
        this.retryConnection  = retry;
    }
    
    /**
     * A retry needs retries enabled and no temporary stop. Either flag alone blocks it.
     */
    public boolean getRetryConnection()
    {
        return retryConnection && ! stopRetryingTemporarily;
    }
    
    /**
     * Each connection class manages its own network commands.
     */
    public void addNetworkCommands(CommandTree tree)
    {
        if (tree == null) {
            return;
        }
        tree.addCommand(new Command("setURL") {
            public String execute(String []args) {
                if (args == null || args.length != 1) {
                    return "Usage: setURL <URL>";
                }
                CoreURL url;
                try {
                    url = new CoreURL(args[0]);
                } catch(Exception e) {
                    return "Invalid URL passed in";
                }
                BaseConnection.this.setURL(url);
                return "URL set to " + args[0];
            }
        });
        
        tree.addCommand(new Command("setRetryConnection") {
            public String execute(String []args) {
                if (args == null || args.length != 1) {
                    return "Usage: setRetryConnection <true|false>";
                }
                boolean result;
                try {
                    // parseBoolean does not throw. Any value other than "true" (case ignored) sets
                    // false.
                    result = Boolean.parseBoolean(args[0]);
                } catch(Exception e) {
                    return "Usage: setRetryConnection <true|false>";
                }
                BaseConnection.this.setRetryConnection(result);
                return "setRetryConnection set to " + result;
            }
        });
         
        tree.addCommand(new Command("setReadTimeout") {
            public String execute(String []args) {
                if (args == null || args.length != 1) {
                    return "Usage: setReadTimeout <seconds>";
                }
                int result;
                try {
                    result = Integer.parseInt(args[0]);
                    // The command takes seconds and the setter takes milliseconds. For example, 30
                    // becomes 30000.
                    BaseConnection.this.setReadTimeout(result * 1000);
                } catch(Exception e) {
                    return "Usage: setReadTimeout <seconds>";
                }
                return "setReadTimeout set to " + result;
            }
        });

        tree.addCommand(new Command("open") {
            public String execute(String []args) {
                // matches() needs the whole argument to be "now".
                if (args == null || args.length != 1 || !args[0].matches("now")) {
                    return "Usage: open now";
                }
                BaseConnection.this.start();
                return "open done";
            }
        });
        
        tree.addCommand(new Command("close") {
            public String execute(String []args) {
                if (args == null || args.length != 1 || !args[0].matches("now")) {
                    return "Usage: close now";
                }
                // stop(false) sets the temporary stop, so no retry runs until start() or open()
                // clears it.
                BaseConnection.this.stop(false);
                return "close done";
            }
        });
    }
    
    // Initialization goes through here
    protected abstract void initParameters();
    
    /**
     * Called only after the connect finishes, so these options apply to the connected socket.
     */
    protected void initSocket(Socket socket) throws SocketException
    {
        socket.setReceiveBufferSize(soRcvBufSize);
        socket.setSendBufferSize(soSendBufSize);
        socket.setTcpNoDelay(noDelay);
        socket.setKeepAlive(keepAlive);
    }
    
    /**
     * Method used by the multiplexor to control whether the client
     * wants the onWrite() method to be called.  Typically called by client.
     */
    public boolean wantWrite(boolean enableWrite)
    {
        // ops keeps all interest bits, so turning write on or off leaves read interest as it was.
        // The channel is registered again on every call. If it is closed, the disconnect is
        // reported only when it was connected, and false is returned.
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
        } catch(ClosedChannelException e) {
            if (isConnected) {
                onDisconnect();
                isConnected = false;
            }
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
        } catch(ClosedChannelException e) {
            // Unlike wantWrite, onDisconnect runs here whether or not the connection was up.
            onDisconnect();
            isConnected = false;
            return false;
        }
        return true;
    }
    
    /**
     * Start the connect.
     */
    public void start()
    {
        // Clears a temporary stop left by "close now" so that retries work again.
        stopRetryingTemporarily = false;
        open();
    }
    
    /**
     * Perform the connect.
     */
    public void open()
    {
        if (url  == null) {
            throw new ConnectionException(name + ": No address available to connect");
        }
        stopRetryingTemporarily = false;
        // State is reset before each attempt, including those started by RetryTimeout.
        isConnected = false;
        connectionPending = false;
        try {
            target = new InetSocketAddress(url.getHost(),url.getPort());
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            // Registered for OP_CONNECT before connect(), so the mux reports a pending connect
            // when it completes.
            mux.register(this,channel, SelectionKey.OP_CONNECT);
            // This is typically the case when connecting to a server on a local interface.
            if (channel.connect(target)) {
                this.onConnect(channel);
            } else {
                connectionPending = true;
            }
        }
        catch(IOException | UnresolvedAddressException ioe) {
            Logger.error(name,ioe.getMessage(),url);
            if (Logger.DebugIsEnabled) ioe.printStackTrace();
            stop(channel);
            onConnectFailure();
        }
    }
    
    /**
     * Client does not listen.
     */
    public boolean isListening()
    {
        return false;
    }

    public boolean isConnected()
    {
        return isConnected;
    }
    
    public boolean isConnectionPending()
    {
        return connectionPending;
    }

    /*
     * This is called when a connect() to the host fails.
     */
    public void onConnectFailure()
    {
        // Retries only when getRetryConnection() allows, so "close now" and setRetryConnection
        // false both stop the retry loop.
        connectionPending = false;
        isConnected = false;
        if (getRetryConnection()) {
            retryTO.schedule();
        }
    }
    
    /*
     * This is called when a connect() to the host is successful.
     * Don't change this unless you are very comfortable with TCP nio.
     */
    public void onConnect(SocketChannel channel) 
    {
        try {
            // finishConnect returning false means the connect is still pending. It is treated as a
            // failure here.
            if (!channel.finishConnect()) {
                Logger.error(name(),"Unable to complete connection to",url);
                connectionPending = false;
                onConnectFailure();
                return;
            }
        } catch(IOException e) {
                Logger.error(name(),"Unable to connect to",url, e.getMessage());
                connectionPending = false;
                onConnectFailure();
                return;
        }
    	try {
            // Stored before initSocket so that stop() can close this channel later.
            this.channel = channel;
            initSocket(channel.socket());
    	}
    	catch(SocketException e) {
                Logger.error(name(),"Unable to initialze the socket",url,e.getMessage());
                connectionPending = false;
                onConnectFailure();
    		return;
    	}
        try {
            // Replaces OP_CONNECT interest with OP_READ. Any write interest is set later through
            // wantWrite.
            mux.register(this, channel, SelectionKey.OP_READ);
        } catch(ClosedChannelException e) {
            Logger.error(name(),"Unable to register this channel to the mux", url, e);
            connectionPending = false;
            onConnectFailure();
            return;
        }
        // Flags are set only after every step above succeeded, and then the hook arms the read
        // timeout.
        isConnected = true;
        connectionPending = false;
        onConnect();
    }
        
    /*
     * When the client is connected.
     */
    public void onConnect()
    {
        Logger.event(name(),"Connected:",url);
        // The read timeout stays armed until cleared or rescheduled. If it fires, onReadTimeout
        // drops the connection.
        readTO.schedule();
    }
    
    /**
     * When the client is disconnected.
     */
    public void onDisconnect()
    {
        Logger.event(name(),"Disconnected:",url);
    }
    
    /**
     * Close the connection, but schedule another connection attempt.
     */
    public void reconnect()
    {
        // With retries off, this does nothing and the current connection stays open.
        if (!getRetryConnection()) {
            return;
        }
        // stop() clears retryTO, so the retry must be scheduled after it.
        stop(true);
        retryTO.schedule();
    }

    /**
     * Stop the connection, using the current channel.
     * @param reconnect whether or to reconnect.
     */
    public void stop(boolean reconnect)
    {
    	// false blocks retries until start() or open() runs. true lets retries go on.
    	stopRetryingTemporarily = !reconnect;
        stop(channel);
    }
    /** 
     * Stop the connection, using the current channel.
     * @param reconnect whether or to reconnect.
     */
    public void close(boolean reconnect)
    {
    	stop(reconnect);
    }

    /**
     * Close the connection.
     */
    public void stop(SocketChannel channel)
    {
        // Both timeouts are cleared first, so a pending retry cannot reopen a connection being
        // closed.
        retryTO.clear();
        readTO.clear();
        boolean wasConnected = false;
        try {
            if (channel != null) {
                mux.deregister(channel);
                // Read before closing. onDisconnect runs only for a connection that was up, not
                // for a failed or pending connect.
                wasConnected = isConnected();
                channel.close();
                if (channel.socket() != null) {
                    channel.socket().close();
                }
                // Reached only when close succeeded. After an IOException the field keeps the
                // channel.
                this.channel = null;
            }
        } catch (IOException ioe) {
            Logger.error(name,"Error closing connection:",channel,ioe);
        }
        if (wasConnected) {
            isConnected = false;
            onDisconnect();
        }
    }

    public void onReadTimeout(long timeNow) 
    {
        Logger.event(name(),"onReadTimeout occurred",url);
        // Uses the retryConnection flag alone, not the temporary stop. stop(true) leaves retries
        // allowed, and the retry is scheduled after stop() clears retryTO.
        stop(retryConnection);
        if (retryConnection) {
            retryTO.schedule();
        }
    }
    
    /**
     * By default nothing is done.
     * @see com.mibevo.tripe.mux.MultiplexorChannel#onTimeout(long)
     */
    public void onTimeout(long timeNow)
    {
        // nothing to do here
    }

    /*
     * Accessors and settors for common parameters.
     */
    public int getReceiveBufSize()
    {
    	return soRcvBufSize;
    }

    public int getSendBufSize()
    {
    	return soSendBufSize;
    }
    
    public boolean getKeepAlive()
    {
    	return keepAlive;
    }
    
    public boolean getNoDelay()
    {
    	return noDelay;
    }
    
    public boolean getReuseAddress()
    {
    	return resuseAddress;
    }
    /**
     * Get the time to wait if no reads are triggered on this connection,
     * @return The read timeout in milliseconds.
     */
    public int getReadTimeout()
    {
        return readTimeout;
    }
    
    /**
     * Error out if no reads occur on this connection.
     * @param duration  Amount of time to wait in milliseconds.
     */
    public void setReadTimeout(final int duration)
    {
        readTimeout = duration;
        this.readTO.setTimeout(readTimeout);
    }
    
    /**
     * Schedule the read timeout.
     */
    public void scheduleReadTimeout()
    {
        this.readTO.schedule();
    }

    /**
     * Clear the read timeout.
     */
    public void clearReadTimeout()
    {
        this.readTO.clear();
    }

    public int getRetryTime()
    {
        return retryTime;
    }

    public void setRetryTime(final int retryTime)
    {
        this.retryTime = retryTime;
        this.retryTO.setTimeout(retryTime);
    }
    
    public String getNetworkInterface()
    {
        return networkInterface;
    }
    
    /**
     * Lets the inner ReadTimeout reach onReadTimeout, which subclasses may override.
     */
    private void readTimeoutOccurred(long timenow)
    {
        onReadTimeout(timenow);
    }
    
    /**
     * Class used for triggering onReadTimeout().
     */
    public final class ReadTimeout extends MultiplexorTimeout
    {
        public void onTimeout(long timeNow)
        {
            readTimeoutOccurred(timeNow);
        }
    }
    
    /** 
     * Class used for retrying connection.
     */
    public final class RetryTimeout extends MultiplexorTimeout
    {
        public void onTimeout(long timeNow)
        {
            // open() throws when no URL is set and clears a temporary stop.
            open();
        }
    }

    /**
     * Append the connection status to the given builder.
     */
    public void status(StringBuilder sb) 
    {
        sb.append(name);
        sb.append(": ");
        if (url != null) {
            sb.append(url);
        } else {
            sb.append("None");
        }
        sb.append(" Conn: ");
        // "T" only when the channel is open and connected. A pending connect shows "F".
        if (channel != null && channel.isOpen()) {
            if (channel.isConnected()) {
                sb.append("T");
            } else {
                sb.append("F");
            }
            if (channel.socket() != null) {
                sb.append(CRLF);
                sb.append("  Local: ").append(channel.socket().getLocalSocketAddress());
                sb.append(" Remote: ").append(channel.socket().getRemoteSocketAddress());
            }
        } else {
            sb.append("F");
        }
        sb.append(" Retry: ");
        if (retryConnection) {
            sb.append("T");
        } else {
            sb.append("F");
        }
        sb.append(" ReadTO(ms): ").append(readTimeout);
    }

}
