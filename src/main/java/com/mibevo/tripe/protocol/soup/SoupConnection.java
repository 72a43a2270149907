/*
 * Runs the client side of a linefeed-framed session protocol over TCP, on top of AbstractTCPClient
 * and a Multiplexor. The state field goes from nascent to connected on connect, to login once the
 * write timer sends a login request, and to running when the server accepts. Disconnects and
 * shutdowns reset it to nascent and, when retrying is on, re-arm the timer that reopens the
 * socket. Received bytes collect in readBuf, are split at linefeeds and dispatched on their type
 * byte. Sequenced data is sent to every listener and counted in seqNum, while outgoing messages
 * are appended to writeBuf and flushed by onWrite.
 */
package com.mibevo.tripe.protocol.soup;

import com.mibevo.tripe.logging.Logger;
import com.mibevo.tripe.mux.CoreIOException;
import com.mibevo.tripe.mux.Multiplexor;
import com.mibevo.tripe.mux.MultiplexorTimeout;
import com.mibevo.tripe.network.AbstractTCPClient;
import com.mibevo.tripe.ops.Command;
import com.mibevo.tripe.ops.CommandTree;
import com.mibevo.tripe.util.ByteArray;
import com.mibevo.tripe.util.ByteUtils;
import com.mibevo.tripe.util.IntByte;
import com.mibevo.tripe.util.StringByte;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;

public class SoupConnection extends AbstractTCPClient {

    /**
     * Upper bound on the payload length accepted by canSendUnsequencedPacket.
     */
    public static final int MAX_PACKET = 1450;

    /**
     * The setters below only ever replace these buffers with larger ones.
     */
    private ByteArray writeBuf = ByteArray.allocate(SoupConstants.WRITE_BUF);
    private ByteArray readBuf = ByteArray.allocate(SoupConstants.RECEIVE_BUF);

    private final String baseName;
    private StringByte user = new StringByte(SoupConstants.USERNAME_SIZE);
    private StringByte password = new StringByte(SoupConstants.PASSWORD_SIZE);
    private StringByte session = new StringByte(SoupConstants.SESSION_SIZE);
    /**
     * Encoded form of the sequence number, written into the login request and filled from the
     * login-accepted reply.
     */
    private IntByte loginSeqNum = new IntByte(SoupConstants.SEQUENCE_NUM_SIZE);
    /**
     * Next expected sequence number: starts at 1, is overwritten by a login accept, and is
     * incremented once per sequenced message delivered.
     */
    private int seqNum = 1;

    protected int state = SoupConstants.STATE_NASCENT;

    /**
     * A single timer that serves, depending on state, as reconnect trigger, login trigger, login
     * deadline or heartbeat clock; see onWriteTimeout.
     */
    private final WriteTimeout writeTimeout = new WriteTimeout();

    private final ArrayList<MessageListener> listeners = new ArrayList<MessageListener>();

    public SoupConnection(Multiplexor mux, CommandTree tree, String name) {
        super(mux, tree, name);
        baseName = name;
        retryTime = SoupConstants.RETRY_TIME;
        loginSeqNum.setInt(seqNum);
        writeTimeout.setMux(mux);
        // Six seconds before the first firing, which in the nascent state calls open().
        writeTimeout.setTimeout(1000 * 6);
        addSoupConnectionCommands(tree);
    }

