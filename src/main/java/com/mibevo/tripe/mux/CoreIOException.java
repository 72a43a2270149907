/*
 * Checked exception that listener read and write handlers may throw, optionally with a cause.
 */
package com.mibevo.tripe.mux;

public class CoreIOException extends Exception
{
	public CoreIOException()
	{
		super();
	}

	public CoreIOException(String s)
	{
		super(s);
	}

	public CoreIOException(String s, Exception e)
	{
		super(s, e);
	}
}
