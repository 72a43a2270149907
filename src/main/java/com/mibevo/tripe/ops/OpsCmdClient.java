package com.mibevo.tripe.ops;

import com.mibevo.tripe.logging.Logger;
import com.mibevo.tripe.mux.Multiplexor;
import com.mibevo.tripe.network.AbstractTCPServer;
import com.mibevo.tripe.network.BaseConnection;
import com.mibevo.tripe.util.ByteArray;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;

/**
 * <code>OpsCmdClient</code> is a client class that is used by the <code>OpsCmdServer</code>.  It is not to
 * be instantiated directly, rather should be returned by <code>getServerConnection()</code> of the
 * <code>OpsCmdServer</code>.
 */
public class OpsCmdClient extends OpsTextClient {
    public OpsCmdClient(Multiplexor mux, AbstractTCPServer server, SocketChannel channel) {
        super(mux, server, channel);
    }


    @Override
    public void initClient() {
        // Buffers are sized to the socket receive and send buffer constants.
        this.readBuf = ByteArray.allocate(BaseConnection.SO_RCVBUF);
        this.writeBuf = ByteArray.allocate(BaseConnection.SO_SNDBUF);
    }


    /**
     * <code>onWrite</code> is overridden here to close the client once all output has been written.
     *
     * <p>After the super class, <code>OpsTextClient</code>, has done its write:
     * <ul>
     *     <li>Determine if <code>writeBuf</code> has nothing left to write.</li>
     *     <li>If nothing is left, then the client is shutdown.</li>
     * </ul>
     *
     * <p>Any exception thrown by <code>shutdown()</code> is caught and logged at debug level.
     *
     * {@inheritDoc}
     */
    @Override
    public void onWrite(WritableByteChannel channel) {
        super.onWrite(channel);

        ByteBuffer writeByteBuffer = writeBuf.getByteBuffer();

        // A write buffer at position 0 is taken to mean nothing is pending. The connection is then
        // closed, so each connection serves one command.
        if (writeByteBuffer.position() == 0) {
            try {
                this.shutdown((SocketChannel) channel);
            } catch (Exception e) {
                if (Logger.DebugIsEnabled) {
                    Logger.debug(e.toString());
                }
            }
        }
    }


    @Override
    protected void onLine(ByteArray buf) {
        String line = buf.getString(buf.remaining());
        
        // A blank line closes the connection without a reply.
        if (line.length() == 0) {
            Logger.event(name, "Received blank command");
            try { shutdown(channel); } catch (Exception e) { if (Logger.DebugIsEnabled) { Logger.debug(e.toString()); }  }
            return;
        }

        // Lines containing "opsStatus" are not logged.
        if (!line.contains("opsStatus")) {
            Logger.event("OperationsCommand:", channel.socket().getRemoteSocketAddress(), line);
        }

        CommandTree cmdTree = CommandTree.getRoot();

        // Both list forms print the whole tree, because the list methods used here always start at
        // the root.
        if (line.equals("list") || line.equals("ls")) {
            write(cmdTree.getCommandList());
        } else if (line.equals("list -l") || line.equals("ls -l")) {
            write(cwd.getCommandListWithHelp());
        } else{
            // The command is split off at the first space, and the rest is split on whitespace.
            // "run a b" gives "run" with ["a", "b"]. A second space right after the name yields a
            // leading "" argument.
            int pos = line.indexOf(' ');
            
            if (pos == -1) {
                // A command with no arguments receives null, which validArgs() treats as zero
                // arguments.
                onCommand(cmdTree, line, null);
            } else {
                String cmd = line.substring(0, pos);
                String params = line.substring(pos + 1);
                onCommand(cmdTree, cmd, params.split("\\s+"));
            }
        }
    }


    @Override
    protected void onCommand(CommandTree cmdTree, String cmdName, String[] args) {
        // Only absolute paths from the root are resolved, so "run" fails where "/run" succeeds.
        // The cmdTree parameter is not used.
        Command cmd = CommandTree.findCommand(cmdName, CommandTree.getRoot());

        if (cmd == null) {
            Logger.event(name, "OPS INTERFACE ERROR: Command not found:", cmdName);
            write("OPS INTERFACE ERROR: Command not found: " + cmdName + "\r\n");
        } else {
            try {
                // Every reply ends with CRLF, so a void command answers with just CRLF.
                String resp = cmd.execute(args);
                write(resp);
                write("\r\n");
            } catch (Exception e) {
                Logger.event(name, "Exception while processing cmd", cmdName, e);
                write("Exception while processing cmd "  + cmdName + " " + e + "\r\n");
            }
        }
    }
}
