/*
 * Abstracts the Desktop and Messenger checks and actions ChatMaker calls, letting callers inject
 * their own implementation; withDesktop selects routing through Desktop rather than standalone
 * Messenger.
 */
package com.mibevo.tripe.apps.chat;

public interface EikonGateway {
	boolean isDesktopInstalledOnMachine();
	boolean isDesktopRunning();
	void launchDesktop();
	void launchDesktopMessenger();
	boolean isMessengerInstalledOnMachine();
	boolean isMessengerRunning();
	boolean isMessengerLoggedIn();
	void launchMessenger();
	boolean bringToFrontMessenger();
	boolean performSSO(String ssoToken);
	void performAAAsso(String aaaToken);
	boolean isMessengerSignedOn();
	void startConversation(String reuters, boolean withDesktop);
	void searchDirectory(String email, boolean withDesktop);
}
