/*
 * Command-line tool that launches or shows Messenger and, when it is not signed on, builds SSO
 * tokens from a private key and an email and sends them with EikonMessengerTools.performSSO. With
 * one argument it prompts repeatedly for emails until quit or end of input; with two it sends a
 * single token for the given email. createToken must precede sendToRM, since the token comes from
 * the shared TokenMaker.
 */
package com.mibevo.tripe.apps.chat;

import com.mibevo.tripe.apps.chat.token.TokenMaker;
import com.mibevo.tripe.apps.rm.EikonMessengerTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class RMSSOTest {
	TokenMaker tokenMaker;

	public RMSSOTest(String prvKey) {
		this.tokenMaker = new TokenMaker(prvKey);
	}

	/**
	 * Sets the email on the shared TokenMaker before building, so each token reflects the latest
	 * email passed in.
	 */
	public String createToken(String email) {
		tokenMaker.setEmailAddress(email);
		String token = tokenMaker.createToken();
		return token;
	}

	public boolean sendToRM(String token) {
		return EikonMessengerTools.performSSO(token);
	}

	public static void main(String[] args) {
		InputStreamReader converter = new InputStreamReader(System.in);
		BufferedReader in = new BufferedReader(converter);
		// Accepts the key alone for interactive mode, or key plus email for one automatic
		// submission; any other count prints usage.
		if (args.length != 1 && args.length != 2) {
			System.out.println("Usage: RMSSOTest <Private Key> [email address for auto submit]");
			return;
		}
		if (args.length == 1) {
			// An already running Messenger is only brought forward; no token is built or sent in
			// that case.
			if (EikonMessengerTools.isRunningOnMachine()) {
				try {
					EikonMessengerTools.showMessenger();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				EikonMessengerTools.launchReutersMessenger();
				try {
					// The prompt loop runs only when the freshly launched Messenger is not signed
					// on; otherwise Messenger is just shown.
					if (!EikonMessengerTools.isMessengerSignedOn()) {
						RMSSOTest ssoTest = new RMSSOTest(args[0]);
						String line = "";
						while (!line.equals("quit")) {
							System.out.print("Enter email> ");
							try {
								line = in.readLine();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// end of input also ends the session
							if (line == null || line.equals("quit")) {
								break;
							}
							String result = ssoTest.createToken(line);
							System.out.println("Sending: " + line + " as: " + result + " to RM");
							if (ssoTest.sendToRM(result)) {
								System.out.println("Sending SSO token succeded");
							} else {
								System.out.println("Sending SSO token failed");
							}
						}
					}else{
						try {
							EikonMessengerTools.showMessenger();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (args.length == 2) {
			if (EikonMessengerTools.isRunningOnMachine()) {
				try {
					EikonMessengerTools.showMessenger();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				EikonMessengerTools.launchReutersMessenger();
				try {
					// Unlike the one-argument branch, a launched Messenger that is already signed
					// on is left as is rather than shown.
					if (!EikonMessengerTools.isMessengerSignedOn()) {
						RMSSOTest ssoTest = new RMSSOTest(args[0]);
						String result = ssoTest.createToken(args[1]);
						if (ssoTest.sendToRM(result)) {
							System.out.println("Sending SSO token succeded");
						} else {
							System.out.println("Sending SSO token failed");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
}
