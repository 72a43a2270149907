/*
 * Reads messages from a soup connection and routes each one by its first byte to a per-command
 * handler method. The constructor registers the instance as a listener on itself, so each message
 * the connection delivers arrives in onMessage. The handler and session hooks here have empty
 * bodies.
 */
package com.mibevo.tripe.protocol.trap;

import com.mibevo.tripe.mux.Multiplexor;
import com.mibevo.tripe.ops.CommandTree;
import com.mibevo.tripe.protocol.soup.MessageListener;
import com.mibevo.tripe.protocol.soup.SoupConnection;
import com.mibevo.tripe.util.ByteArray;

public class TrapClient extends SoupConnection implements MessageListener {
	
	TrapClientListener listener;
	
	
	public TrapClient(Multiplexor mux, CommandTree cmds, String desc) {
		super(mux, cmds, desc);
		// Without this registration onMessage would never be called for this connection.
		addListener(this);
	}
	
	public void setTrapClientListener(TrapClientListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onMessage(ByteArray msg) {
		
		// Reads the command byte before dispatch. A byte that matches no case falls through the
		// switch and is ignored without any error.
		switch(msg.get()) {
		case TrapConstants.TRAP_COMMAND_TICKET_ACK:
			onTicketAck(msg);
			break;
		case TrapConstants.TRAP_COMMAND_TICKET_REJ:
			onTicketRej(msg);
			break;
		case TrapConstants.TRAP_COMMAND_TICKET_CANCEL_ACK:
			onTicketCancelAck(msg);
			break;
		case TrapConstants.TRAP_COMMAND_TICKET_CANCEL_REJ:
			onTicketCancelRej(msg);
			break;
		case TrapConstants.TRAP_COMMAND_EXECUTION:
			onTicketExecution(msg);
			break;
		}

	}

	@Override
	public void onStartOfSession(String sess) {}

	@Override
	public void onEndOfSession(String sess) {}

	@Override
	public void onRecovered() {}

	@Override
	public void onTimeout() {}

	@Override
	public String getName() {
		return "TrapClient";
	}
	
	public void onTicketAck(ByteArray msg) {}
	public void onTicketRej(ByteArray msg) {}
	public void onTicketCancelAck(ByteArray msg) {}
	public void onTicketCancelRej(ByteArray msg) {}
	public void onTicketExecution(ByteArray msg) {}
}
