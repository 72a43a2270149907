/*
 * Unchecked exception raised for malformed connection strings and invalid parameter values.
 */
package com.mibevo.tripe.network;

public class CoreURLException extends RuntimeException
{
    public CoreURLException()
    {
    }

    public CoreURLException(String s)
    {
        super(s);
    }

    public CoreURLException(String s, Exception e)
    {
        super(s, e);
    }

}
