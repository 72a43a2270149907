/*
 * Checks which EikonGateway actions ChatMaker takes for each machine state and LaunchPriority,
 * using Machine, a gateway whose installed, running and signed-on flags are set by the test and
 * whose action calls are recorded in order as strings. Each test compares that record, or
 * ChatMaker's boolean answers, after a call, so an extra or missing gateway step shows up as a
 * changed list.
 */
package com.mibevo.tripe.apps.chat;

import com.mibevo.tripe.apps.chat.ChatMaker.LaunchPriority;
import com.mibevo.tripe.apps.chat.exception.NullEikonGatewayException;
import com.mibevo.tripe.apps.chat.exception.NullTokenMakerListener;
import com.mibevo.tripe.apps.chat.token.TokenMaker;
import com.mibevo.tripe.apps.chat.token.TokenMakerListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ChatMakerTest {

    /** An EikonGateway whose machine is set by the test and which records what it is asked to do. */
    static class Machine implements EikonGateway {
        /**
         * isMessengerLoggedIn and isMessengerSignedOn both read signedOn.
         */
        boolean desktopInstalled, desktopRunning, messengerInstalled, messengerRunning, signedOn;
        /**
         * Only the action methods record; queries leave no trace, so the lists show actions alone.
         */
        final List<String> calls = new ArrayList<String>();

        public boolean isDesktopInstalledOnMachine() { return desktopInstalled; }
        public boolean isDesktopRunning() { return desktopRunning; }
        public void launchDesktop() { calls.add("launchDesktop"); }
        public void launchDesktopMessenger() { calls.add("launchDesktopMessenger"); }
        public boolean isMessengerInstalledOnMachine() { return messengerInstalled; }
        public boolean isMessengerRunning() { return messengerRunning; }
        public boolean isMessengerLoggedIn() { return signedOn; }
        public void launchMessenger() { calls.add("launchMessenger"); }
        public boolean bringToFrontMessenger() { calls.add("bringToFront"); return true; }
        public boolean performSSO(String token) { calls.add("sso " + token); return true; }
        public void performAAAsso(String token) { calls.add("aaa " + token); }
        public boolean isMessengerSignedOn() { return signedOn; }
        public void startConversation(String user, boolean withDesktop) { calls.add("talk " + user + " " + withDesktop); }
        public void searchDirectory(String text, boolean withDesktop) { calls.add("search " + text + " " + withDesktop); }
    }

    /**
     * Every instance gets the token sso-token, which is why it appears in the expected sso
     * entries.
     */
    private static ChatMaker chat(Machine machine, LaunchPriority priority) throws Exception {
        ChatMaker chat = new ChatMaker(machine, "sso-token");
        chat.setLaunchPriority(priority);
        return chat;
    }

    @Test
    public void eachLaunchPriorityTriesItsOrder() throws Exception {
        Machine both = new Machine();
        both.desktopInstalled = both.messengerInstalled = true;
        // With both installed and nothing running, desktop first launches only the desktop
        // messenger, with no sign-on.
        assertTrue(chat(both, LaunchPriority.LAUNCH_EIKON_DESKTOP_FIRST).launchEikonChat());
        assertEquals("[launchDesktopMessenger]", both.calls.toString());
        both.calls.clear();
        // Messenger first launches the standalone messenger, signs on with the constructor token
        // and raises it, and isDesktop stays false.
        ChatMaker messengerFirst = chat(both, LaunchPriority.LAUNCH_EIKON_MESSENGER_FIRST);
        assertTrue(messengerFirst.launchEikonChat());
        assertEquals("[launchMessenger, sso sso-token, bringToFront]", both.calls.toString());
        assertFalse(messengerFirst.isDesktop());

        Machine desktopOnly = new Machine();
        desktopOnly.desktopInstalled = true;
        // Without a messenger, the messenger-first order falls back to the desktop, and isDesktop
        // reports it.
        ChatMaker fallsBack = chat(desktopOnly, LaunchPriority.LAUNCH_EIKON_MESSENGER_FIRST);
        assertTrue(fallsBack.launchEikonChat());
        assertTrue(fallsBack.isDesktop());

        Machine messengerOnly = new Machine();
        // A running, signed-on messenger is only brought to front, even under desktop first: no
        // launch and no sign-on.
        messengerOnly.messengerInstalled = messengerOnly.messengerRunning = messengerOnly.signedOn = true;
        assertTrue(chat(messengerOnly, LaunchPriority.LAUNCH_EIKON_DESKTOP_FIRST).launchEikonChat());
        assertEquals("[bringToFront]", messengerOnly.calls.toString());

        // With nothing installed, either order fails.
        assertFalse(chat(new Machine(), LaunchPriority.LAUNCH_EIKON_DESKTOP_FIRST).launchEikonChat());
        assertFalse(chat(new Machine(), LaunchPriority.LAUNCH_EIKON_MESSENGER_FIRST).launchEikonChat());
    }

    @Test
    public void desktopRunningIsUsedBeforeAStandaloneMessenger() throws Exception {
        Machine machine = new Machine();
        machine.desktopInstalled = machine.desktopRunning = machine.messengerInstalled = true;
        // With no priority set, a running desktop carries the conversation, with withDesktop true.
        assertTrue(new ChatMaker(machine, "sso-token").startConversation("bob"));
        assertEquals("[launchDesktopMessenger, talk bob true]", machine.calls.toString());
        machine.calls.clear();
        // Messenger first still prefers the running desktop, and each action launches the desktop
        // messenger again before its own call.
        ChatMaker chat = chat(machine, LaunchPriority.LAUNCH_EIKON_MESSENGER_FIRST);
        assertTrue(chat.startConversation("bob"));
        assertTrue(chat.searchDirectory("smith"));
        assertEquals("[launchDesktopMessenger, talk bob true, launchDesktopMessenger, search smith true]", machine.calls.toString());

        // With the desktop stopped and the messenger running but not signed on, the messenger is
        // not relaunched: sign-on, raise, then the conversation with withDesktop false.
        machine.desktopRunning = false;
        machine.messengerRunning = true;
        machine.calls.clear();
        assertTrue(chat.startConversation("bob"));
        assertEquals("[sso sso-token, bringToFront, talk bob false]", machine.calls.toString());
    }

    @Test
    public void tokenComesFromTheListenerOrTheAAATokenFirst() throws Exception {
        Machine machine = new Machine();
        machine.messengerInstalled = true;
        // The listener's token wins over the one set with setSSOToken.
        ChatMaker withListener = new ChatMaker(machine, (TokenMakerListener) () -> "made-token");
        withListener.setLaunchPriority(LaunchPriority.LAUNCH_EIKON_MESSENGER_FIRST);
        withListener.setSSOToken("ignored");
        assertTrue(withListener.launchEikonChat());
        assertEquals("[launchMessenger, sso made-token, bringToFront]", machine.calls.toString());

        machine.calls.clear();
        // Once an AAA token is set, performAAAsso replaces performSSO.
        withListener.setAAAToken("aaa-token");
        assertTrue(withListener.launchEikonChat());
        assertEquals("[launchMessenger, aaa aaa-token, bringToFront]", machine.calls.toString());

        // checkToken of a freshly created token returns its fields: source, then sourceid from
        // setEmailAddress, then ts.
        TokenMaker maker = new TokenMaker("passcode");
        maker.setEmailAddress("jane@mail.example");
        assertTrue(maker.checkToken(maker.createToken()).startsWith("source:MIBEVO|sourceid:jane@mail.example|ts:"));
    }

    @Test
    public void doNotLaunchOnlyReportsReadiness() throws Exception {
        Machine machine = new Machine();
        machine.desktopInstalled = machine.messengerInstalled = true;
        // DO_NOT_LAUNCH never starts anything: it answers false while nothing runs, and a running
        // messenger counts as ready only once signed on.
        ChatMaker chat = chat(machine, LaunchPriority.DO_NOT_LAUNCH);
        assertFalse(chat.launchEikonChat());
        machine.messengerRunning = true;
        assertFalse(chat.isEikonReady());
        machine.signedOn = true;
        assertTrue(chat.isEikonReady());
        machine.messengerRunning = false;
        // A running desktop makes the launch and running checks true with no recorded action, and
        // the conversation goes straight to it.
        machine.desktopRunning = true;
        assertTrue(chat.launchEikonChat());
        assertTrue(chat.isEikonRunning());
        assertEquals("[]", machine.calls.toString());
        assertTrue(chat.startConversation("bob"));
        assertEquals("[talk bob true]", machine.calls.toString());
        // Under a launching priority, readiness is reported true even on a machine with nothing
        // installed.
        assertTrue(chat(new Machine(), LaunchPriority.LAUNCH_EIKON_DESKTOP_FIRST).isEikonReady());
    }

    @Test
    public void aGatewayAndATokenMakerAreRequired() throws Exception {
        try {
            // A null gateway is rejected by both constructors.
            new ChatMaker(null, "token");
            fail();
        } catch (NullEikonGatewayException expected) {
        }
        try {
            new ChatMaker(null, (TokenMakerListener) () -> "token");
            fail();
        } catch (NullEikonGatewayException expected) {
        }
        try {
            // The cast picks the listener overload; a bare null would match both the String and
            // the TokenMakerListener constructor.
            new ChatMaker(new Machine(), (TokenMakerListener) null);
            fail();
        } catch (NullTokenMakerListener expected) {
        }
    }
}
