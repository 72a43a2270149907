/*
 * Holds a session name in two forms: a String and a fixed 10-byte array that is written to and
 * compared against wire messages. setSession accepts names of 1 to 10 characters and updates both
 * forms. Otherwise it logs, returns false and leaves the old name. clearSession sets the String to
 * null and fills the bytes with spaces, and isEmpty depends only on the String.
 */
package com.mibevo.tripe.store;

import com.mibevo.tripe.logging.Logger;
import com.mibevo.tripe.util.ByteArray;
import com.mibevo.tripe.util.ByteUtils;

public class Session {
    public final int SESSION_LEN = 10;
    private final byte[] session = new byte[SESSION_LEN];
    private String sessionString;

    public Session() {
    }

    public Session(String init) {
        if (init != null) {
            // A null init leaves the session unset, so isEmpty stays true.
            setSession(init);
        }
    }

    public String getSession() {
        return sessionString;
    }

    public byte[] getByteSession() {
        // Returns the internal array, not a copy, so writes by a caller change this session's
        // bytes.
        return session;
    }

    public void clearSession() {
        // After this, isEmpty is true and toString reports UNKNOWN.
        sessionString = null;

        for (int i = 0; i < SESSION_LEN; i++) {
            session[i] = (byte) ' ';
        }
    }

    public boolean isEmpty() {
        if (sessionString == null) {
            return true;
        }
        return false;
    }

    public boolean isSession(final byte[] responseSession)
    {
        // Shorter arrays are rejected before the compare, so arrayCompare never reads past their
        // end. Longer arrays are matched only on their first 10 bytes; for example, a 12-byte
        // array whose first 10 bytes match returns true.
        if (responseSession == null || responseSession.length < SESSION_LEN) {
            return false;
        }

        if (ByteUtils.arrayCompare(session, 0, responseSession, 0, SESSION_LEN) != 0) {
            return false;
        }
        return true;
    }
    
    public void writeSession(ByteArray bb) {
        ByteUtils.putString(bb, session, 0, SESSION_LEN);
    }

    public boolean setSession(String sess) {
        // An empty or null name is rejected and the existing name is kept.
        if (sess == null || sess.length() <= 0) {
            Logger.error("Unable to set the session");
            return false;
        }

        // For example, an 11-character name fails here and neither the String nor the bytes
        // change.
        if (sess.length() > SESSION_LEN) {
            Logger.error("Session name too long:", sess, "Should be", SESSION_LEN, "chars max");
            return false;
        }
        sessionString = sess;
        ByteUtils.putString(session, 0, sess, SESSION_LEN);
        return true;
    }

    public String toString() {
        if (sessionString == null) {
            return "UNKNOWN";
        } else
            return sessionString;
    }
}
