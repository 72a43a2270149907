package com.mibevo.tripe.apps.rm;

import com.mibevo.tripe.os.OS;
import com.mibevo.tripe.os.WinExec;
import com.mibevo.tripe.os.WinFindProcess;
import com.mibevo.tripe.os.WinRegistry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * EikonMessengerTools.java
 * 
 * Run checks to see if Reuters Messenger is Installed on this machine.
 * Launch Reuters Messenger if it is installed.
 * Check if a user is currently logged into Reuters Messenger.
 * 
 */
public class EikonMessengerTools
{
    private final static Logger logger = Logger.getLogger( EikonMessengerTools.class.getName() );

    // time to wait for Eikon Messenger to launch
    private static final long LAUNCH_EM_WAIT_TIME = 2000;
    
    // time to wait before retrying to connect to a pipe that wasn't ready
    private static final long PIPE_RETRY_TIMEOUT = 500;
    
    // maximum times to retry connecting to a pipe
    private static final long PIPE_RETRY_LIMIT = 5;
    
    // time to wait for successful AAA SSO
    private static final long AAA_SSO_TIMEOUT = TimeUnit.SECONDS.toMillis( 60 );

    // Eikon Messenger Registry Key
    public static final String registryEikonMessenger = "SOFTWARE\\Thomson Reuters\\Eikon Messenger";
    // Eikon Messenger Named Pipe Name
    public static final String EikonMessengerPipeName = "Eikon.Messenger.Pipe";
    // Reuters Messenger Commmands
    public static final String loggedInCommand = "IsMessengerSignedOn" + "\r\n";
    public static final String showMessengerCommand = "ShowMessenger" + "\r\n";
    public static final String isMessengerSignedOn = "IsMessengerSignedOn" + "\r\n";
    /**
     * Unlike the commands above, this has no line ending; performSSO appends the JSON body and CR
     * LF.
     */
    public static final String performSSO = "PerformMessengerSSO";

    // Eikon Desktop CID commands to send to Eikon Messenger over Named Pipe
    private static final String trfxtAAAsso = "TRFXTSSO:";
    private static final String StartConversationCommand = "TRFXTStartConversation:";
    private static final String AdvancedSearchCommand = "TRFXTSearch:";
    

    /**
     * Launch Reuters Messenger
     * 
     * @return true if launching Eikon Messenger
     */
    public static boolean launchReutersMessenger()
    {
        if (!OS.isWindows())
        {
        	return (false);
        }

        // Check if Reuters Messenger is running
        if (isRunningOnMachine())
        {
        	// False here means already running, so false does not mean Messenger is unavailable.
        	return (false);
        }

        String installdir = null;
        String program = null;
 
        try
        {
            // Both values come from HKEY_CURRENT_USER only; either may be null if the key or value
            // is absent.
            installdir = WinRegistry.readString( WinRegistry.HKEY_CURRENT_USER, registryEikonMessenger, "installdir");
            program = WinRegistry.readString( WinRegistry.HKEY_CURRENT_USER, registryEikonMessenger, "program");
        }
        catch (IllegalArgumentException e) {
            logger.error("IllegalArgumentException caught in launchReutersMessenger", e);
        } catch (IllegalAccessException e) {
            logger.error("IllegalAccessException caught in launchReutersMessenger", e);
        } catch (InvocationTargetException e) {
            logger.error("InvocationTargetException caught in launchReutersMessenger", e);
        }


        // Build a string of the path to the file, but only if both parts were found
        if (installdir != null && program != null) {
          // E.g. installdir C:\EM and program EM.exe give C:\EM\EM.exe.
          String application = installdir + "\\" + program;
          
          logger.info("launchReutersMessenger: " + application );
          WinExec.exec(application);

	        // wait for Eikon Messenger to start
	        try
	        {
	            // Fixed pause only; true means the launch was started, not that the pipe is ready.
	            Thread.sleep( LAUNCH_EM_WAIT_TIME );
	        } catch ( InterruptedException ignore ) {
	            // Ignore InterruptedException
	        }          
          return (true);

        } else {
            return (false);
        }
    }

