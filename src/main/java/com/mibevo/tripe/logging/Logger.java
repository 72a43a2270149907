/*
 * Static front end for all logging. A static initializer picks a plain or synchronized router from
 * the LOGSYNC property and registers syslog, file and console devices from the SYSLOG, FILELOG and
 * CONSOLELOG properties. Every level method passes straight to that single router, either through
 * log or logf. Debug calls return early unless DebugIsEnabled is true, while the other levels are
 * always routed. Devices can be added or removed at run time.
 */
package com.mibevo.tripe.logging;

import com.mibevo.tripe.logging.LogRouter.LogTarget;

/*
 * Several types of methods for each log level. The client will use the one that
 * best fits their context.
 */

public class Logger {

	public enum LogLevel {
		DEBUG, EVENT, ERROR, ALERT, DATA
	}

	/**
	 * Read once from the DEBUG system property when the class loads. It is volatile, so a setDebug
	 * made in one thread is seen by debug checks in others.
	 */
	public static volatile boolean DebugIsEnabled = Boolean.getBoolean("DEBUG");

	private static LogRouter router = null;

	static {
		// Boolean.getBoolean is true only when the property exists and equals true, ignoring case.
		// Any other value selects the unsynchronized router.
		if (Boolean.getBoolean("LOGSYNC")) {
			router = new LogRouterSynchronized();
		} else {
			router = new LogRouter();
		}
		// Log4J is never registered here; it is added only through addLog4J, and it logs nothing
		// until setLog4J has supplied an object.
		boolean useSyslog = Boolean.getBoolean("SYSLOG");
		if (useSyslog) {
			// If SysLogger cannot open its socket, its ConnectionException escapes this
			// initializer, and Logger fails to initialise.
			router.addTarget(LogTarget.SYSLOG);
		}
		boolean useFilelog = Boolean.getBoolean("FILELOG");
		if (useFilelog) {
			router.addTarget(LogTarget.FILELOG);
		}
		boolean useConsolelog = Boolean.getBoolean("CONSOLELOG");
		if (useConsolelog) {
			router.addTarget(LogTarget.CONSOLELOG);
		}
	} // static

	public static void setDebug(boolean setdebug) {
		DebugIsEnabled = setdebug;
	}

	/**
	 * Each add creates another device of that kind, so calling it twice duplicates output. The
	 * matching remove deletes every device of that kind.
	 */
	public static void addConsole() {
		router.addTarget(LogTarget.CONSOLELOG);
	}

	public static void removeConsole() {
		router.removeTarget(LogTarget.CONSOLELOG);
	}

	public static void addFile() {
		router.addTarget(LogTarget.FILELOG);
	}

	public static void removeFile() {
		router.removeTarget(LogTarget.FILELOG);
	}

	public static void addSyslog() {
		router.addTarget(LogTarget.SYSLOG);
	}

	public static void removeSyslog() {
		router.removeTarget(LogTarget.SYSLOG);
	}

    public static void addLog4J() {
        router.addTarget(LogTarget.LOG4JLOG);
    }

    public static void removeLog4J() {
        router.removeTarget(LogTarget.LOG4JLOG);
    }

	public static void data(Object... args) {
	    router.log(LogLevel.DATA, args);
	}
	
    public static void data(Object obj, int value) {
        router.log(LogLevel.DATA, obj, value);
    }
    
    public static void data(Object obj1, Object obj2, int value) {
        router.log(LogLevel.DATA, obj1, obj2, value);
    }
    
    public static void data(Object obj1, int value, Object obj2) { 
        router.log(LogLevel.DATA, obj1, value, obj2);
    }
    
    public static void data(int value, Object obj1, Object obj2) {
        router.log(LogLevel.DATA, value, obj1, obj2);
    }

    /**
     * This form wins only against the varargs form. data("a", "b") comes here with "a" as the
     * format, and b is left unused. data("a", 5) instead picks the (Object, int) form, because
     * overloads without varargs are resolved first.
     */
    public static void data(String format, Object ... args) {
        router.logf(LogLevel.DATA, format, args);
    }

    /**
     * The check runs before the router, so disabled debug calls build no header or message. The
     * caller still evaluates the arguments.
     */
    public static void debug(Object ... args) {
        if (!DebugIsEnabled) return;
        router.log(LogLevel.DEBUG, args);
    }

    public static void debug(Object obj, int value) {
        if (!DebugIsEnabled) return;
        router.log(LogLevel.DEBUG, obj, value);
    }
    
    public static void debug(Object obj1, Object obj2, int value) {
        if (!DebugIsEnabled) return;
        router.log(LogLevel.DEBUG, obj1, obj2, value);
    }

    public static void debug(Object obj1, int value, Object obj2) { 
        if (!DebugIsEnabled) return;
        router.log(LogLevel.DEBUG, obj1, value, obj2);
    }
    
    public static void debug(int value, Object obj1, Object obj2) {
        if (!DebugIsEnabled) return;
        router.log(LogLevel.DEBUG, value, obj1, obj2);
    }

    public static void debugf(String format, Object ... args) {
        if (!DebugIsEnabled) return;
        router.logf(LogLevel.DEBUG, format, args);
    }

    /**
     * EVENT, ERROR, ALERT and DATA have no enable switch. Only the devices decide what each level
     * becomes.
     */
    public static void event(Object ... args) {
        router.log(LogLevel.EVENT, args);
    }

    public static void event(Object obj, int value) {
        router.log(LogLevel.EVENT, obj, value);
    }
    
    public static void event(Object obj1, Object obj2, int value) {
        router.log(LogLevel.EVENT, obj1, obj2, value);
    }

    public static void event(Object obj1, int value, Object obj2) { 
        router.log(LogLevel.EVENT, obj1, value, obj2);
    }
    
    public static void event(int value, Object obj1, Object obj2) {
        router.log(LogLevel.EVENT, value, obj1, obj2);
    }

    public static void eventf(String format, Object ... args) {
        router.logf(LogLevel.EVENT, format, args);
    }

    public static void error(Object ... args) {
        router.log(LogLevel.ERROR, args);
    }

    public static void error(Object obj, int value) {
        router.log(LogLevel.ERROR, obj, value);
    }
    
    public static void error(Object obj1, Object obj2, int value) {
        router.log(LogLevel.ERROR, obj1, obj2, value);
    }

    public static void error(Object obj1, int value, Object obj2) { 
        router.log(LogLevel.ERROR, obj1, value, obj2);
    }
    
    public static void error(int value, Object obj1, Object obj2) {
        router.log(LogLevel.ERROR, value, obj1, obj2);
    }

    public static void errorf(String format, Object ... args) {
        router.logf(LogLevel.ERROR, format, args);
    }

    public static void alert(Object ... args) {
        router.log(LogLevel.ALERT, args);
    }

    public static void alert(Object obj, int value) {
        router.log(LogLevel.ALERT, obj, value);
    }
    
    public static void alert(Object obj1, Object obj2, int value) {
        router.log(LogLevel.ALERT, obj1, obj2, value);
    }

    public static void alert(Object obj1, int value, Object obj2) { 
        router.log(LogLevel.ALERT, obj1, value, obj2);
    }
 
    public static void alert(int value, Object obj1, Object obj2) {
        router.log(LogLevel.ALERT, value, obj1, obj2);
    }
    
    public static void alertf(String format, Object ... args) {
        router.logf(LogLevel.ALERT, format, args);
    }

}
