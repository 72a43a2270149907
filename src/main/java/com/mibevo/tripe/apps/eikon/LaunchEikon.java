package com.mibevo.tripe.apps.eikon;

/**
 * LaunchEikon.java
 * 
 * This java main will launch Eikon using the RACE URL.  Assumes
 * that Eikon is installed on the machine.
 * 
 */

public class LaunchEikon
{
    public static void main(String[] args)
    {
        // Sends the link without calling installedOnMachine first.
        EikonTools.launchEikonFXPageViaRACELink();
    }
}