    public void addSoupConnectionCommands(CommandTree tree) {
        tree.addCommand(new Command("setLogin") {
            @Override
            public String execute(String[] args) {
                if (args == null || args.length != 2) {
                    return "Usage: setLogin <user> <password>";
                }
                SoupConnection.this.setLogin(args[0], args[1]);
                return "Login set to " + args[0];
            }
        });
        tree.addCommand(new Command("opsStatus") {
            @Override
            public String execute(String[] args) {
                // sb is a builder shared on the instance, so it is emptied before opsStatus
                // appends to it.
                SoupConnection.this.sb.setLength(0);
                SoupConnection.this.opsStatus(SoupConnection.this.sb);
                return (SoupConnection.this.sb.toString());
            }
        });
        tree.addCommand(new Command("getReadBufSize") {
            @Override
            public String execute(String[] args) {
                return ("ReadBufSize set to " + SoupConnection.this.getReadBufSize());
            }
        });
        tree.addCommand(new Command("setReadBufSize") {
            @Override
            public String execute(String[] args) {
                if (args == null || args.length != 1) {
                    return "Usage: setReadBufSize <Size Of Read Buffer in KB>";
                }
                // The argument is in KB: "128" becomes 131072 bytes, and the setter silently keeps
                // the old buffer unless that exceeds the default, so the reply reports the real
                // capacity.
                int size = 64;
                try {
                    size = Integer.parseInt(args[0]);
                } catch (Exception e) {
                    return "Usage: setReadBufSize <Size Of Read Buffer in KB>";
                }
                SoupConnection.this.setReadBufSize(size * 1024);
                return "ReadBufSize set to: " + SoupConnection.this.getReadBufSize();
            }
        });
        tree.addCommand(new Command("getWriteBufSize") {
            @Override
            public String execute(String[] args) {
                return ("WriteBufSize set to " + SoupConnection.this.getWriteBufSize());
            }
        });
        tree.addCommand(new Command("setWriteBufSize") {
            @Override
            public String execute(String[] args) {
                if (args == null || args.length != 1) {
                    return "Usage: setWriteBufSize <Size Of Read Buffer in KB>";
                }
                int size = 64;
                try {
                    size = Integer.parseInt(args[0]);
                } catch (Exception e) {
                    return "Usage: setWriteBufSize <Size Of Read Buffer in KB>";
                }
                SoupConnection.this.setWriteBufSize(size * 1024);
                return "WriteBufSize set to: " + SoupConnection.this.getWriteBufSize();
            }
        });
    }

    public void addListener(MessageListener listener) {
        // Uses equals via contains, so adding the same listener twice only logs an error and
        // leaves a single entry.
        if (listeners.contains(listener)) {
            Logger.error(name(), "Adding dupe message listener", listener.getName());
            return;
        }
        listeners.add(listener);
    }

    public void removeListener(MessageListener listener) {
        if (!listeners.contains(listener)) {
            Logger.error(name(), "Can't remove a listener that doesn't exist", listener.getName());
            return;
        }
        listeners.remove(listener);
    }

    public void setLogin(String user, String password) {
        this.user.setString(user);
        this.password.setString(password);
        // The connection name gains the user as a suffix, e.g. base "soup" with user "u1" becomes
        // "soup-u1".
        setName(baseName + "-" + user);
    }

    public void setSession(String session) {
        this.session.setString(session);
    }

    public void clearSession() {
        this.session.clear();
    }

    public void setSequenceNumber(int sequenceNum) {
        this.seqNum = sequenceNum;
    }

    public int getSequenceNumber() {
        return seqNum;
    }

    public String getUser() {
        return user.toString();
    }

    public String getSession() {
        return session.toString();
    }

    public void setWriteBufSize(int size) {
        // Allocating a new buffer drops any bytes still queued in the old one, so resizing while
        // data is pending loses it.
        if (size > SoupConstants.WRITE_BUF)
            writeBuf = ByteArray.allocate(size);
    }

    public int getWriteBufSize() {
        return writeBuf.capacity();
    }

    public void setReadBufSize(int size) {
        // As with the write buffer, a partial message held in the old read buffer is lost on
        // replacement.
        if (size > SoupConstants.RECEIVE_BUF)
            readBuf = ByteArray.allocate(size);
    }

    public int getReadBufSize() {
        return readBuf.capacity();
    }

    public boolean canSendUnsequencedPacket(ByteArray packet) {
        // Example: a 100-byte payload is allowed only if MAX_PACKET is not exceeded and writeBuf
        // has at least 102 bytes free.
        if (packet.remaining() > MAX_PACKET)
            return false;
        int len = packet.limit() - packet.position();
        len += 2; // 2 is because to send a unsequenced packet you send a
                  // header with one byte, and it ends with a '\n'
        if (writeBuf.remaining() < len)
            return false;
        return true;
    }

    public int getWriteBufRemaining() {
        return writeBuf.remaining();
    }

    // Networking / Connections
    @Override
    public void onConnect() {
        // Shortens the timer from the six-second setting to 50 so that onWriteTimeout sends the
        // login request almost immediately.
        state = SoupConstants.STATE_CONNECTED;
        writeTimeout.setTimeout(50);
        writeTimeout.schedule();
    }

