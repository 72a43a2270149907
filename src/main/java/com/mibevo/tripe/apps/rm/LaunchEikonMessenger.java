package com.mibevo.tripe.apps.rm;

/**
 * LaunchEikonMessenger.java
 * 
 * This java main will launch Eikon Messenger.  Assumes
 * that Eikon Messenger is installed on the machine.
 * 
 */

public class LaunchEikonMessenger
{
    public static void main(String[] args)
    {
        // The result is ignored; false covers non-Windows, already running, or missing registry
        // values.
        EikonMessengerTools.launchReutersMessenger();
    }
}
