package com.mibevo.tripe.ops;

import com.mibevo.tripe.mux.Multiplexor;
import com.mibevo.tripe.network.AbstractTCPServer;
import com.mibevo.tripe.network.ServerClient;

import java.nio.channels.SocketChannel;

/**
 * OpsCmdServer is a variation on OpsTextServer that is easier to use from the command line:
 * a client sends a command, receives the resultant output, and the connection is then closed.
 *
 */
public class OpsCmdServer extends AbstractTCPServer {

    public OpsCmdServer(Multiplexor mux, CommandTree tree) {
        super(mux, tree, "OpsCmdServer");
    }

    public OpsCmdServer(Multiplexor mux, CommandTree tree, String serverName) {
        super(mux, tree, serverName);
    }

    @Override
    public ServerClient getServerConnection(SocketChannel channel) {
        // Pooled clients are reused with the new channel; a fresh client is built only when the
        // pool is empty.
        OpsCmdClient client = (OpsCmdClient) freePool.poll();
        if (client == null) {
            client = new OpsCmdClient(mux, this, channel);
        } else {
            client.setChannel(channel);
        }
        return client;
    }

    @Override
    public void onNewClient(ServerClient client) {
    }

    @Override
    public void onServerClientDisconnect(ServerClient client) {
        // Disconnected clients go back to the pool for the next connection.
        freePool.addLast(client);
    }

    @Override
    public void onConnect() {
        readTO.schedule();
    }

    @Override
    public void onReadTimeout(long timeNow) {
        // stop() is told whether a retry follows, and a retry is scheduled only in that case.
        stop(getRetryConnection());

        if (getRetryConnection()) {
            retryTO.schedule();
        }
    }

    @Override
    public void onDisconnect() {

    }
}
