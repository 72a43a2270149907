/*
 * Callbacks for ticket acknowledgements, rejections with a reason byte, cancel results and
 * executions, each keyed by ticket id.
 */
package com.mibevo.tripe.protocol.trap;

public interface TrapClientListener {

	void onTicketAck(String ticketId, String orderId);
	void onTicketReject(String ticketId, byte reason);
	void onTicketCancelAck(String ticketId);
	void onTicketCancelReject(String ticketId, byte reason);
	void onTicketExecution(String ticketId, String spotId, String FXAId);
}