    /**
     * A failed connect goes straight to the base class reconnect logic; state stays as it was.
     */
    @Override
    public void onConnectFailure() {
        reconnect();
    }

    @Override
    public void onRead(ReadableByteChannel channel) throws CoreIOException {

        ByteBuffer readByteBuffer = readBuf.getByteBuffer();
        // Since we will flip readByteBuffer
        readBuf.mapToByteBuffer();
        try {

            int bytesRead = 0;
            // A negative count means the peer closed the stream, so the connection is shut down.
            if ((bytesRead = channel.read(readByteBuffer)) < 0) {
                Logger.event(name(), "Read < 0 bytes from server...aborting");
                shutdown((SelectableChannel) channel);
                return;
            }

            // The read timeout is pushed back on every successful read, even one that returned
            // zero bytes.
            readTO.schedule();
            if (bytesRead == 0) {
                return;
            }

            // Ready to return to array mode
            readBuf.mapToByteArray();
            // After the flip, the readable region covers any partial message kept by the previous
            // compact plus the bytes just read.
            readBuf.flip();

            // start is also used after the loop to determine the position
            // to which the buffer is reset when a message is incomplete
            int start = -1;
            int end = -1;
            // Each pass frames one message starting at start; end becomes the index of its
            // terminating linefeed, or -1 if the buffer ends first.
            while (readBuf.hasRemaining()) {
                start = readBuf.position();
                end = -1;

                byte ch = readBuf.get();
                if (ch == SoupConstants.SEQUENCED_DATA_TYPE) {
                    end = getSequencedEnd(readBuf);
                } else {
                    while (readBuf.hasRemaining()) {
                        ch = readBuf.get();
                        if (ch == SoupConstants.TERMINATING_LINEFEED) {
                            end = readBuf.position() - 1;
                            break;
                        }
                    }
                }

                // No linefeed yet: the message is incomplete, so the loop stops with start still
                // on its first byte.
                if (end == -1) {
                    break;
                }

                // restrict the buffer to the current message
                final int holdlimit = readBuf.limit();
                // The position goes back to start so the type byte is included, and the limit
                // stops just before the linefeed, so the handler sees only one message.
                readBuf.position(start);
                readBuf.limit(end);

                // Process the message
                onServerMessage(readBuf);

                // fix up
                readBuf.limit(holdlimit);
                // Moves past the linefeed. Example: with "Xab\nY" and limit 5, the first message
                // is [0,3), the position becomes 4, and the next pass finds no linefeed after "Y".
                if (end + 1 > readBuf.limit())
                    readBuf.position(end);
                else
                    readBuf.position(end + 1);
            }

            // we ran out of data...lets compact what we got
            if (end == -1) {
                // Compacting from start moves the partial message (the "Y" above) to index 0 so
                // the next read appends to it; with no partial left the buffer is simply cleared.
                readBuf.position(start);
                readBuf.compact();
            } else {
                readBuf.clear();
            }
        } catch (IOException e) {
            // Every listed failure is handled the same way: shut down the channel and log, which
            // with retrying on leads to a reconnect.
            shutdown((SelectableChannel) channel);
            Logger.error(name(), "Client disconnected:", e.getMessage());
        } catch (BufferUnderflowException bue) {
            shutdown((SelectableChannel) channel);
            Logger.error(name(), "BufferUnderflowException", bue);
        } catch (IllegalArgumentException iae) {
            shutdown((SelectableChannel) channel);
            Logger.error(name(), "IllegalArgumentException", iae);
        } catch (NotYetConnectedException nyce) {
            shutdown((SelectableChannel) channel);
            Logger.error(name(), "NotYetConnectedException", nyce);
        }
    }