    /**
     * 
     * Check registry to see if current machine has Eikon Messenger installed.
     */
    public static boolean installedOnMachine()
    {
    	if ( !OS.isWindows() )
        {
            return ( false );
        }

        String value;
        try
        {
            // Only the presence of the version value is tested; its content is not used.
            value = WinRegistry.readString( WinRegistry.HKEY_CURRENT_USER, registryEikonMessenger, "version" );
        }
        catch (IllegalArgumentException e)
        {
            logger.error("IllegalArgumentException caught in installedOnMachine", e);
            return (false);
        }
        catch (IllegalAccessException e)
        {
            logger.error("IllegalAccessException caught in installedOnMachine", e);
            return (false);
        }
        catch (InvocationTargetException e)
        {
            logger.error("InvocationTargetException caught in installedOnMachine", e);
            return (false);
        }

        if (value == null)
        {
            return (false);
        }
        
        return (true);
    }
    
    /**
     * check if Messeger is Logged In.
     * 
     * @return Returns true if already logged in.  Otherwise, false. 
     */
    public static boolean isLoggedIn()
    {
    	String response = null;
    	
    	if ( isRunningOnMachine() ) {
    		
	        try
	        {
	            response = sendCommand( loggedInCommand, true, true );
	        }
	        catch (Exception exception)
	        {
	        	logger.error( "isLoggedIn, error sending command: " + exception.getLocalizedMessage(), exception );
	        }
	        
    	}    	    	

        // A null response (not running, no pipe, or an exception) counts as not logged in; only a
        // reply of true in any case succeeds.
        boolean isLoggedIn = "true".equalsIgnoreCase( response ) ;
        return isLoggedIn;
    }

    /**
     * Show Reuters Messenger.
     */
    public static boolean showMessenger()
    {
    	String response = null;
    	
    	if ( isRunningOnMachine() ) {
    		
	        try 
	        {
	        	response = sendCommand( showMessengerCommand, true, true );
	        }
	        catch (Exception exception) 
	        {
	        	logger.error( "showMessenger, error sending command: " + exception.getLocalizedMessage(), exception );
	        }
        
        }

        // Same rule as isLoggedIn: anything but a reply of true is failure.
        boolean success = "true".equalsIgnoreCase( response ) ;
        return success;
    }

    /**
     * 
     * Check if Reuters Messenger is running by checking the process list
     */
    public static boolean isRunningOnMachine()
    {
    	String value;
        try
        {
        	// The registry program value is the process name searched for, so a missing value
        	// means not running.
        	value = WinRegistry.readString( WinRegistry.HKEY_CURRENT_USER, registryEikonMessenger, "program" );
        }
        catch (IllegalArgumentException e)
        {
            logger.error("IllegalArgumentException caught in isRunningOnMachine", e);
            return (false);
        }
        catch (IllegalAccessException e)
        {
            logger.error("IllegalAccessException caught in isRunningOnMachine", e);
            return (false);
        }
        catch (InvocationTargetException e)
        {
            logger.error("InvocationTargetException caught in isRunningOnMachine", e);
            return (false);
        }

        if ( null == value )
        {
        	return ( false );
        }

        if (WinFindProcess.findProcess(value))
            return true;
        
        return false;
    }

 
    /**
     * Use Token from AAA to tell Eikon Messenger to SSO the user.
     * 
     * @return Returns true if SSO succeeded.  Otherwise, false. 
     */
    public static boolean performSSO( String token )
    {
    	logger.info( "entered method performSSO" );
    	
    	// Unlike the other commands, this does not check isRunningOnMachine first.
    	if ( null == token ) {
    		return ( false );
    	}
    	
        StringBuffer sb = new StringBuffer();
        // The message is PerformMessengerSSO: followed by JSON and CR LF, e.g.
        // PerformMessengerSSO:{"source":"mibevo", "token":"abc"}; the token is inserted as is.
        sb.append( performSSO ).append(":{\"source\":\"mibevo\", \"token\":\"").append(token).append("\"}\r\n");
        String response = null;
        try
        {
            response = sendCommand(sb.toString(), true, true );
        }
        catch (Exception exception) 
        {
            logger.error("Exception caught in performSSO", exception);
        }
        
        boolean success = "true".equalsIgnoreCase( response ) ;
        return success;
    }
    
