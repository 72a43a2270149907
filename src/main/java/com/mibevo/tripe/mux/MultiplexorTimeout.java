/*
 * Base listener that holds a multiplexor and a period so a subclass can arm, re-arm or clear its
 * own timeout, leaving onTimeout for the subclass and every other handler as a no-op. Until a
 * multiplexor is set, schedule, unschedule, cancel and clear have no effect and isScheduled
 * reports false.
 */
package com.mibevo.tripe.mux;

import java.nio.channels.ReadableByteChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;

public abstract class MultiplexorTimeout implements MultiplexorListener
{
	protected Multiplexor theMux;
	/**
	 * Milliseconds; calling schedule with zero or less clears any pending timeout rather than
	 * arming one.
	 */
	protected int timeout = 0;

	public MultiplexorTimeout() {}

	public MultiplexorTimeout(Multiplexor m, int t)
	{
		theMux = m;
		timeout = t;
	}

	public MultiplexorTimeout(Multiplexor m)
	{
		theMux = m;
	}

	public void setMux(Multiplexor m)
	{
		theMux = m;
	}

	public void setTimeout(int t)
	{
		timeout = t;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setMux(Multiplexor m, int t)
	{
		theMux = m;
		timeout = t;
	}

	public void schedule()
	{
		if (theMux != null)
		{
			// Re-arming restarts the countdown from the multiplexor's cached time.
			theMux.setTimeout(this, timeout);
		}
	}

	public boolean isScheduled()
	{
		if (theMux == null)
		{
			return false;
		}
		return theMux.isScheduled(this);
	}

	public void unschedule()
	{
		if (theMux != null)
		{
			theMux.setTimeout(this, 0);
		}
	}

	public void cancel()
	{
		if (theMux != null)
		{
			theMux.setTimeout(this, 0);
		}
	}

	public void clear()
	{
		if (theMux != null)
		{
			theMux.setTimeout(this, 0);
		}
	}

	public void onCallback(long timeNow)
	{
	}

	public void onAccept(ServerSocketChannel channel)
	{
	}

	public void onConnect(SocketChannel channel)
	{
	}

	public void onRead(ReadableByteChannel channel) throws CoreIOException
	{
	}

	public void onWrite(WritableByteChannel channel) throws CoreIOException
	{
	}

	public void onReadTimeout(long timeNow)
	{
	}
}
