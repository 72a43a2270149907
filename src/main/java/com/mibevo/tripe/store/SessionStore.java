/*
 * Links a Session name to an append-only VariableRecordStore and passes session events on to
 * SessionListeners. put and get need a store from create or open. onEndOfSession closes that store
 * and clears the name. Each put the store accepts goes to every listener with its new sequence
 * number. File operations come in pairs: one takes a base directory, and the other reads it from
 * the CORE_FILE_PATH system property.
 */
package com.mibevo.tripe.store;

import com.mibevo.tripe.logging.Logger;
import com.mibevo.tripe.util.ByteArray;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SessionStore {

    /**
     * Static, so every instance shares it. status() resets its length before each use.
     */
    private static StringBuilder sb = new StringBuilder(128); // Used in status()
    private Session session;
    private VariableRecordStore store;
    private boolean active;
    /**
     * Listeners are notified in the order they were added.
     */
    private final ArrayList<SessionListener> listeners;

    public SessionStore() {
        store = null;
        session = new Session();
        active = false;

        listeners = new ArrayList<SessionListener>();
    }

    public void addListener(SessionListener listener) {
        listeners.add(listener);
        // Let the newly added listener know about the session
        if (active) {
            // A listener added during an active session gets onStartOfSession at once, so it does
            // not miss the start.
            listener.onStartOfSession();
        }
    }

    public boolean removeListener(SessionListener listener) {
        return listeners.remove(listener);
    }

    public void flushListeners() {
        int numListeners = listeners.size();

        for (int i = 0; i < numListeners; i++) {
            SessionListener listener = listeners.get(i);
            listener.onMessagesFlushed();
        }
    }

    public void onStartOfSession(String sessionName) throws IOException {
        onStartOfSession(sessionName, false);
    }

    /**
     * active is set and listeners are notified even if setSession rejects the name; in that case
     * the previous name stays. checkSession is not read.
     */
    public void onStartOfSession(String sessionName, boolean checkSession) throws IOException {
        active = true;
        session.setSession(sessionName);

        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            SessionListener listener = listeners.get(i);
            listener.onStartOfSession();
        }
    }

    public void onEndOfSession() {
        active = false;
        // Listeners run before the store is closed and the name cleared, so during onEndOfSession
        // they can still read both.
        int numListeners = listeners.size();
        for (int i = 0; i < numListeners; i++) {
            SessionListener listener = listeners.get(i);
            listener.onEndOfSession();
        }

        if (store != null) {
            store.close();
            store = null;
        }
        session.clearSession();
    }

    public void onStartOfDay() {
        int numListeners = listeners.size();
        for (int i = 0; i < numListeners; i++) {
            SessionListener listener = listeners.get(i);
            listener.onStartOfDay();
        }
    }

    public void onEndOfDay() {
        int numListeners = listeners.size();
        for (int i = 0; i < numListeners; i++) {
            SessionListener listener = listeners.get(i);
            listener.onEndOfDay();
        }
    }

    /**
     * Sequence numbers start at 1 and store indexes at 0, so sequence 1 reads record 0. The buffer
     * is cleared first, and the method needs an open store.
     */
    public int getStore(int seqNum, ByteArray buf) {
        buf.clear();
        return store.get(seqNum - 1, buf);
    }

    public Session getSessionObject() {
        return session;
    }

    public String getSession() {
        return session.getSession();
    }

    public byte[] getByteSession() {
        return session.getByteSession();
    }

    public int count() {
        // Returns 0 when there is no store. After close() the store object is kept, and its count
        // is reset to 0.
        if (store == null) {
            return 0;
        }
        return store.getNumRecords();
    }

    public boolean isActive() {
        return active;
    }

    public boolean matches(byte[] responseSession) {
        if (session.isSession(responseSession) == false) {
            return false;
        }
        return true;
    }

    /**
     * The position and limit are saved so the caller's buffer looks unchanged after the store
     * write and the listener calls.
     */
    public int put(ByteArray bb) throws IOException {
        int pos = bb.position();
        int limit = bb.limit();

        // No store yields 0, the same result as a failed write.
        if (store == null) {
            Logger.error("Session Store is NULL, unable to put message.");
            return 0;
        }
        //The store returns a 0 for NOT put Success
        int result = store.put(bb);
        if (result == 0) {
            Logger.error("Session Store unable to put a message");
            return 0;
        }

        //Notify listeners a message was added
        int seq = store.getNumRecords();
        int numListeners = listeners.size();
        for (int i = 0; i < numListeners; i++) {
            SessionListener listener = listeners.get(i);
            listener.onMessageAdded(seq, bb);

            // The view is restored after each listener, so the next listener sees the same bytes
            // even if one moves the position.
            bb.limit(limit);
            bb.position(pos);
        }

        // Restores the view again, which covers the case of no listeners. The return value is the
        // number of bytes written.
        bb.limit(limit);
        bb.position(pos);
        return result;
    }

    public int get(int seq, ByteArray bb) throws IOException {
        // Unlike getStore, the buffer is not cleared: the record is copied at its current position
        // and needs room from there to capacity.
        return store.get(seq - 1, bb);
    }

    public void flush() throws IOException {
        store.flush();
    }

    public boolean exists(String name, String baseDir) {
        // A temporary store is used, so the open store field is not touched.
        VariableRecordStore store = new VariableRecordStore();
        File file = new File(baseDir);
        return store.exists(name, file);
    }

    public boolean create(String name, String baseDir) {
        // The current store is closed before being replaced. create removes any existing files of
        // that name.
        close();
        store = new VariableRecordStore();
        File file = new File(baseDir);
        return store.create(name, file);
    }

    public boolean open(String name, String baseDir, boolean clearDataFile) {
        // With clearDataFile, both files are deleted and then opened again empty, so the count
        // becomes 0. Otherwise the count comes from the existing index length.
        close();
        store = new VariableRecordStore();
        File file = new File(baseDir);

        if (clearDataFile) {
            store.delete(name, file);
        }

        return store.open(name, file);
    }

    public boolean rename(String fromName, String toName, String baseDir) {
        // A temporary store again; renaming the files of an open store does not update this
        // object.
        VariableRecordStore store = new VariableRecordStore();
        File file = new File(baseDir);

        return store.rename(fromName, toName, file);
    }

    public boolean delete(String name, String baseDir) {
        VariableRecordStore store = new VariableRecordStore();
        File file = new File(baseDir);

        return store.delete(name, file);
    }

    public boolean exists(String name) throws IOException {
        // get the base file path from the system
        String baseDir = System.getProperty("CORE_FILE_PATH", File.separator);
        return exists(name, baseDir);
    }

    public boolean open(String name, boolean clearDataFile) throws IOException {
        // get the base file path from the system
        String baseDir = System.getProperty("CORE_FILE_PATH", File.separator);
        return open(name, baseDir, clearDataFile);
    }

    public boolean delete(String name) throws IOException {
        // get the base file path from the system
        String baseDir = System.getProperty("CORE_FILE_PATH", File.separator);
        return delete(name, baseDir);
    }

    public boolean rename(String fromName, String toName) throws IOException {
        // get the base file path from the system
        String baseDir = System.getProperty("CORE_FILE_PATH", File.separator);
        return rename(fromName, toName, baseDir);
    }

    public boolean create(String name) throws IOException {
        // get the base file path from the system
        String baseDir = System.getProperty("CORE_FILE_PATH", File.separator);
        return create(name, baseDir);
    }

    /**
     * Returns false when there is no store. The field still points to the closed store afterwards.
     */
    public boolean close() {
        if (store != null) {
            return store.close();
        }
        return false;
    }

    public VariableRecordStore getStore() {
        return store;
    }

    /**
     * For example, "Session: ABC Active: T Valid: T Count: 3 Listeners: 2". The listener count is
     * printed only when a store is present, and "Session: null" appears when no name is set.
     */
    public void status(StringBuilder sb) {
        sb.append("Session: ").append(session.getSession());
        sb.append(" Active: ");

        if (active) {
            sb.append('T');
        } else {
            sb.append('F');
        }

        if (store == null) {
            sb.append(" Store: NULL");
        } else {
            sb.append(" Valid: ");
            if (store.isStoreValid()) {
                sb.append('T');
            } else {
                sb.append('F');
            }
            sb.append(" Count: ").append(store.getNumRecords());
            sb.append(" Listeners: ").append(listeners.size());
        }
    }

    public String status() {
        sb.setLength(0);
        status(sb);
        // toString returns a new String, so later reuse of the shared builder does not change it.
        return sb.toString();
    }

    public String toString() {
        return status();
    }
}
