/*
 * Callbacks that SessionStore fires for session and day boundaries, flushes, and each stored
 * message.
 */
package com.mibevo.tripe.store;

import com.mibevo.tripe.util.ByteArray;

public interface SessionListener {
	void onStartOfSession();
	void onEndOfSession();
	void onStartOfDay();
	void onEndOfDay();
	void onMessagesFlushed();
	void onMessageAdded(int sequenceNum, ByteArray msg);
}
