/*
 * Receives a single queued notification along with the multiplexor's cached clock time.
 */
package com.mibevo.tripe.mux;

public interface CallbackListener
{
	void onCallback(long timeNow);
}
