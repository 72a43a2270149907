package com.mibevo.tripe.mux;

import java.nio.channels.ReadableByteChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Base of the classes that register a channel with the Multiplexor.
 * Every event does nothing here, so each subclass overrides only what it handles.
 */
public abstract class MultiplexorChannel implements MultiplexorListener
{
	/**
	 * Every event is a no-op here, so a listener registered for one kind of event can ignore the
	 * rest.
	 */
	public void onCallback(long timeNow)
	{
	}

	public void onAccept(ServerSocketChannel channel)
	{
	}

	public void onConnect(SocketChannel channel)
	{
	}

	/**
	 * Only onRead and onWrite may throw CoreIOException; the other events cannot throw checked
	 * exceptions.
	 */
	public void onRead(ReadableByteChannel channel) throws CoreIOException
	{
	}

	public void onWrite(WritableByteChannel channel) throws CoreIOException
	{
	}

	public void onReadTimeout(long timeNow)
	{
	}

	public void onTimeout(long timeNow)
	{
	}
}
