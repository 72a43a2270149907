/*
 * Handles unsequenced data from one connected client on the server side of a soup session. The
 * first byte selects a ticket request or a cancel request handler, and any other byte goes to
 * onBadUnsequencedData. The handlers have empty bodies here.
 */
package com.mibevo.tripe.protocol.trap;

import com.mibevo.tripe.mux.Multiplexor;
import com.mibevo.tripe.network.AbstractTCPServer;
import com.mibevo.tripe.protocol.soup.SoupServerClient;
import com.mibevo.tripe.util.ByteArray;

import java.nio.channels.SocketChannel;

public class TrapServerClient extends SoupServerClient {
	
	// Listener Object
	public TrapServerListener listener;

	
	public TrapServerClient(Multiplexor mux, AbstractTCPServer parent, SocketChannel sc) {
		super(mux, parent, sc);
	}

	
	// Allows a TRAP Server Listener to be added to a TRAP Server Client
	public void setTrapServerListener(TrapServerListener listener) {
		// Stores the listener in the public field.
		this.listener = listener;
	}

	@Override
	public void onUnsequencedData(ByteArray ua) { 
		// Reads the command byte, so each handler gets the buffer after this read.
		byte command = ua.get();

		switch(command)
		{
		case TrapConstants.TRAP_COMMAND_TICKET_REQ:
			onTicketReq(ua);
			break; 
		case TrapConstants.TRAP_COMMAND_TICKET_CANCEL_REQ:
			onTicketCancelReq(ua);
			break; 
		// Unlike TrapClient, an unknown command is reported through a handler and not just
		// dropped.
		default:
			onBadUnsequencedData();
			break;
		}
	}

	
	public void onTicketReq(ByteArray readBuf) {

	}
	 
	public void onTicketCancelReq(ByteArray readBuf) {

	}
	 
	public void onBadUnsequencedData() {

	}
}
