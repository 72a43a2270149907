package com.mibevo.tripe.apps.chat;

import com.mibevo.tripe.apps.chat.exception.NullEikonGatewayException;
import com.mibevo.tripe.apps.chat.exception.NullTokenMakerListener;
import com.mibevo.tripe.apps.chat.token.TokenMakerListener;

import org.apache.log4j.Logger;

/**
 * This implementation ({@link ChatMaker#ChatMaker(EikonGateway, TokenMakerListener)}) ChatMaker is used when the
 * launching process is asynchronous and uses callbacks. Basically, TripeCommander
 * calls a launch RM method supplies the callback. This class sets up the environment by
 * creating a TokenMakerListener that listens for the launchChat method call
 * in the TripeCommander. The launchChat method will build the token that RM uses to log on and launch itself.
 * TripeCommander then launches RM. It then notifies the TokenMakerListener
 * the Desktop is ready for SSO token. It then notifies RM that is ready for a token.
 */
public class ChatMaker {

	/**
	 * DO_NOT_LAUNCH makes launchEikonChat only check state. The other two values choose whether
	 * launchMessenger or launchDesktop is tried first, and the other one is tried if the first
	 * returns false.
	 */
	public enum LaunchPriority {
		LAUNCH_EIKON_DESKTOP_FIRST, LAUNCH_EIKON_MESSENGER_FIRST, DO_NOT_LAUNCH
	}

	/*************************************************************/
	/********************* Class Variables *********************/
	/*************************************************************/
	EikonGateway gateway = null;
	/**
	 * Null when a synchronous constructor was used. In that case ssoToken is the login token;
	 * otherwise createToken() supplies it.
	 */
	TokenMakerListener tokenListener;
	private String ssoToken;
	/**
	 * The constructor that takes a priority does not null-check it. A null value matches no branch
	 * in launchEikonChat, which then returns false.
	 */
	private LaunchPriority launchPriority = LaunchPriority.LAUNCH_EIKON_DESKTOP_FIRST;
	/**
	 * Records which route the last launchEikonChat took. startConversation and searchDirectory
	 * pass it to the gateway so the request goes to the same application. It is false until a
	 * launch sets it.
	 */
	private boolean isDesktop;
	/**
	 * When non-null this is used for every SSO login instead of ssoToken or the listener's token.
	 */
	private String aaaToken;

	/** Logger instance. */
	private static final Logger logger = Logger.getLogger(ChatMaker.class.getName());

	/**
	 * Instantiate a new <code>ChatMaker</code> asynchronously. This is the constructor you use if from TripeCommander
	 * you want Eikon Messenger to launch a callback to implement the ChatMaker to create a token when your application is
	 * launched/ready
	 * 
	 * @param gateway
	 *            the interface to access the Desktop and Messenger
	 * @param tokenMaker
	 *            the TripeCommander implementation of <code>TokenMakerListener</code> that simply supplies the JWT token at the appropriate
	 *            time typically when TripeCommander starts Eikon Messenger
	 * 
	 * @throws NullEikonGatewayException
	 *             if the EikonGateway is null
	 * @throws NullTokenMakerListener
	 *             if the tokenListener is null
	 */
	public ChatMaker(EikonGateway gateway, TokenMakerListener tokenMaker) throws NullEikonGatewayException,
			NullTokenMakerListener {
		// Both checks run before any field is assigned, so a rejected call leaves no partly set
		// object.
		if (gateway == null) {
			throw new NullEikonGatewayException();
		}
		if (tokenMaker == null) {
			throw new NullTokenMakerListener();
		}
		this.gateway = gateway;
		this.tokenListener = tokenMaker;
	}

	/**
	 * Instantiate a new <code>ChatMaker</code> synchronously. This is the constructor you use if you are not using
	 * TripeCommander but instead have your application and the TripeServer implementing ChatMaker class.
	 * 
	 * @param gateway
	 *            the interface to access the Desktop and Messenger
	 * @param ssoToken
	 *            the SSO string used by Messenger to Authenticate the user and enter the cool banter that is Messenger
	 *            Chat.
	 * 
	 * @throws NullEikonGatewayException
	 *             if the EikonGateway is null
	 * @throws NullTokenMakerListener
	 *             declared but not thrown by this constructor
	 */
	public ChatMaker(EikonGateway gateway, String ssoToken) throws NullEikonGatewayException, NullTokenMakerListener {
		if (gateway == null) {
			throw new NullEikonGatewayException();
		}
		this.gateway = gateway;
		// A null token is not rejected here. It reaches performSSO unchanged if no AAA token is
		// set.
		this.ssoToken = ssoToken;
	}

