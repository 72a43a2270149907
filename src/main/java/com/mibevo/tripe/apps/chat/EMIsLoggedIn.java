/*
 * Prints to standard output whether Eikon Messenger reports itself logged in, from one call to
 * EikonMessengerTools.isLoggedIn.
 */
package com.mibevo.tripe.apps.chat;

import com.mibevo.tripe.apps.rm.EikonMessengerTools;

public class EMIsLoggedIn {
	public static void main(String[] args) {
	     boolean loggedIn = EikonMessengerTools.isLoggedIn(); 
	     if(loggedIn) {
	         System.out.println("Eikon Messenger Is Logged In");
	     }else{
	    	 System.out.println("Eikon Messenger Is NOT Logged In");
	     }
	}
}
