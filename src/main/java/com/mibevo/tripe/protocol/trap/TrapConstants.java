/*
 * Single-byte ASCII codes for the TRAP protocol. The command codes are the first byte of each
 * message: TrapClient dispatches on the ack, reject and execution codes, and TrapServerClient
 * dispatches on the two request codes. Some values repeat across groups, so a byte's meaning
 * depends on where it appears.
 */
package com.mibevo.tripe.protocol.trap;

public class TrapConstants
{

	//////////////////////////////////////////////////////////////////////////////
	//
	// Trap Protocol Constants
	//
	//////////////////////////////////////////////////////////////////////////////
	public static final byte TRAP_COMMAND_TICKET_REQ        =   'T';
	/**
	 * Acks and rejects of a cancel use the same letters as ticket acks and rejects but in lower
	 * case ('a' against 'A', 'j' against 'J'), so comparisons must be case-sensitive.
	 */
	public static final byte TRAP_COMMAND_TICKET_ACK        =   'A';
	public static final byte TRAP_COMMAND_TICKET_REJ        =   'J';
	public static final byte TRAP_COMMAND_TICKET_CANCEL_REQ =   'C';
	public static final byte TRAP_COMMAND_TICKET_CANCEL_ACK =   'a';
	public static final byte TRAP_COMMAND_TICKET_CANCEL_REJ =   'j';
	public static final byte TRAP_COMMAND_EXECUTION         =   'E';

	//////////////////////////////////////////////////////////////////////////////
	//
	// Trap Protocol Fields
	//
	//////////////////////////////////////////////////////////////////////////////
	public static final byte TARGET_SCREEN_QUICKTRADE    = 'Q';
	/**
	 * 'T' is also TRAP_COMMAND_TICKET_REQ and DIRECTION_TWO_WAY.
	 */
	public static final byte TARGET_SCREEN_TRADECAPTURE  = 'T';
	public static final byte TARGET_SCREEN_POMS          = 'P';


	public static final byte DEAL_TYPE_SPOT              = 'S';
	public static final byte DEAL_TYPE_FORWARD           = 'F';
	/**
	 * 'P' repeats TARGET_SCREEN_POMS, and DEAL_TYPE_SPOT 'S' equals DIRECTION_SELL.
	 */
	public static final byte DEAL_TYPE_SWAP              = 'P';

	public static final byte DIRECTION_BUY               = 'B';
	public static final byte DIRECTION_SELL              = 'S';

	/**
	 * The two-leg directions differ from plain BUY and SELL only by case: 'b' against 'B' and 's'
	 * against 'S'.
	 */
	public static final byte DIRECTION_TWO_WAY           = 'T';
	public static final byte DIRECTION_BUY_SELL          = 'b';
	public static final byte DIRECTION_SELL_BUY          = 's';


}