	/**
	 * Constructor of the <code>ChatMaker</code> class. This is the constructor you use if you are not using
	 * TripeCommander but instead have your application and the TripeServer implementing ChatMaker class
	 * and want to try to attempt to launch Eikon Desktop first, then Eikon Messenger. If Eikon Desktop cannot
	 * be launched, then the <code> ChatMaker</code> attempts to launch Eikon Messenger.
	 * 
	 * @param ssoToken
	 *            Single sign-on token string
	 */
	public ChatMaker(String ssoToken) {
		this(ssoToken, LaunchPriority.LAUNCH_EIKON_DESKTOP_FIRST);
	}

	/**
	 * Constructor of the <code>ChatMaker</code> class. This is the constructor you use if you are not using
	 * TripeCommander but instead have your application and the TripeServer implementing ChatMaker class
	 * and which determines whether Eikon Desktop or Eikon Messenger should be launched first.
	 * 
	 * @param ssoToken
	 *            Single sign-on token string
	 * @param launchPriority
	 *            whether to launch Eikon Desktop first.
	 */
	public ChatMaker(String ssoToken, LaunchPriority launchPriority) {
		// These constructors create their own gateway, so gateway is never null after them.
		this.gateway = new EikonGatewayImpl();
		this.ssoToken = ssoToken;
		this.launchPriority = launchPriority;
	}

	/**
	 * Deprecated in favor of {@link ChatMaker#setLaunchPriority(LaunchPriority)}
	 */
	@Deprecated
	public void setLaunchStandaloneFirst(boolean launchStandaloneFirst) {
		// true maps to MESSENGER_FIRST and false to DESKTOP_FIRST, so DO_NOT_LAUNCH cannot be set
		// through this setter.
		this.launchPriority = launchStandaloneFirst ? 
				LaunchPriority.LAUNCH_EIKON_MESSENGER_FIRST :
			    LaunchPriority.LAUNCH_EIKON_DESKTOP_FIRST;
	}

	/**
	 * Deprecated in favor of {@link ChatMaker#getLaunchPriority()}
	 */
	@Deprecated
	public boolean isLaunchStandaloneFirst() {
		// Also false for DO_NOT_LAUNCH, so that value does not survive a round trip through the
		// boolean API.
		return (LaunchPriority.LAUNCH_EIKON_MESSENGER_FIRST == launchPriority);
	}

	/**
	 * Set whether to launch Eikon Messenger or Eikon Desktop first
	 */
	public void setLaunchPriority(LaunchPriority launchPriority) {
		this.launchPriority = launchPriority;
	}

	/**
	 * Method to determine whether to set whether to launch Eikon Messenger or Eikon Desktop first. 
	 * Note if this value is <code>LaunchPriority.DO_NOT_LAUNCH</code> then when you call 
	 * {@link ChatMaker#launchEikonChat()} it will only check whether the desktop or messenger is already
	 * running on the users machine and will not attempt to launch it if not.
	 */
	public LaunchPriority getLaunchPriority() {
		return launchPriority;
	}

	/**
	 * Helper method to determine whether Eikon Desktop or Eikon Messenger is installed on the client machine
	 * 
	 * @return <code>true</code> if Eikon Desktop or Eikon Messenger is installed on the client machine.
	 *         <code>false</code> if Eikon DesktopEikon Messenger are not installed.
	 */
	public boolean displayIcon() {
		// The Messenger check is skipped once Desktop is found installed.
		if (gateway.isDesktopInstalledOnMachine()) {
			return true;
		}
		if (gateway.isMessengerInstalledOnMachine()) {
			return true;
		}
		return false;
	}

	/**
	 * Helper method find if Eikon Desktop is installed on the client machine
	 * 
	 * @return <code>true</code> if Eikon Desktop is installed on the client machine.
	 *         <code>false</code> if Eikon Desktop is not installed.
	 */

	public boolean isDesktopInstalledOnMachine() {
		return gateway.isDesktopInstalledOnMachine();
	}

	/**
	 * Helper method find if Eikon Messenger is installed on the client machine
	 * 
	 * @return <code>true</code> if Eikon Messenger is installed on the client machine.
	 *         <code>false</code> if Eikon Messenger is not installed.
	 */
	public boolean isMessengerInstalledOnMachine() {
		return gateway.isMessengerInstalledOnMachine();
	}