    /**
     * No reply is read, and failures are logged rather than thrown.
     */
    public static void startConversation( String userID )
    {
    	logger.info( "startConversation: " + userID );
    	
    	try {
    		
    		StringBuilder sb = new StringBuilder();
    		sb.append( StartConversationCommand ).append( userID ).append("\r\n");
    		sendCommand( sb.toString() );
    		
    	} catch (Exception exception) {
    		logger.error("startConversation, error sending command: " + exception.getLocalizedMessage(), exception);    		
    	}
    }
 
    public static void advancedSearch( String searchText )
    {
    	logger.info( "advancedSearch: " + searchText );
    	
    	try {
    		
    		StringBuilder sb = new StringBuilder();
    		// The text is sent as is, not URL-encoded; null sends an empty search.
    		sb.append(AdvancedSearchCommand).append( (null == searchText) ? "" : searchText ).append("\r\n");
    		sendCommand( sb.toString() );
    		
    	} catch (Exception exception) {
    		logger.error("advancedSearch, error sending command: " + exception.getLocalizedMessage(), exception);    		
    	}
    }
    
    /**
     * Check to see if Messenger is signed on.  Retry the
     * pipe if it cannot be found on the first attempt.
     * 
     * @return true if Messenger is signed on, otherwise false
     */
    public static Boolean isMessengerSignedOn()
    {
        logger.info( "isMessengerSignedOn" );
        Boolean isSignedOn = isMessengerSignedOn( true );
        // Not ready (null) collapses to false here; use the boolean overload to tell not ready
        // apart.
        return ( null != isSignedOn && isSignedOn );
    }
    
    /**
     * Check to see if Messenger is signed on. Return null if check failed [Messenger may be
     * launching, should try again later].
     * 
     * @param waitForPipe = true, wait for pipe, otherwise fail immediately
     * @return null=can not get for now, true/false:Messenger is up
     */
    public static Boolean isMessengerSignedOn( boolean waitForPipe ) 
    {
        String response = null;
    	
    	if ( isRunningOnMachine() ) {
            try
            {
                response = sendCommand(isMessengerSignedOn, waitForPipe, true);
            }
            catch (Exception exception) 
            {
                logger.error("isMessengerSignedOn, error sending command: " + exception.getLocalizedMessage(), exception);
            }
    	}
    	
    	// Three outcomes: null or the literal text null means not ready, true in any case means
    	// signed on, any other reply means signed off.
    	Boolean isSignedOn = ( null != response && !"null".equalsIgnoreCase( response ) ) 
    	    ? Boolean.valueOf( "true".equalsIgnoreCase( response ) ) : null ;
    	
    	logger.info( "isSignedOn: " + ( null == isSignedOn ? "NOT_READY" : isSignedOn ) );
    	
        return isSignedOn;
    }

    /**
     * performAAASSO
     * 
     * SSO Eikon Messenger with AAA Token.  Confirm with Messenger
     * that it is open.
     */
    public static void performAAASSO( String aaaToken )
    {
        logger.info( "performAAASSO" ); 
        
        if ( null == aaaToken ) {
        	logger.error( "performAAASSO: error, null token" ); 
        	return;
        }
        
        // The 60 second timeout runs from here across all polls and is checked only between them.
        long start = System.currentTimeMillis();
        boolean signedOn = false;
        boolean timeout = false;
        boolean signOnRequested = false;
        
        do 
        {
        	// do not wait for pipe, the loop retries until timeout
        	Boolean isSignedOn = isMessengerSignedOn( false );
            logger.debug( "performAAASSO, isSignedOn=" + isSignedOn ); 

            if ( null != isSignedOn ) {
            	signedOn = isSignedOn;
            	
	            // send SSO command
	            if ( !signedOn && !signOnRequested ) {
	                logger.info( "Send AAA SSO request" );
	
	                StringBuilder sb = new StringBuilder();
	                sb.append(trfxtAAAsso).append( (null == aaaToken) ? "" : aaaToken ).append("\r\n");
	                
	                try {
						// When a pipe opens, each sendCommand ends with a 500 ms pause, which
						// paces this loop.
						signOnRequested = null != sendCommand( sb.toString(), false, true ); // send SSO once
					} 
	                catch (IOException exception)
	                {
	                	logger.error("performAAASSO, error sending command: " + exception.getLocalizedMessage(), exception);
	                }
	            }
            }
        
        	// check timeout
        	timeout = !signedOn && ( System.currentTimeMillis() - start > AAA_SSO_TIMEOUT );
        }
        while ( !signedOn && !timeout );  // end when signed on or timed out
        
        if ( timeout ) {
            logger.warn( "performAAASSO: timeout");
        }
    }
    
