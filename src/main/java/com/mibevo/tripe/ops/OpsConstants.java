/*
 * Shared single-byte operation codes, each a printable ASCII character, plus string names for
 * volume and depo requests, saves and loads.
 */
package com.mibevo.tripe.ops;

public interface OpsConstants {
    byte SET_ACTIVE = 'A';
    byte CLOSE = 'c';
    byte CANCEL = 'C';
    byte CANCEL_ACK = 'c';
    byte DISABLE = 'D';
    byte ENABLE = 'E';
    byte FILL = 'f';
    byte CALCULATE = 'F';
    byte GW_STATUS = 'g';
    byte SET_INBOUND_SEQ = 'I';
    byte LOAD = 'L';
    byte MODIFY = 'M';
    byte MODIFY_ACK = 'm';
    byte MODIFY_REJ = 'n';
    byte ORDER_REJ = 'N';
    byte OPEN = 'o';
    byte SET_OUTBOUND_SEQ = 'O';
    byte PRIMARY = 'p';
    byte ROLL = 'r';
    byte REMOVE = 'R';
    byte STANDBY = 's';
    byte START = 'S';
    byte DUMP = 'U';
    byte END = 'X';
    byte CANCEL_REJ = 'x';
    byte REQUEST = 'Q';
    byte DESTROY = 'z';
    /**
     * UNKNOWN is the space character, so it differs from every letter code above.
     */
    byte UNKNOWN = ' ';

    String VOL_REQUEST = "volRequest";
    String VOL_SAVE = "volSave";
    String DEPO_REQUEST = "depoRequest";
    String DEPO_SAVE = "depoSave";
    String VOL_LOAD = "volLoad";
    String DEPO_LOAD = "depoLoad";
}
