/*
 * Unchecked exception carrying a message and, from the second constructor, a cause.
 */
package com.mibevo.tripe.network;

public class ConnectionException extends RuntimeException
{
    public ConnectionException(String s)
    {
        super(s);
    }

    public ConnectionException(String s, Exception e)
    {
        super(s, e);
    }

}