	/**
	 * Helper method to launch Eikon Desktop.
	 * 
	 * @return <code>true</code> if Eikon Desktop is already running or Eikon Desktopwas launched. <code>false</code> if
	 *         Eikon Desktop was not running and subsequently not launched.
	 */
	public boolean startEikon() {
		// Returns true whether Desktop was already running or was just launched. The launch
		// outcome is not checked.
		if (gateway.isDesktopInstalledOnMachine()) {
			if (!gateway.isDesktopRunning()) {
				gateway.launchDesktop();
			}
			return true;
		}
		return false;
	}

	/**
	 * Launches Eikon chat according to the configured {@link LaunchPriority}.
	 * <p>
	 * If Eikon Desktop is already running, then a Messenger RACE link is sent to Eikon Desktop and Eikon Messenger
	 * should be displayed.
	 * <p>
	 * If Eikon Messenger is not running, then RM is launched and, if it is not signed on, an SSO login is performed
	 * with the AAA token if one was set, otherwise with the SSO token passed to this object or the token returned
	 * by the TokenMakerListener's createToken() method.
	 *
	 * @return <code>true</code> if Eikon Messenger was already running or Eikon Messenger was launched and
	 *         <code>false</code> if the Messenger could not be launched.
	 */
	public boolean launchEikonChat() {

		if (LaunchPriority.LAUNCH_EIKON_MESSENGER_FIRST == launchPriority) {
			if (launchMessenger()) {
				return true;
			}
			return launchDesktop();
		}

		if (LaunchPriority.LAUNCH_EIKON_DESKTOP_FIRST == launchPriority) {
			if (launchDesktop()) {
				return true;
			}
			return launchMessenger();
		}

		if (LaunchPriority.DO_NOT_LAUNCH == launchPriority) {
			// DO NOT START EIKON; JUST CHECK IT'S RUNNING OR READY
			setIsDesktop(gateway.isDesktopRunning());
			return isEikonReady();
		}

		// Reached only when launchPriority is null.
		return false;
	}

	/**
	 * Launches Eikon Messenger
	 * @return <code>true</code> if Messenger was shown via Desktop or launched standalone, <code>false</code> otherwise
	 */
	private boolean launchMessenger() {
		// A running Desktop wins even under MESSENGER_FIRST. Messenger is opened inside Desktop
		// and no token is created.
		if (gateway.isDesktopRunning()) {
			gateway.launchDesktopMessenger();
			setIsDesktop(true);
			return true;
		} else if (gateway.isMessengerInstalledOnMachine()) {
			logger.info("launchEikonChat - Messenger is installed");
			// The token is obtained before the running and login checks, so createToken() is
			// called even when no login follows.
			String token = null;
			if (tokenListener == null) {
				token = ssoToken;
			} else {
				token = tokenListener.createToken();
			}
			if (gateway.isMessengerRunning()) {
				logger.info("launchEikonChat - isMessengerRunning is true");
				// A Messenger that was already running is tested with isMessengerLoggedIn. One
				// launched just now is tested with isMessengerSignedOn.
				if (gateway.isMessengerLoggedIn()) {
					logger.info("launchEikonChat - isMessengerLoggedIn is true");
					gateway.bringToFrontMessenger();
				} else {
					logger.info("launchEikonChat - isMessengerLoggedIn is false");
					doSSOlogin(token);
					gateway.bringToFrontMessenger();
				}
			} else {
				logger.info("launchEikonChat - isMessengerRunning is false");
				// The sign-on check runs straight after the launch call.
				gateway.launchMessenger();
				if (!gateway.isMessengerSignedOn()) {
					logger.info("launchEikonChat - isMessengerSignedOn is false");
					doSSOlogin(token);
				}
				gateway.bringToFrontMessenger();
			}
			// Both standalone paths end here, so later requests go to Messenger directly.
			setIsDesktop(false);
			return true;
		}
		return false;
	}

	private void doSSOlogin(String token) {
		// A non-null AAA token overrides the token argument, which is then ignored.
		if (null != aaaToken) {
			gateway.performAAAsso(aaaToken);
		} else {
			gateway.performSSO(token);
		}
	}

	/**
	 * Launches Eikon Desktop if it is installed
	 * @return <code>true</code> if Eikon Desktop is installed, <code>false</code> otherwise
	 */
	private boolean launchDesktop() {
		// gateway.launchDesktop is never called here. If Messenger is already running and logged
		// in it is shown standalone; otherwise Messenger is opened inside Desktop. The result is
		// true whenever Desktop is installed.
		if (gateway.isDesktopInstalledOnMachine()) {
			logger.info("launchEikonChat - Desktop is installed");
			if (gateway.isMessengerRunning() && gateway.isMessengerLoggedIn()) {
				gateway.bringToFrontMessenger();
				setIsDesktop(false);
			} else {
				logger.info("launchEikonChat - Messenger is running and is loggedIn");
				gateway.launchDesktopMessenger();
				setIsDesktop(true);
			}
			return true;
		}
		return false;
	}

