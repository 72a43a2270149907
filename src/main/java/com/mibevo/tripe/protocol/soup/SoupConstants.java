/*
 * Defines the SOUP wire constants: one-byte message type codes, login reject codes and fixed field
 * sizes and offsets. It also holds connection state numbers, socket buffer sizes and two lookups
 * that turn a state or reject code into display text. Each offset is derived from the one before
 * it plus that field's size, so changing a size moves every later field.
 */
package com.mibevo.tripe.protocol.soup;

/**
 * Constants specific to the SOUP Protocol.
 * 
 */
public class SoupConstants {
  
  // incoming message protocol types
  public final static byte DEBUG_TYPE                               = '+';
  /**
   * Incoming and outgoing type codes are single ASCII letters (plus '+') compared as bytes, so
   * each code must stay distinct within its own direction.
   */
  public final static byte LOGIN_ACCEPTED_TYPE                      = 'A';
  public final static byte LOGIN_REJECTED_TYPE                      = 'J';
  public final static byte SEQUENCED_DATA_TYPE                      = 'S';
  public final static byte SERVER_HEARTBEAT_TYPE                    = 'H';
  public final static byte END_OF_SESSION_TYPE                      = 'Z';
  public final static byte CAUGHT_UP                                = 'C';
  public final static byte HANDSHAKE_REQ                            = 'X';
  public final static byte HANDSHAKE_ACK                            = 'F';
  
  // outgoing message protocols
  public final static byte LOGIN_REQUEST_TYPE                       = 'L';
  public final static byte UNSEQUENCED_DATA_TYPE                    = 'U';
  public final static byte CLIENT_HEARTBEAT_TYPE                    = 'R';
  public final static byte LOGOUT_REQUEST_TYPE                      = 'O';
  
  // reject reasons
  public final static byte LOGIN_REJECT_NOT_AUTHORIZED              = 'A';
  /**
   * Reject codes reuse letters that are also message types ('A' and 'S' as incoming types, 'L' as
   * the login request), so a byte means a reject reason only where a reject code is expected.
   */
  public final static byte LOGIN_REJECT_SESSION_NOT_AVAILABLE       = 'S';
  public final static byte LOGIN_REJECT_ALREADY_LOGGEDIN            = 'L';
  public final static byte LOGIN_REJECT_CLIENT_BLOCKED              = 'B';
  public final static byte LOGIN_REJECT_TOO_MANY_USERS              = 'M';
  
  // control message termination mark
  public final static byte TERMINATING_LINEFEED                     = '\n';
  
  // field sizes, offsets
  public final static int PACKET_LENGTH_OFFSET                      = 0;
  public final static int PACKET_LENGTH_SIZE                        = 2;

  /**
   * Chained header layout: length at 0 for 2 bytes, type at 2, session at 3 to 12, sequence number
   * at 13 to 22.
   */
  public final static int PACKET_TYPE_OFFSET                        = PACKET_LENGTH_OFFSET + PACKET_LENGTH_SIZE;
  public final static int PACKET_TYPE_SIZE                          = 1;
 
  public final static int SESSION_OFFSET                            = PACKET_TYPE_OFFSET + PACKET_TYPE_SIZE;
  public final static int SESSION_SIZE                              = 10;
  public final static int SEQUENCE_NUM_OFFSET                       = SESSION_OFFSET + SESSION_SIZE;
  public final static int SEQUENCE_NUM_SIZE                         = 10;
  
  /**
   * Unlike the header offsets above, these start at 1, not after the 2-byte length prefix:
   * username 1 to 32, password 33 to 64, requested session 65 to 74, requested sequence number 75
   * to 84.
   */
  public final static int USERNAME_OFFSET                           = 1;
  public final static int USERNAME_SIZE                             = 32;
  public final static int PASSWORD_OFFSET                           = USERNAME_OFFSET + USERNAME_SIZE;
  public final static int PASSWORD_SIZE                             = 32;
  public final static int REQUESTED_SESSION_OFFSET                  = PASSWORD_OFFSET + PASSWORD_SIZE;
  public final static int REQUESTED_SESSION_SIZE                    = 10;
  public final static int REQUESTED_SEQUENCE_NUM_OFFSET             = REQUESTED_SESSION_OFFSET + REQUESTED_SESSION_SIZE;
  public final static int REQUESTED_SEQUENCE_NUM_SIZE               = 10;
  
  // connection state
  public final static int STATE_NASCENT                             = 0;
  public final static int STATE_CONNECTED                           = 1;
  public final static int STATE_LOGIN                               = 2;
  public final static int STATE_RECOVERY                            = 3;
  public final static int STATE_CATCHUP                             = 4;
  public final static int STATE_RUNNING                             = 5;
  public final static int STATE_DONE                                = 6;
  public final static int STATE_DISCONNECTED                        = 7;
  public final static int STATE_REJECTED                            = 8;

  // socket settings
  public final static int RECEIVE_BUF                               = 128*1024;
  public final static int WRITE_BUF                                 = 128*1024;
  
  public final static int RECOVER_BUF                               = 1500;
  public final static int RETRY_TIME                                = 6000;
  
  /**
   * Returns the upper-case state name, or "UNKNOWN" for any number outside 0 to 8, so a negative
   * or unset state never throws.
   */
  public static String getStringState(int state) {
    switch (state) {
      case SoupConstants.STATE_NASCENT: return "NASCENT";
      case SoupConstants.STATE_CONNECTED: return "CONNECTED";
      case SoupConstants.STATE_LOGIN: return "LOGIN";
      case SoupConstants.STATE_RECOVERY: return "RECOVERY";
      case SoupConstants.STATE_CATCHUP: return "CATCHUP";
      case SoupConstants.STATE_RUNNING: return "RUNNING";
      case SoupConstants.STATE_DONE: return "DONE";
      case SoupConstants.STATE_DISCONNECTED: return "DISCONNECTED";
      case SoupConstants.STATE_REJECTED: return "REJECTED";
    }
    
    return "UNKNOWN";
  }

  /**
   * A byte reject code widens to an int with the same character value, so 'B' matches the blocked
   * case; any other value gives "UNKNOWN".
   */
  public static String getStringReject(int reject) {
    switch (reject) {
      case SoupConstants.LOGIN_REJECT_NOT_AUTHORIZED: return "Not Authorized";
      case SoupConstants.LOGIN_REJECT_SESSION_NOT_AVAILABLE: return "Session Unavailable";
      case SoupConstants.LOGIN_REJECT_ALREADY_LOGGEDIN: return "Already Logged In";
      case SoupConstants.LOGIN_REJECT_CLIENT_BLOCKED: return "Login Blocked";
      case SoupConstants.LOGIN_REJECT_TOO_MANY_USERS: return "Login Rejected, Too Many Users";
    }
    
    return "UNKNOWN";
  } 
}