    /**
     * Expects position at the type byte and the limit at the message end, with the linefeed
     * excluded; any type byte not listed is ignored.
     */
    public void onServerMessage(ByteArray readBuf) {
        byte type = readBuf.get();
        switch (type) {
        case SoupConstants.SEQUENCED_DATA_TYPE: {
            // A sequenced message with an empty payload is treated as the end of the session, not
            // as data.
            if (readBuf.remaining() == 0) {
                onEndOfSession();
                break;
            }
            onSequencedData(readBuf);
            break;
        }
        case SoupConstants.DEBUG_TYPE: {
            // The rest of the message is taken as text.
            String debug = ByteUtils.toString(readBuf.array(), readBuf.position(), readBuf.remaining());
            onDebugMsg(debug);
            break;
        }
        case SoupConstants.END_OF_SESSION_TYPE: {
            onEndOfSession();
            break;
        }
        case SoupConstants.LOGIN_ACCEPTED_TYPE: {
            // Only the accept moves state to running. The timer then stops acting as a login
            // deadline and starts sending heartbeats.
            onLoginAccept(readBuf);
            // We got a login accept, now we are in session, just waiting on
            // sequenced messages
            state = SoupConstants.STATE_RUNNING;
            break;
        }
        case SoupConstants.LOGIN_REJECTED_TYPE: {
            // The reason is the single byte that follows the type.
            byte reason = readBuf.get();
            onLoginReject(reason);
            break;
        }
        case SoupConstants.CAUGHT_UP:
            onCaughtUp();
            break;
        default:
            break;
        }
    }

    /**
     * Only logs the reason. State stays at login, so the next write-timer firing in that state
     * shuts the connection down.
     */
    public void onLoginReject(byte reasonByte) {
        String reason = "Unknown";
        switch (reasonByte) {
        case SoupConstants.LOGIN_REJECT_NOT_AUTHORIZED:
            reason = "Not Authorized";
            break;
        case SoupConstants.LOGIN_REJECT_SESSION_NOT_AVAILABLE:
            reason = "Session Unavailable";
            break;
        case SoupConstants.LOGIN_REJECT_ALREADY_LOGGEDIN:
            reason = "Already Logged In";
            break;
        case SoupConstants.LOGIN_REJECT_CLIENT_BLOCKED:
            reason = "Client Blocked";
            break;
        case SoupConstants.LOGIN_REJECT_TOO_MANY_USERS:
            reason = "Too Many Users";
            break;
        default:
            break;
        }
        Logger.error(name(), "Login Rejected:", reason, getURL());
    }

    public void onDebugMsg(String debug) {
        Logger.event(name(), "Server Debug:", debug);
    }

    /**
     * Returns the index of the first linefeed and leaves the position just after it, or returns -1
     * with the position at the limit.
     */
    public int getSequencedEnd(ByteArray readBuf) {
        while (readBuf.hasRemaining()) {
            int ch = readBuf.get();
            if (ch == SoupConstants.TERMINATING_LINEFEED) {
                return readBuf.position() - 1;
            }
        }
        // -1 means we didn't detect the end of a sequenced message (broken)
        return -1;
    }

    /**
     * flip exposes the queued bytes, and the channel may take only part of them; compact then
     * keeps the rest for the next call.
     */
    @Override
    public void onWrite(WritableByteChannel channel) throws CoreIOException {
        try {
            writeBuf.flip();
            ByteBuffer writeByteBuffer = writeBuf.getByteBuffer();
            // Since we will flip writeByteBuffer
            writeBuf.mapToByteBuffer();
            channel.write(writeByteBuffer);
            writeBuf.mapToByteArray();
            writeBuf.compact();    // keep what the socket did not take
        } catch (IOException e) {
            // On failure all queued output is dropped before shutdown.
            writeBuf.clear();
            shutdown((SelectableChannel) channel);
            Logger.error(name(), "onWrite failed", e);
            return;
        } finally {
            // Runs even after the catch returns. Write interest stays set only while unsent bytes
            // remain, which after a failure is never, since the buffer was cleared.
            wantWrite(writeBuf.position() > 0);
        }
    }

    /**
     * Reads the session field and then the sequence field, in that order, from the bytes after the
     * type byte.
     */
    public void onLoginAccept(ByteArray loginAccept) {

        loginAccept.get(session.toByteString());
        session.byteToString();
        loginAccept.get(loginSeqNum.toByteString());
        // The server's number replaces the local counter. A value of 1 means a fresh session, so
        // listeners get onStartOfSession.
        seqNum = loginSeqNum.getInt();

        Logger.event(name(), "Client Login Accepted:", seqNum, session.toString(), getURL());
        if (seqNum == 1) {
            onStartOfSession();
        }

        // A successful login stops the pending retry timeout.
        retryTO.clear();
    }

