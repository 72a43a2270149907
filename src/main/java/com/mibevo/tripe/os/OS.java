/*
 * Identifies the running operating system with case-insensitive substring tests on the os.name
 * system property, which is read and lowercased once when the class loads. The static initializer
 * uses the Unix, Mac and Solaris tests to pick the line terminator stored in EOL. Those systems
 * get a single linefeed. Every other system, including an unrecognised one, gets carriage return
 * plus linefeed.
 */
package com.mibevo.tripe.os;

public class OS {
    /**
     * Declared before the static block, so it is already set when that block runs its tests.
     */
    public static final String OS_NAME = System.getProperty("os.name").toLowerCase();
    public static char[] EOL;

    public final static String CRLF = "\r\n";

    static {
      // A name that matches none of the three tests, such as "windows 10", falls into the CRLF
      // branch.
      if (isUnix() || isMac() || isSolaris()) {
         EOL = "\n".toCharArray();
      }else {
         EOL = "\r\n".toCharArray();
      }
    }

    public static boolean isWindows() {
        return (OS_NAME.indexOf("win") >= 0);
    }

    public static boolean isWindows8() {
        return (OS_NAME.indexOf("windows 8") >= 0);
    }

	public static boolean isWindows7() {
		return (OS_NAME.indexOf("windows 7") >= 0);
	}

	public static boolean isWindowsVista() {
        return (OS_NAME.indexOf("windows vista") >= 0);
    }

    public static boolean isWindowsXP() {
        return (OS_NAME.indexOf("windows xp") >= 0);
    }

    public static boolean isMac() {
        return (OS_NAME.indexOf("mac") >= 0);
    }

    public static boolean isUnix() {
        // "nix" matches names like "unix" and "nux" matches "linux", so each test is a loose
        // fragment match rather than an exact name.
        return (OS_NAME.indexOf("nix") >= 0) || (OS_NAME.indexOf("nux") >= 0) || (OS_NAME.indexOf("aix") >= 0);
    }

    public static boolean isSolaris() {
        return (OS_NAME.indexOf("sunos") >= 0);
    }

    public static void main(String[] args) {
		System.out.println("OS=" + OS_NAME);
	}
	
}
