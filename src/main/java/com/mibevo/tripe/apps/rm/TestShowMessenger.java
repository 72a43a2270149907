package com.mibevo.tripe.apps.rm;

/**
 * TestShowMessenger.java
 * 
 * This java main will Show Messenger.  Assumes
 * that Eikon Messenger is running on the machine.
 * 
 */

public class TestShowMessenger
{
    public static void main(String[] args)
    {
    	try
    	{
    		// showMessenger catches its own send errors, so false, not an exception, is the usual
    		// failure.
    		boolean result = EikonMessengerTools.showMessenger();
	        if(result)
	        {
	        	System.out.println( "Show Messenger invoked" );
	        } 
	        else 
	        {
	        	System.out.println( "Show Messenger failed" );
	        }
    	}
    	catch(Exception e)
    	{
    		System.out.println( "Show Messenger failed due to an exception: " + e.getMessage() );
    	}
    }
}
