/*
 * Receives what a multiplexor dispatches: one readiness event per selection pass for accept,
 * connect, read or write, deadline expiry through onTimeout, and queued callbacks inherited from
 * CallbackListener.
 */
package com.mibevo.tripe.mux;

import java.nio.channels.ReadableByteChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;

public interface MultiplexorListener extends CallbackListener
{
	void onAccept(ServerSocketChannel channel);

	void onConnect(SocketChannel channel);

	void onRead(ReadableByteChannel channel) throws CoreIOException;

	void onWrite(WritableByteChannel channel) throws CoreIOException;

	void onReadTimeout(long timeNow);

	void onTimeout(long timeNow);
}