    public void onStartOfSession() {
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            MessageListener listener = listeners.get(i);
            try {
                listener.onStartOfSession(session.toString());
            } catch (Exception ex) {
                Logger.error(name(), "Error sending onStartOfSession for", listener.getName(), ex);
            }
        }
    }

    public void onEndOfSession() {
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            MessageListener listener = listeners.get(i);
            try {
                listener.onEndOfSession(session.toString());
            } catch (Exception ex) {
                Logger.error(name(), "Error sending onEndOfSession for", listener.getName(), ex);
            }
        }
    }

    public void onCaughtUp() {
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            MessageListener listener = listeners.get(i);
            try {
                listener.onRecovered();
            } catch (Exception ex) {
                Logger.error(name(), "Error sending onCaughtUp for", listener.getName(), ex);
            }
        }
    }

    /**
     * Each listener gets the same window: position and limit are reset before every call, so a
     * listener that consumes the payload does not hide it from the next. A throwing listener is
     * logged and skipped.
     */
    public void onSequencedData(ByteArray msg) {
        int pos = msg.position();
        int limit = msg.limit();

        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            MessageListener listener = listeners.get(i);
            msg.position(pos).limit(limit);
            try {
                listener.onMessage(msg);
            } catch (Exception ex) {
                Logger.error(name(), "Error sending onMessage for", listener.getName(), ex);
                ex.printStackTrace();
            }
        }
        // The position is left at the end of the message and seqNum advances once, however many
        // listeners there are.
        msg.position(limit);
        seqNum++;
    }

    /**
     * Without both credentials the open is refused. The write timer keeps firing in the nascent
     * state and tries again.
     */
    @Override
    public void open() {
        if (user.isEmpty() || password.isEmpty()) {
            Logger.error(name(), "Attempting to connect to the server without a username or password, rejected");
            return;
        }
        if(getRetryConnection())
        	super.open();
    }

    @Override
    public void close(boolean wantReconnect) {
        super.close(wantReconnect);
        state = SoupConstants.STATE_NASCENT;
    }

    @Override
    public void onReadTimeout(long timeNow) {
        super.onReadTimeout(timeNow);
    }

    /**
     * Timer-driven state machine. Nascent tries open; connected sends the login and starts a
     * six-second deadline; login means no accept arrived in time, so it shuts down; running or any
     * other state sends a heartbeat. The timer is re-armed after every case.
     */
    public void onWriteTimeout(long time) {
        switch (state) {
        case SoupConstants.STATE_NASCENT:
            open();
            break;
        case SoupConstants.STATE_CONNECTED:
            sendLoginRequest();
            state = SoupConstants.STATE_LOGIN;

            writeTimeout.setTimeout(1000 * 6);
            break;
        case SoupConstants.STATE_LOGIN:
            shutdown(channel);
            break;
        default:
            sendHeartbeat();
            break;
        }

        writeTimeout.schedule();
    }

    // Data Senders

    public void sendLoginRequest() {
        // Requires a live connection and write interest.
        if (!isConnected())
            return;

        if (!wantWrite(true))
            return;
        // Stale received bytes are discarded so replies to this login are framed from a clean
        // buffer.
        readBuf.clear();
        // A session of "NULL" with a sequence above 1 is treated as inconsistent, and the request
        // asks from 1 instead.
        if (session.toString().equals("NULL")) {
                if(seqNum > 1) {
                    Logger.debug(name(), "Got null Session but a seq # > 1");
                    setSequenceNumber(1);
                }
        }

        Logger.debug(name(), "Sending client login request: ", user, session, seqNum);

        // Clearing writeBuf discards any output still queued before the login. The fields follow
        // the type byte in order: user, password, session and sequence number, then a linefeed.
        writeBuf.clear();
        writeBuf.put(SoupConstants.LOGIN_REQUEST_TYPE);
        writeBuf.put(user.toByteString());
        writeBuf.put(password.toByteString());
        writeBuf.put(session.toByteString());
        loginSeqNum.setInt(seqNum);
        writeBuf.put(loginSeqNum.toByteString());
        writeBuf.put(SoupConstants.TERMINATING_LINEFEED);
    }

    /**
     * Also clears pending output, so anything queued before the logout is never sent.
     */
    public void sendLogoutRequest() {
        if (!wantWrite(true))
            return;
        writeBuf.clear();
        writeBuf.put(SoupConstants.LOGOUT_REQUEST_TYPE);
        writeBuf.put(SoupConstants.TERMINATING_LINEFEED);
    }

    /**
     * Does no space check itself; canSendUnsequencedPacket is the check for payload size and free
     * space.
     */
    public void sendUnsequencedPacket(ByteArray packet) {
        if (!wantWrite(true))
            return;
        writeBuf.put(SoupConstants.UNSEQUENCED_DATA_TYPE);
        writeBuf.put(packet);
        writeBuf.put(SoupConstants.TERMINATING_LINEFEED);
    }

    /**
     * A heartbeat is two bytes: the type and the linefeed.
     */
    public void sendHeartbeat() {
        if (!wantWrite(true))
            return;
        writeBuf.put(SoupConstants.CLIENT_HEARTBEAT_TYPE);
        writeBuf.put(SoupConstants.TERMINATING_LINEFEED);
    }

    public void sendDebug(String data) {
        if (!wantWrite(true))
            return;
        writeBuf.put(SoupConstants.DEBUG_TYPE);
        writeBuf.putString(data);
        writeBuf.put(SoupConstants.TERMINATING_LINEFEED);
    }

    /**
     * Returning to nascent makes the next timer firing call open(), which reconnects when retrying
     * is on.
     */
    @Override
    public void onDisconnect() {
        super.onDisconnect();
        state = SoupConstants.STATE_NASCENT;

        if(getRetryConnection())
        	writeTimeout.schedule();
    }

    // Shell

    public void shutdown(SelectableChannel channel) {
        // Clears buffered input and both timers first so that nothing fires against the closing
        // channel. The cast requires a SocketChannel. Deregistration happens only while the
        // multiplexor runs, and errors from close are ignored.
        readBuf.clear();
        readTO.clear();
        writeTimeout.clear();
        SocketChannel socket = (SocketChannel) channel;
        stop(socket);
        if (mux.isRunning())
            mux.deregister(channel);
        try {
            channel.close();
        } catch (IOException ignored) {
        }
        state = SoupConstants.STATE_NASCENT;
        // Re-arming the timer in the nascent state schedules a reconnect attempt through
        // onWriteTimeout.
        if(getRetryConnection())
        	writeTimeout.schedule();
    }

    /**
     * Sends each firing into onWriteTimeout, where the action is chosen by state.
     */
    public final class WriteTimeout extends MultiplexorTimeout {
        @Override
        public void onTimeout(final long timeNow) {
            SoupConnection.this.onWriteTimeout(timeNow);
        }
    }

    // Agent Interface

    @Override
    public void status(StringBuilder sb) {
        // Appends user, session, sequence number and state, then the base class status, ending
        // with CRLF.
        sb.append("User: ").append(user);
        sb.append(" Session: ").append(session);
        sb.append(" Seq #: ").append(seqNum);
        sb.append(" State: ").append(SoupConstants.getStringState(state));
        sb.append(" ");
        super.status(sb);
        sb.append("\r\n");
    }
    
    /**
     * Builds in the shared sb, so calls must not interleave with the opsStatus command, which
     * empties the same builder.
     */
    public String status() {
        sb.setLength(0);
        status(sb);
       return(sb.toString());    	
    }

    /**
     * Comma-separated key=value pairs such as "Name=soup,State=...,User=u1,Sess=s,Seq=5,Url=...,";
     * "Conn=F" is added only when not connected.
     */
    public void opsStatus(StringBuilder sb) {
        sb.append("Name=soup").append(',');
        sb.append("State=").append(SoupConstants.getStringState(state)).append(',');
        sb.append("User=").append(user).append(',');
        sb.append("Sess=").append(session).append(',');
        sb.append("Seq=").append(seqNum).append(',');
        sb.append("Url=").append(getURL()).append(',');
        if (!isConnected) {
            sb.append("Conn=F");
        }
    }
}
