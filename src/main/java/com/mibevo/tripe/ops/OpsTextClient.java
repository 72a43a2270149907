/*
 * Serves one text session per connection: bytes read from the socket are cut into CR LF or LF
 * terminated lines, and each line either moves cwd through the CommandTree or runs a command found
 * from cwd. Every reply is queued in writeBuf, goes out when the mux calls onWrite after
 * wantWrite(true), and write interest is dropped once the buffer drains. Reading pushes back the
 * inactivity timeout if one is armed, and clear() returns a reused client to the root with no
 * pending output.
 */
package com.mibevo.tripe.ops;

import com.mibevo.tripe.logging.Logger;
import com.mibevo.tripe.mux.Multiplexor;
import com.mibevo.tripe.network.AbstractTCPServer;
import com.mibevo.tripe.network.BaseConnection;
import com.mibevo.tripe.network.ServerClient;
import com.mibevo.tripe.util.ByteArray;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;

/**
 * <code>OpsTextClient</code> is the client of the <code>OpsTextServer</code>: a line-based shell over the
 * <code>CommandTree</code>.  <code>ls</code> or <code>list</code> lists the current branch (<code>-l</code> with
 * help), <code>cd &lt;branch&gt;</code>, <code>cd ..</code> and <code>cd /</code> move through the tree, and any
 * other line runs a command with its white-space separated arguments.
 */
public class OpsTextClient extends ServerClient {
    /**
     * Pending reply bytes, allocated in initClient at the socket send buffer size, so this is null
     * before initClient runs.
     */
    protected ByteArray writeBuf;

    // The session's current branch
    protected CommandTree cwd = CommandTree.getRoot();

    public OpsTextClient(Multiplexor mux, AbstractTCPServer server, SocketChannel channel) {
        super(mux, server, channel);
    }


    @Override
    public void initClient() {
        super.initClient();
        writeBuf = ByteArray.allocate(BaseConnection.SO_SNDBUF);
    }


    @Override
    public void clear() {
        super.clear();
        // Sets this client's mux timeout to 0, discards unsent replies and moves back to the root,
        // so the next session on this object starts fresh.
        mux.setTimeout(this, 0);
        writeBuf.clear();
        cwd = CommandTree.getRoot();
    }


    /**
     * Arm the inactivity timeout with the server's read timeout.
     */
    public void setTimeout() {
        mux.setTimeout(this, server.getReadTimeout());
    }


    @Override
    public void onTimeout(long timeNow) {
        // A mux timer expiry takes the same path as a read timeout.
        onReadTimeout(timeNow);
    }


    /**
     * Close the client and hand it back to its server.
     */
    public void shutdown(SocketChannel channel) {
        close(channel);
        clear();
    }


    public void write(String text) {
        // Only queues the text; the bytes leave in onWrite once the mux reports the socket
        // writable.
        writeBuf.putString(text);
        wantWrite(true);
    }


    /**
     * Writes out writeBuf and keeps what the socket did not take; its ByteBuffer's position is then 0
     * exactly when nothing is left.
     */
    @Override
    public void onWrite(WritableByteChannel channel) {
        // Flipped to read out the queued bytes; after the write, compact moves any unsent tail to
        // the front, e.g. 100 queued and 60 written leave 40 at positions 0..39.
        writeBuf.flip();
        ByteBuffer writeByteBuffer = writeBuf.getByteBuffer();
        writeBuf.mapToByteBuffer();
        try {
            channel.write(writeByteBuffer);
            writeBuf.mapToByteArray();
            writeBuf.compact();
        } catch (IOException e) {
            Logger.error(name, "Failed to write to client", e.getMessage());
            // On a failed write the queued replies are dropped, so the position check below
            // releases write interest.
            writeBuf.clear();
        }
        writeBuf.mapToByteBuffer();
        if (writeBuf.position() == 0) {
            wantWrite(false);
        }
    }


