/*
 * TCP ops server that hands each accepted socket to an OpsTextClient. Disconnected clients are
 * reused, and main serves the static root command tree on a fixed port.
 */
package com.mibevo.tripe.ops;

import com.mibevo.tripe.mux.Multiplexor;
import com.mibevo.tripe.network.AbstractTCPServer;
import com.mibevo.tripe.network.CoreURL;
import com.mibevo.tripe.network.ServerClient;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public class OpsTextServer extends AbstractTCPServer {


    public OpsTextServer(Multiplexor mux, CommandTree tree) {
        super(mux, tree, "OpsTextServer");
    }


    @Override
    public ServerClient getServerConnection(SocketChannel channel) {
        OpsTextClient client = (OpsTextClient) freePool.poll();
        // A null from the pool means no disconnected client is free for reuse.
        if (client == null) {
            client = new OpsTextClient(mux, this, channel);
        } else {
            client.setChannel(channel);
        }
        return client;
    }


    @Override
    public void onServerClientDisconnect(ServerClient client) {
        super.onServerClientDisconnect(client);
        // Runs after the superclass handling, so the client's own state is reset only once that
        // handling is done.
        client.clear();
    }


    @Override
    public void onNewClient(ServerClient client) {
        OpsTextClient otc = (OpsTextClient) client;
        // Starts the client's timeout as soon as it is accepted.
        otc.setTimeout();
    }
    
    public static void main(String[] args) {
        Multiplexor mux;
        
        try {
            mux = new Multiplexor();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        
        CommandTree tree = CommandTree.getRoot(); 
        OpsTextServer server = new OpsTextServer(mux, tree);
        
        // Listens on all interfaces, port 1601.
        CoreURL url = new CoreURL("text://0.0.0.0:1601");
        
        server.setURL(url);
        
        if (server.initServer()) {
            // The multiplexor loop starts only if the server set itself up.
            mux.start();
        }
    }
}