    /**
     * attempt to connect to Eikon Messenger pipe
     * 
     * @param waitForPipe try to retry connection if true, othewise fail immediately if pipe is not ready
     * @return working pipe
     */
    private static RandomAccessFile getPipe( boolean waitForPipe ) {
    	
    	int retry = 0;
    	RandomAccessFile pipe = null;
    	
    	do {
    		
	        try
	        {
	            // Resolves to the local named pipe \\.\pipe\Eikon.Messenger.Pipe.
	            pipe = new RandomAccessFile("\\\\.\\pipe\\" + EikonMessengerPipeName,"rw");
	        }
	        catch (FileNotFoundException exception)
	        {
	        	logger.error("getPipe, Eikon Messenger pipe not available: " + exception.getLocalizedMessage());
	        	
	        	// Without waitForPipe the loop ends after one try. With it, up to 5 attempts 500
	        	// ms apart, about 2.5 s at most.
	        	if ( waitForPipe ) {    		        		            
		            retry++;
		            logger.info("getPipe, retry=" + retry);
		            
		            try
		            {
		                Thread.sleep( PIPE_RETRY_TIMEOUT );
		            } catch ( InterruptedException ignore ) {
		                // Ignore InterruptedException
		            }            
	        	}
	        }
	        
    	} while ( null == pipe && waitForPipe && retry < PIPE_RETRY_LIMIT );
    	
    	// Null when the pipe never opened; the caller must close a returned pipe.
    	return ( pipe );
    }

    /**
     * Send Command to Eikon Messenger Process. Do not expect response
     * 
     * @param command CID command over pipe to Eikon Messenger 
     */
    private static void sendCommand( String command ) throws IOException
    {
    	// Waits for the pipe but reads no reply.
    	sendCommand( command, true, false );
    }
    
    /**
     * Send Command to Eikon Messenger Process. Check pipe first
     * 
     * @param command CID command over pipe to Eikon Messenger
     * @param waitForPipe try to retry connection if true, othewise fail immediately if pipe is not ready
     * @param checkResponse wait for response
     * @return the response line, or null if no pipe or no response was requested
     */
    private static String sendCommand( String command, boolean waitForPipe, boolean checkResponse ) throws IOException
    {      
        // the command may carry an SSO token, so it is not logged
        logger.debug("sendCommand, waitForPipe=" + waitForPipe + ", checkResponse=" + checkResponse );

    	RandomAccessFile pipe = null;
    	
        try {
		
        	// try to connect to pipe
        	pipe = getPipe( waitForPipe );
        	
        	// fail ...
        	if ( pipe == null ) {
        		return ( null );
        	}
        	
            logger.debug("sendCommand, write to pipe...");
            // Encoded with the platform default charset; each command carries its own line ending.
            pipe.write( command.getBytes() );
            
            String response = null;
            
            if ( !checkResponse ) {
            	return null;
            }

            // Blocks until a line ending or end of stream; null means the pipe closed with no
            // line. Each byte is read as one char.
            response = pipe.readLine();
            logger.debug("sendCommand, response=" + response);
            return response;
            
        } finally {
        	
            // Runs on every path, including the early returns for no pipe and no reply.
            if ( null != pipe )
                pipe.close();
                
            try
            {
                // Every call, even one that found no pipe, ends with a 500 ms pause before the
                // next command.
                Thread.sleep( PIPE_RETRY_TIMEOUT );
            } catch ( InterruptedException ignore ) {
                // Ignore InterruptedException
            }     
        }
    }

    public static void main(String[] args)
    {
        System.out.println("OS: " + OS.OS_NAME);
        System.out.println("Is Installed on Machine: " + installedOnMachine());
        System.out.println("Is Currently Running: " + isRunningOnMachine());
        
        if (isLoggedIn())
        	System.out.println("Eikon Messenger is Logged In");
        else
        	System.out.println("Eikon Messenger is NOT Logged In");
        
        if ( isRunningOnMachine() ) {
	        try
	        {
	        	showMessenger();
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
        }
        else {
        	launchReutersMessenger();
        }
        
        // Sends a fixed test token.
        performSSO("RubioWaterGate");
    }
}