    /**
     * Splits the input into lines and hands each to onLine(), a partial line is kept for the next read.
     */
    @Override
    public void onRead(ReadableByteChannel channel) {
        // Activity re-arms the timeout only if one is already scheduled, so a client whose timeout
        // is off stays off.
        if (mux.isScheduled(this)) {
            setTimeout();
        }
        ByteBuffer readByteBuffer = readBuf.getByteBuffer();
        readBuf.mapToByteBuffer();
        try {
            // A negative count is end of stream: the peer closed, so the client is shut down and
            // nothing is parsed.
            if (channel.read(readByteBuffer) < 0) {
                shutdown(this.channel);
                return;
            }
        } catch (IOException e) {
            shutdown(this.channel);
            return;
        }
        readBuf.mapToByteArray();
        readBuf.flip();

        // start marks the first byte of the current line. For "ls\r\nca" the newline leaves
        // position 4, so next is 4 and end is 3; byte 2 is CR, so end becomes 2 and onLine sees
        // "ls"; start then becomes 4, the loop ends on "ca" and compact keeps those two bytes for
        // the next read.
        int start = 0;
        while (readBuf.hasRemaining()) {
            if (readBuf.get() != '\n') {
                continue;
            }
            int next = readBuf.position();
            int end = next - 1;
            // end > start keeps a bare LF line from looking before its own start; a lone CR LF
            // becomes an empty line, which onLine ignores.
            if (end > start && readBuf.get(end - 1) == '\r') {
                end--;
            }
            // onLine sees only the window start..end, so the limit is saved and the scan can
            // resume over the rest of what was read.
            int holdLimit = readBuf.limit();
            readBuf.position(start);
            readBuf.limit(end);
            onLine(readBuf);
            if (this.channel == null) {
                // the line closed the client
                return;
            }
            readBuf.limit(holdLimit);
            readBuf.position(next);
            start = next;
        }
        // Everything before start has been handed out, so compacting from here keeps only the
        // unterminated tail.
        readBuf.position(start);
        readBuf.compact();
    }


    protected void onLine(ByteArray buf) {
        // Because the line is trimmed, " ls " matches, but "ls  -l" with two spaces goes to the
        // command path, and a lone "cd" falls through to a command named cd.
        String line = buf.getString(buf.remaining()).trim();

        if (line.equals("ls") || line.equals("list")) {
            write(cwd.getCurrentCommandList());
            write(CRLF);
        } else if (line.equals("ls -l") || line.equals("list -l")) {
            write(cwd.getCurrentCommandListWithHelp());
            write(CRLF);
        } else if (line.startsWith("cd ")) {
            String branchName = line.substring(3).trim();
            CommandTree branch;
            if (branchName.equals("..")) {
                branch = cwd.getParent();
            } else if (branchName.equals("/")) {
                branch = CommandTree.getRoot();
            } else {
                // A trailing slash is dropped, so "cd tools/" looks up the branch tools.
                if (branchName.endsWith("/")) {
                    branchName = branchName.substring(0, branchName.length() - 1);
                }
                branch = cwd.getBranch(branchName);
            }
            // A null branch from getBranch or getParent leaves cwd unchanged.
            if (branch == null) {
                write("OPS INTERFACE ERROR: Branch not found: " + branchName + CRLF);
            } else {
                cwd = branch;
                write(cwd.getPath() + CRLF);
            }
        } else if (line.length() != 0) {
            String[] words;
            try {
                // preprocessCmd can reject the line with IllegalArgumentException, and its message
                // is reported as the unknown variable; splitting on runs of white space puts the
                // command name first.
                words = Command.preprocessCmd(line).split("\\s+");
            } catch (IllegalArgumentException e) {
                write("OPS INTERFACE ERROR: Unknown variable: " + e.getMessage() + CRLF);
                return;
            }
            // A single word passes null rather than an empty array; "get a b" passes the name get
            // and the args [a, b].
            onCommand(cwd, words[0], words.length == 1 ? null : Arrays.copyOfRange(words, 1, words.length));
        }
    }


    protected void onCommand(CommandTree cmdTree, String cmdName, String[] args) {
        // An unknown name and a command that throws both answer with an error line and keep the
        // session open; the exception is also logged.
        Command cmd = cmdTree.findCommand(cmdName);

        if (cmd == null) {
            write("OPS INTERFACE ERROR: Command not found: " + cmdName + CRLF);
        } else {
            try {
                // The result is followed by CRLF, so every command reply ends with a line break.
                write(cmd.execute(args));
                write(CRLF);
            } catch (Exception e) {
                Logger.event(name, "Exception while processing cmd", cmdName, e);
                write("Exception while processing cmd " + cmdName + " " + e + CRLF);
            }
        }
    }
}
