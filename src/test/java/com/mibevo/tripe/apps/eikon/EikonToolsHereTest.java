/*
 * Calls each helper that would query the registry, running processes or the shell, and expects
 * false or null from every one.
 */
package com.mibevo.tripe.apps.eikon;

import com.mibevo.tripe.apps.chat.ChatMaker;
import com.mibevo.tripe.apps.rm.EikonMessengerTools;
import com.mibevo.tripe.os.OS;
import com.mibevo.tripe.os.WinRegistry;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeFalse;

/**
 * Without Windows and Eikon the tools take their own path to a plain "no".
 */
public class EikonToolsHereTest {

    @Test
    public void toolsAnswerNotInstalledNotRunningAndFailed() throws Exception {
        // Skipped rather than failed on Windows, where the answers depend on the machine.
        assumeFalse(OS.isWindows());

        assertFalse(EikonTools.installedOnMachine());
        assertFalse(EikonTools.isRunningOnMachine());
        // This call only has to return without throwing.
        EikonTools.launchEikonFXPageViaRACELink();

        // Null because readString returns before running reg when the OS is not Windows.
        assertNull(WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER, EikonMessengerTools.registryEikonMessenger, "version"));
        assertFalse(EikonMessengerTools.installedOnMachine());
        assertFalse(EikonMessengerTools.isRunningOnMachine());
        assertFalse(EikonMessengerTools.isLoggedIn());
        assertFalse(EikonMessengerTools.showMessenger());
        assertFalse(EikonMessengerTools.launchReutersMessenger());

        // Built from a token alone, this ChatMaker also reports nothing installed and starts no
        // conversation.
        ChatMaker chat = new ChatMaker("token");
        assertFalse(chat.isEikonInstalled());
        assertFalse(chat.startConversation("someone"));
    }
}
