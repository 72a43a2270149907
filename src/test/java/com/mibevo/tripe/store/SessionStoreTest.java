/*
 * Walks one SessionStore through its lifecycle in a temporary directory: create, attach a
 * listener, put and get messages, end the session, reopen it from disk, then rename and delete its
 * files. The put and get helpers share a 64-byte buffer that is cleared before each use.
 */
package com.mibevo.tripe.store;

import com.mibevo.tripe.util.ByteArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SessionStoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ByteArray buf = ByteArray.allocate(64);

    /**
     * store.put returns the stored length, not the sequence number, so "one" returns 3. The flip
     * makes the store read from 0 to the end of the text.
     */
    private int put(SessionStore store, String text) throws Exception {
        buf.clear();
        buf.putString(text);
        buf.flip();
        return store.put(buf);
    }

    /**
     * store.get fills the buffer and returns the message length. The result reads as
     * "length:text", so a sequence past the last message gives "0:".
     */
    private String get(SessionStore store, int seq) throws Exception {
        buf.clear();
        int size = store.get(seq, buf);
        buf.flip();
        return size + ":" + buf.getString(buf.remaining());
    }

    @Test
    public void createPutGetReopenRenameDelete() throws Exception {
        String dir = folder.getRoot().getPath();
        final List<String> heard = new ArrayList<String>();
        SessionStore store = new SessionStore();
        assertTrue(store.create("S1", dir));
        store.addListener(new SessionListener() {
            public void onStartOfSession() { heard.add("start"); }
            public void onEndOfSession() { heard.add("end"); }
            public void onStartOfDay() { }
            public void onEndOfDay() { }
            public void onMessagesFlushed() { }
            public void onMessageAdded(int seq, ByteArray msg) { heard.add(seq + " " + msg.getString(msg.remaining())); }
        });

        assertEquals(3, put(store, "one"));
        assertEquals(5, put(store, "three"));
        assertEquals(2, store.count());
        assertEquals("3:one", get(store, 1));
        assertEquals("5:three", get(store, 2));
        assertEquals("0:", get(store, 3));
        buf.clear();
        // getStore also reports the 3 bytes of message 1.
        assertEquals(3, store.getStore(1, buf));
        assertTrue(store.exists("S1", dir));
        // The listener shows this as sequence 3, after the two earlier puts.
        assertEquals(2, put(store, "on"));
        // Ending the session notifies listeners with "end" and resets this instance's count to 0.
        // The messages stay on disk, so a reopened store counts 3.
        store.onEndOfSession();
        assertEquals(Arrays.asList("1 one", "2 three", "3 on", "end"), heard);
        assertEquals(0, store.count());

        SessionStore reopened = new SessionStore();
        assertTrue(reopened.open("S1", dir, false));
        assertEquals(3, reopened.count());
        // The reopened store continues the numbering, so "go" becomes message 4.
        assertEquals(2, put(reopened, "go"));
        assertEquals("5:three", get(reopened, 2));
        assertEquals("2:go", get(reopened, 4));
        reopened.close();

        SessionStore files = new SessionStore();
        // Renaming a session that doesn't exist returns false and changes nothing.
        assertFalse(files.rename("S0", "S2", dir));
        assertTrue(files.rename("S1", "S2", dir));
        assertFalse(files.exists("S1", dir));
        assertTrue(files.exists("S2", dir));
        assertTrue(files.delete("S2", dir));
        assertFalse(files.exists("S2", dir));
        // create returns false when the target directory doesn't exist.
        assertFalse(files.create("S3", dir + "/missing"));
    }
}