	/**
	 * Checks whether Eikon Desktop or Eikon Messenger is installed.
	 * 
	 * @return <code>true</code> if Eikon desktop or Messenger is installed,
	 *         <code>false</code> otherwise.
	 */
	public boolean isEikonInstalled() {
		// This is the only method that tolerates a null gateway. The others dereference it
		// directly.
		return ((null != gateway) && (gateway.isDesktopInstalledOnMachine() || gateway.isMessengerInstalledOnMachine()));
	}

	/**
	 * Returns <code>true</code> if Eikon Desktop is active and <code>false</code>
	 * if Eikon messenger is active.
	 */
	public boolean isDesktop() {
		return isDesktop;
	}

	/**
	 * Sets whether Eikon desktop is active.
	 */
	private void setIsDesktop(boolean isDesktop) {
		this.isDesktop = isDesktop;
	}

	/**
	 * Start a Messenger chat with a user.
	 * This brings Eikon Messenger to the top of the screen if it is already running and signed-in.
	 * It will SSO sign on programatically if Messenger is not signed-on. If Eikon Desktop is running
	 * (or was already running), then this brings Eikon Desktop to the top of the screen.
	 * 
	 * @param reuters
	 *            The user to chat with.
	 * 
	 * @return <code>true</code> if Messenger or Desktop is launched,
	 *         <code>false</code> if Neither is installed.
	 */
	public boolean startConversation(String reuters) {
		if (launchEikonChat()) {
			// isDesktop was set by the launchEikonChat call just above, so the conversation
			// follows the route that launch used.
			gateway.startConversation(reuters, isDesktop());
			return true;
		}
		return false;
	}

	/**
	 * Search the Messenger directory.
	 * This brings Eikon Messenger to the top of the screen if it is already running and signed-in.
	 * It will SSO sign on programatically if Messenger is not signed-on. If Eikon Desktop is running
	 * (or was already running), then this brings Eikon Desktop to the top of the screen.
	 * 
	 * @param searchText
	 *            The text to search for.
	 * 
	 * @return <code>true</code> if Messenger or Desktop is launched,
	 *         <code>false</code> if Neither is installed.
	 */
	public boolean searchDirectory(String searchText) {
		if (launchEikonChat()) {
			// Uses the same routing as startConversation.
			gateway.searchDirectory(searchText, isDesktop());
			return true;
		}
		return false;
	}

	/**
	 * Sets the SSO token for use with the next login attempt. The token is only used when no
	 * {@link TokenMakerListener} is set.
	 */
	public void setSSOToken(String ssoToken) {
		// Read at the next login, and only when no listener is set and no AAA token is set.
		this.ssoToken = ssoToken;
	}
	
	/**
	 * Sets an already fully initialized and encoded AAA access token, which takes precedence over the SSO token.
	 * @param aaaToken an already fully initialized and encoded AAA access token (set 'null' to disable if already set)
	 */
	public void setAAAToken(String aaaToken) {
		// Passing null returns logins to the SSO token or the listener's token.
		this.aaaToken = aaaToken;
	}

	/**
	 * This method calls indicates whether Eikon is running (either Eikon Desktop or Eikon MESSENGER). 
	 * This does not check whether MESSENGER is logged on or not.
	 * @return <code>true</code> if Eikon is running; <code>false</code> otherwise
	 */
	public boolean isEikonRunning() {
		// Messenger login state is not checked here.
		return gateway.isDesktopRunning() || gateway.isMessengerRunning();
	}

	/**
	 * This method indicates whether Eikon is ready. If <code>launchPriority</code> is not
	 * <code>LaunchPriority.DO_NOT_LAUNCH</code> this is always <code>true</code>; otherwise this checks whether
	 * Desktop is running, or whether MESSENGER is running and signed on.
	 * @return <code>true</code> if launching is allowed, Eikon desktop is running, or Messenger is running and signed on
	 */
	public boolean isEikonReady() {
		/** Note: if desktop is running then we're ready */
		return (LaunchPriority.DO_NOT_LAUNCH != launchPriority) ||
			   gateway.isDesktopRunning() ||	
				/** Or if Messenger setup to DO_NOT_LAUNCH then check whether it's running and signed on */
				(gateway.isMessengerRunning() && gateway.isMessengerSignedOn()); 
	}
	

	public static void main(String[] args) {
	}
}
