package com.mibevo.tripe.apps.eikon;

import com.mibevo.tripe.os.OS;
import com.mibevo.tripe.os.WinFindProcess;
import com.mibevo.tripe.os.WinRACELink;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

/**
 * EikonTools.java
 * 
 * Methods to find if Eikon is installed and running on a machine.
 * Methods to launch Eikon using reuters protocol.
 * 
 */
public class EikonTools
{
    // Launch Eikon using the Reuters RACE URL
    public static final String launchEikonRACELink = "reuters://screen/verb=Open/URL=";

    public static final String launchRMEikonRACELink = "reuters://Messenger/verb=Show";
    
    public static final String launchRMEikonWithUserRACELink = "reuters://Messenger/verb=StartConversation/user=";
    
    // all advanced search RACE link have prefix and suffix with user passing the "query" parameter
    private static final String AdvancedSearchRACELinkPrefix = "reuters://screen/verb=Open/URL=cpurl://apps.cp./peopledirectory/profiles/search?query=";
    /**
     * Appended after the encoded query, so a search for "a b" yields the prefix, then "a+b", then
     * "&commit=Search".
     */
    private static final String AdvancedSearchRACELinkSuffix = "&commit=Search";
    
    /**
     * Charset name handed to URLEncoder.encode; Java requires every platform to support UTF-8.
     */
    private static final String URL_ENCODING= "UTF-8";
    
    private static final Logger logger = Logger.getLogger(EikonTools.class.getName());

    // Eikon Installdir String
    public static final String ThomsonReuters = "Thomson Reuters";
    public static final String Eikon3File  = "TRD_8.xml";
    /**
     * Contains a backslash, so the file is looked up in a subfolder of the vendor directory.
     */
    public static final String Eikon4File  = "Eikon Data\\EikonRoot.xml";
    // old eikon installdir
    public static final String TRD6 = "TRD 6";

    public static void launchEikonFXPageViaRACELink()
    {
        WinRACELink.exec(launchEikonRACELink);
    }

    public static void launchReutersMessengerInEikonViaRACELink()
    {
        WinRACELink.exec(launchRMEikonRACELink);
    }

    /**
     * The user value is concatenated unchanged, with no URL encoding, unlike the search text in
     * advancedSearchViaRACELink.
     */
    public static void launchReutersMessengerInEikonViaRACELink(String user)
    {
    	logger.info( launchRMEikonWithUserRACELink + user );
        WinRACELink.exec(launchRMEikonWithUserRACELink + user);
    }

    /**
     * 
     * Check the known Eikon file locations to see if current machine has Eikon installed.
     */
    public static boolean installedOnMachine()
    {

        // Returns before any environment variable or path is read.
        if (!OS.isWindows())
            return false;

        if ( isEikonFileInstalled( Eikon3File ) )
        {
        	return true;
        }
        // Reached only when the Eikon3File probe found nothing.
        return isEikonFileInstalled( Eikon4File );
    }
    
    private static boolean isEikonFileInstalled( String filename )
    {
        File dir;
        // On non-XP systems, checks PROGRAMDATA first and then APPDATA; an unset variable turns
        // into the text "null" at the start of the path.
        if (!OS.isWindowsXP())
        {
            // Get ProgramData
            String programData = System.getenv("PROGRAMDATA");
            // Get AppData
            String localAppData = System.getenv("APPDATA");

            logger.info("ProgramData:" + programData + " LocalAppData:" + localAppData);

        	dir = new File(programData + "\\" + ThomsonReuters + "\\" + filename  );
        	if (dir.exists()) {
                logger.info("File exists: " + dir );
                return true;
            }
        	// APPDATA normally ends in Roaming, so "..\Local" steps across to the sibling Local
        	// folder.
        	dir = new File(localAppData + "\\..\\Local\\" + ThomsonReuters + "\\" + filename  );
            if (dir.exists()) {
                logger.info("File exists: " + dir );
                return true;
            }

        } else if (OS.isWindowsXP()) {

            // Get All Users Profile
            String allUserProfile = System.getenv("ALLUSERSPROFILE");
            // Get Program Files
            String programFiles = System.getenv("ProgramFiles");
            // Get User Profile
            String userProfile = System.getenv("USERPROFILE");

        	dir = new File(allUserProfile + "\\Application Data\\" + ThomsonReuters + "\\" + filename ) ;
        	if ( dir.exists() ) {
                logger.info("File exists: " + dir );
        		return true;
        	}
        	logger.info("File does not exist: " + dir );

        	dir = new File(userProfile + "\\Application Data\\" + ThomsonReuters + "\\" + filename ) ;
        	if ( dir.exists() ) {
                logger.info("File exists: " + dir );
        		return true;
        	}
        	logger.info("File does not exist: " + dir );

        	// Ignores the filename and tests the TRD 6 folder, so it gives the same answer for
        	// both file names.
        	dir = new File(programFiles + "\\" + ThomsonReuters + "\\" + TRD6 ) ;
        	if ( dir.exists() ) {
                logger.info("File exists: " + dir );
        		return true;
        	}
        	logger.info("File does not exist: " + dir );
        }
        return false;
    }

    /**
     * Tries the three executable names in order and returns true on the first one WinFindProcess
     * reports.
     */
    public static boolean isRunningOnMachine()
    {
        // Check for Eikon.exe or kobra.exe in process list
        if (WinFindProcess.findProcess("eikon.exe"))
            return true;

        if (WinFindProcess.findProcess("Eikon.exe"))
            return true;

        if (WinFindProcess.findProcess("kobra.exe"))
            return true;
        return false;
    }
    
    public static void advancedSearchViaRACELink(String searchText)
    {
    	try {
    		
    		// A null search becomes an empty query, so the link is just the prefix followed by the
    		// suffix; "jane doe" encodes to "jane+doe".
    		String urlText = URLEncoder.encode( (null == searchText) ? "" : searchText , URL_ENCODING );
    		StringBuilder sb = new StringBuilder();
    		sb.append( AdvancedSearchRACELinkPrefix ).append ( urlText ).append( AdvancedSearchRACELinkSuffix ) ;
    		String raceLinkText = sb.toString();
    		logger.info( raceLinkText );
    		WinRACELink.exec( raceLinkText );
    		
    	} catch (UnsupportedEncodingException e) {
    		// Only logs here, so no link is opened when encoding fails.
    		logger.error( "UTF-8 URL encoding is not supported." );
    	}
    }

    /**
     * Prints the OS name and the results of the install and running checks.
     */
    public static void main(String[] args)
    {
        System.out.println("OS: " + OS.OS_NAME);
        System.out.println("Is Installed on Machine: " + installedOnMachine());
        System.out.println("Is Currently Running: " + isRunningOnMachine());
    }
}
