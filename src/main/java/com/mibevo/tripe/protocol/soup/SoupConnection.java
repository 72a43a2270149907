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

    public static final int MAX_PACKET = 1450;

    private ByteArray writeBuf = ByteArray.allocate(1024 * 128);
    private ByteArray readBuf = ByteArray.allocate(1024 * 128);

    private final String baseName;
    private StringByte user = new StringByte(32);
    private StringByte password = new StringByte(32);
    private StringByte session = new StringByte(10);
    private IntByte loginSeqNum = new IntByte(10);
    private int seqNum = 1;

    // 0 = idle, 1 = connected, 2 = login sent, 5 = in session
    protected int state = 0;

    private final WriteTimeout writeTimeout = new WriteTimeout();

    private final ArrayList<MessageListener> listeners = new ArrayList<MessageListener>();

    public SoupConnection(Multiplexor mux, CommandTree tree, String name) {
        super(mux, tree, name);
        baseName = name;
        retryTime = 1000 * 6;
        loginSeqNum.setInt(seqNum);
        writeTimeout.setMux(mux);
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
        if (size > 1024 * 128)
            writeBuf = ByteArray.allocate(size);
    }

    public int getWriteBufSize() {
        return writeBuf.capacity();
    }

    public void setReadBufSize(int size) {
        if (size > 1024 * 128)
            readBuf = ByteArray.allocate(size);
    }

    public int getReadBufSize() {
        return readBuf.capacity();
    }

    public boolean canSendUnsequencedPacket(ByteArray packet) {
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
        state = 1;
        writeTimeout.setTimeout(50);
        writeTimeout.schedule();
    }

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
            if ((bytesRead = channel.read(readByteBuffer)) < 0) {
                Logger.event(name(), "Read < 0 bytes from server...aborting");
                shutdown((SelectableChannel) channel);
                return;
            }

            readTO.schedule();
            if (bytesRead == 0) {
                return;
            }

            // Ready to return to array mode
            readBuf.mapToByteArray();
            readBuf.flip();

            // start is also used after the loop to determine the position
            // to which the buffer is reset when a message is incomplete
            int start = -1;
            int end = -1;
            while (readBuf.hasRemaining()) {
                start = readBuf.position();
                end = -1;

                byte ch = readBuf.get();
                if (ch == 83) { // 'S' sequenced data
                    end = getSequencedEnd(readBuf);
                } else {
                    while (readBuf.hasRemaining()) {
                        ch = readBuf.get();
                        if (ch == 10) {
                            end = readBuf.position() - 1;
                            break;
                        }
                    }
                }

                if (end == -1) {
                    break;
                }

                // restrict the buffer to the current message
                final int holdlimit = readBuf.limit();
                readBuf.position(start);
                readBuf.limit(end);

                // Process the message
                onServerMessage(readBuf);

                // fix up
                readBuf.limit(holdlimit);
                if (end + 1 > readBuf.limit())
                    readBuf.position(end);
                else
                    readBuf.position(end + 1);
            }

            // we ran out of data...lets compact what we got
            if (end == -1) {
                readBuf.position(start);
                readBuf.compact();
            } else {
                readBuf.clear();
            }
        } catch (IOException e) {
            shutdown((SelectableChannel) channel);
            Logger.error(new Object[] { name(), "Client disconnected:", e.getMessage() });
        } catch (BufferUnderflowException bue) {
            shutdown((SelectableChannel) channel);
            Logger.error(new Object[] { name(), "BufferUnderflowException", bue });
        } catch (IllegalArgumentException iae) {
            shutdown((SelectableChannel) channel);
            Logger.error(new Object[] { name(), "IllegalArgumentException", iae });
        } catch (NotYetConnectedException nyce) {
            shutdown((SelectableChannel) channel);
            Logger.error(new Object[] { name(), "NotYetConnectedException", nyce });
        }
    }

    public void onServerMessage(ByteArray readBuf) {
        byte type = readBuf.get();
        switch (type) {
        case 83: { // 'S' sequenced data
            if (readBuf.remaining() == 0) {
                onEndOfSession();
                break;
            }
            onSequencedData(readBuf);
            break;
        }
        case 43: { // '+' debug
            String debug = ByteUtils.toString(readBuf.array(), readBuf.position(), readBuf.remaining());
            onDebugMsg(debug);
            break;
        }
        case 90: { // 'Z' end of session
            onEndOfSession();
            break;
        }
        case 65: { // 'A' login accepted
            onLoginAccept(readBuf);
            // We got a login accept, now we are in session, just waiting on
            // sequenced messages
            state = 5;
            break;
        }
        case 74: { // 'J' login rejected
            byte reason = readBuf.get();
            onLoginReject(reason);
            break;
        }
        case 67: // 'C' caught up
            onCaughtUp();
            break;
        default:
            break;
        }
    }

    public void onLoginReject(byte reasonByte) {
        String reason = "Unknown";
        switch (reasonByte) {
        case 65:
            reason = "Not Authorized";
            break;
        case 83:
            reason = "Session Unavailable";
            break;
        case 76:
            reason = "Already Logged In";
            break;
        case 66:
            reason = "Client Blocked";
            break;
        case 77:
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

    public int getSequencedEnd(ByteArray readBuf) {
        while (readBuf.hasRemaining()) {
            int ch = readBuf.get();
            if (ch == 10) {
                return readBuf.position() - 1;
            }
        }
        // -1 means we didn't detect the end of a sequenced message (broken)
        return -1;
    }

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
            writeBuf.clear();
            shutdown((SelectableChannel) channel);
            Logger.error(name(), "onWrite failed", e);
            return;
        } finally {
            wantWrite(writeBuf.position() > 0);
        }
    }

    public void onLoginAccept(ByteArray loginAccept) {

        loginAccept.get(session.toByteString());
        session.byteToString();
        loginAccept.get(loginSeqNum.toByteString());
        seqNum = loginSeqNum.getInt();

        Logger.event(name(), "Client Login Accepted:", seqNum, session.toString(), getURL());
        if (seqNum == 1) {
            onStartOfSession();
        }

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
        msg.position(limit);
        seqNum++;
    }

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
        state = 0;
    }

    @Override
    public void onReadTimeout(long timeNow) {
        super.onReadTimeout(timeNow);
    }

    public void onWriteTimeout(long time) {
        switch (state) {
        case 0:
            open();
            break;
        case 1:
            sendLoginRequest();
            state = 2;

            writeTimeout.setTimeout(1000 * 6);
            break;
        case 2:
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
        if (!isConnected())
            return;

        if (!wantWrite(true))
            return;
        readBuf.clear();
        if (session.toString().equals("NULL")) {
                if(seqNum > 1) {
                    Logger.debug(name(), "Got null Session but a seq # > 1");
                    setSequenceNumber(1);
                }
        }

        Logger.debug(name(), "Sending client login request: ", user, session, seqNum);

        writeBuf.clear();
        writeBuf.put((byte) 76); // 'L' login request
        writeBuf.put(user.toByteString());
        writeBuf.put(password.toByteString());
        writeBuf.put(session.toByteString());
        loginSeqNum.setInt(seqNum);
        writeBuf.put(loginSeqNum.toByteString());
        writeBuf.put((byte) 10);
    }

    public void sendLogoutRequest() {
        if (!wantWrite(true))
            return;
        writeBuf.clear();
        writeBuf.put((byte) 79); // 'O' logout
        writeBuf.put((byte) 10);
    }

    public void sendUnsequencedPacket(ByteArray packet) {
        if (!wantWrite(true))
            return;
        writeBuf.put((byte) 85); // 'U' unsequenced data
        writeBuf.put(packet);
        writeBuf.put((byte) 10);
    }

    public void sendHeartbeat() {
        if (!wantWrite(true))
            return;
        writeBuf.put((byte) 82); // 'R' client heartbeat
        writeBuf.put((byte) 10);
    }

    public void sendDebug(String data) {
        if (!wantWrite(true))
            return;
        writeBuf.put((byte) 43); // '+' debug
        writeBuf.putString(data);
        writeBuf.put((byte) 10);
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        state = 0;

        if(getRetryConnection())
        	writeTimeout.schedule();
    }

    // Shell

    public void shutdown(SelectableChannel channel) {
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
        state = 0;
        if(getRetryConnection())
        	writeTimeout.schedule();
    }

    public final class WriteTimeout extends MultiplexorTimeout {
        @Override
        public void onTimeout(final long timeNow) {
            SoupConnection.this.onWriteTimeout(timeNow);
        }
    }

    // Agent Interface

    @Override
    public void status(StringBuilder sb) {
        sb.append("User: ").append(user);
        sb.append(" Session: ").append(session);
        sb.append(" Seq #: ").append(seqNum);
        sb.append(" State: ").append(SoupConstants.getStringState(state));
        sb.append(" ");
        super.status(sb);
        sb.append("\r\n");
    }
    
    public String status() {
        sb.setLength(0);
        status(sb);
       return(sb.toString());    	
    }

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
