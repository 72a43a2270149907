/*
 * Implements EikonGateway by forwarding each call to the static EikonTools helpers for Desktop and
 * the EikonMessengerTools helpers for Messenger, holding no state of its own. ChatMaker creates
 * one when built from a token alone; the two action methods taking a withDesktop flag pick either
 * the Desktop RACE-link path or the standalone Messenger path.
 */
package com.mibevo.tripe.apps.chat;

import com.mibevo.tripe.apps.eikon.EikonTools;
import com.mibevo.tripe.apps.rm.EikonMessengerTools;

public class EikonGatewayImpl implements EikonGateway  {

	@Override
	public boolean isDesktopInstalledOnMachine() {
		return EikonTools.installedOnMachine();
	}

	@Override
	public boolean isDesktopRunning() {
		return EikonTools.isRunningOnMachine();
	}

	@Override
	public void launchDesktop() {
		EikonTools.launchEikonFXPageViaRACELink();
	}

	@Override
	public void launchDesktopMessenger() {
		EikonTools.launchReutersMessengerInEikonViaRACELink();
	}

	@Override
	public boolean isMessengerInstalledOnMachine() {
		return EikonMessengerTools.installedOnMachine();
	}

	@Override
	public boolean isMessengerRunning() {
		return EikonMessengerTools.isRunningOnMachine();
	}

	@Override
	public boolean isMessengerLoggedIn() {
		return EikonMessengerTools.isLoggedIn();
	}

	@Override
	public void launchMessenger() {
		EikonMessengerTools.launchReutersMessenger();
	}
	
	@Override
	public boolean isMessengerSignedOn() {
		return EikonMessengerTools.isMessengerSignedOn();
	}

	/**
	 * Any exception from showing Messenger is printed and turned into false, so a failure does not
	 * propagate to ChatMaker, which ignores the result anyway.
	 */
	@Override
	public boolean bringToFrontMessenger() {
		try {
			return EikonMessengerTools.showMessenger();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean performSSO(String ssoString) {
		return EikonMessengerTools.performSSO(ssoString);
	}

	/**
	 * ChatMaker passes its isDesktop flag, set by the last launch, so true sends the user through
	 * a Desktop RACE link and false goes to standalone Messenger directly.
	 */
	@Override
	public void startConversation(String reuters, boolean withDesktop) {
		if(withDesktop){
			EikonTools.launchReutersMessengerInEikonViaRACELink(reuters);
		}else{
		EikonMessengerTools.startConversation(reuters);
		}
	}

	@Override
	public void searchDirectory(String email, boolean withDesktop) {
		if(withDesktop){
			EikonTools.advancedSearchViaRACELink(email);
		}else{
		EikonMessengerTools.advancedSearch(email);
		}
	}

	/**
	 * Runs one SSO call with a fixed literal token and discards the result.
	 */
	public static void main(String args[]) {

		EikonGatewayImpl eg = new EikonGatewayImpl();
		eg.performSSO("NemoSucks!");
	}

	@Override
	public void performAAAsso(String aaaToken) {
		EikonMessengerTools.performAAASSO(aaaToken);
	}
}
