/*
 * Turns log calls into a header and a message and hands both to every registered output device.
 * Each log or logf call clears two static buffers, writes the timestamp and host header into one
 * and the message into the other, then calls the devices from last added to first. The buffers,
 * formatter and date are static and reused on every call, so calls must not overlap.
 * LogRouterSynchronized serialises them by locking each entry point.
 */
package com.mibevo.tripe.logging;

import com.mibevo.tripe.logging.Logger.LogLevel;
import com.mibevo.tripe.os.OS;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;

public class LogRouter {

    /**
     * Chooses which device class addTarget creates and which class removeTarget deletes.
     */
    public static enum LogTarget { SYSLOG, FILELOG, CONSOLELOG, LOG4JLOG  }

    /**
     * Message buffer. logFormatter is bound to it, so logf output lands here directly.
     */
    private final static StringBuilder sb = new StringBuilder(256);
    private final static StringBuilder header = new StringBuilder(64);
    
    
    private static final SimpleDateFormat syslogDateFormatter = new SimpleDateFormat(
            "MMM dd HH:mm:ss.SSS");
    private final static Formatter logFormatter = new Formatter(sb);
    private final static Date dateTime = new Date();

    private List<LogDevice> targets = new ArrayList<LogDevice>();

    /**
     * Set by the constructor. buildLogHeader falls back to "localhost C:00" only while it is still
     * null.
     */
    private static String hostname = null;
    /**
     * Default CPU label, replaced only when JVMNAME has exactly two dot-separated parts.
     */
    private static String CPU = "99";


	public LogRouter() {
		// determine the hostname
		String jvmName = System.getProperty("JVMNAME");
		// Without JVMNAME the local host name is used, or localhost if it cannot be resolved.
		if (jvmName == null) {
			try {
				InetAddress addr = InetAddress.getLocalHost();
				hostname = addr.getHostName();
			} catch (UnknownHostException e) {
				hostname = "localhost";
			}
		} else {
			// Example: JVMNAME=alpha.3 gives hostname alpha and CPU 3. A plain alpha keeps CPU 99,
			// and a.b.c sets hostname a and also keeps CPU 99.
			String[] result = jvmName.split("\\."); // JVMNAME=server.CPU
			// split drops trailing empty strings, so a value made only of dots yields an empty
			// array and falls back to localhost.
			if (result.length != 0) {
				hostname = result[0];
				if (result.length == 2) {
					CPU = result[1];
				}
			} else {
				hostname = "localhost";
			}
		}
	}

    /**
     * Each call creates a new device, so adding the same target twice sends every record to it
     * twice. A SysLogger that cannot open its socket throws from here, and nothing is added.
     */
    public void addTarget(LogTarget target) {
        switch (target) {
        case SYSLOG: 
            SysLogger sysLogger = new SysLogger();
            targets.add(sysLogger);
            break;
        case FILELOG:
            FileLogger fileLogger = new FileLogger();
            targets.add(fileLogger);
            break;
        case CONSOLELOG:
            ConsoleLogger consLogger = new ConsoleLogger();
            targets.add(consLogger);
            break;
        case LOG4JLOG:
            Log4JLogger logger = new Log4JLogger();
            targets.add(logger);
            break;
        }
    }

    /**
     * Walks from the end so a removal does not shift indexes still to be visited. Every device of
     * the matching class is removed, duplicates included.
     */
    public void removeTarget(LogTarget target) {
        for (int i = targets.size(); --i >= 0;) {
                switch (target) {
                case SYSLOG:
                    if (targets.get(i) instanceof SysLogger) targets.remove(i);
                    break;
                case FILELOG:
                    if (targets.get(i) instanceof FileLogger) targets.remove(i);
                    break;
                case CONSOLELOG:
                    if (targets.get(i) instanceof ConsoleLogger) targets.remove(i);
                    break;
                case LOG4JLOG:
                    if (targets.get(i) instanceof Log4JLogger) targets.remove(i);
                    break;
                }
        }
    }

    /**
     * Builds the header as month, day and time to the millisecond, then the host and the "C:"
     * label, ending in a space so devices can append the message directly. For host alpha and CPU
     * 3 the header ends in "alpha C:3 ". The level parameter is not used.
     */
    private void buildLogHeader(StringBuilder sb, LogLevel level) {
        dateTime.setTime(System.currentTimeMillis());
        sb.append(syslogDateFormatter.format(dateTime)).append(' ');
        if (hostname != null) {
            sb.append(hostname).append(" C:").append(CPU);
        } else {
            sb.append("localhost C:00");
        }
        sb.append(' ');
    }
    
    /**
     * Appends the message if any, the class name and one line per stack frame, then recurses into
     * the cause chain. After the innermost throwable it ends with a fixed marker. The output
     * starts with a line break, so a trace never runs on from preceding text.
     */
    public static void logStackTrace(StringBuilder sb, Throwable t) {
        if (t == null) return;
        sb.append(OS.EOL);
        if (t.getMessage() != null) {
            sb.append(t.getMessage()).append(OS.EOL);
        }
        sb.append(t.getClass().getName()).append(OS.EOL);
        StackTraceElement [] ste = t.getStackTrace();
        for (int i=0 ; i < ste.length ; i++) {
            sb.append(ste[i]).append(OS.EOL);
        }
        Throwable cause = t.getCause();
        if (cause != null) {
            sb.append("CAUSE:").append(OS.EOL);
            logStackTrace(sb, cause);
        } else {
            sb.append("[ No other nested throwables ]");
        }
    }
    
    /**
     * Arguments are joined by single spaces. A Throwable is expanded into its stack trace, and
     * null becomes the text null. Example: log(EVENT, "x", 5, null) produces "x 5 null".
     */
    public void log(LogLevel level, Object ... args) {
        sb.setLength(0);
        header.setLength(0);
        buildLogHeader(header, level);
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Throwable) {
                Throwable exc = (Throwable)arg;
                logStackTrace(sb, exc);
            } else {
            sb.append(String.valueOf(arg));
            }
            if (i != args.length - 1) {
                sb.append(' ');
            }
        }
        // Every device gets the same two builders. A device must not keep them past this call,
        // because the next record clears them.
        for (int i = targets.size() - 1; i >= 0; i--) {
            targets.get(i).log(level, header, sb);
        }
    }

    /**
     * The fixed-arity forms build the message without a varargs array or boxing the int. Each
     * writes its values in parameter order, separated by single spaces.
     */
    public void log(LogLevel level, Object obj, int value) {

        sb.setLength(0);
        header.setLength(0);
        buildLogHeader(header, level);
        sb.append(String.valueOf(obj)).append(' ');
        sb.append(String.valueOf(value));
        for (int i = targets.size() - 1; i >= 0; i--) {
            targets.get(i).log(level, header, sb);
        }
    }

    // obj1, obj2, value
    public void log(LogLevel level, Object obj1, Object obj2, int value) {

        sb.setLength(0);
        header.setLength(0);
        buildLogHeader(header, level);
        sb.append(String.valueOf(obj1)).append(' ');
        sb.append(String.valueOf(obj2)).append(' ');
        sb.append(String.valueOf(value));
        for (int i = targets.size() - 1; i >= 0; i--) {
            targets.get(i).log(level, header, sb);
        }
    }

    // obj1: pref, value, obj2: postf
    public void log(LogLevel level, Object obj1, int value, Object obj2) {

        sb.setLength(0);
        header.setLength(0);
        buildLogHeader(header, level);
        sb.append(String.valueOf(obj1)).append(' ');
        sb.append(String.valueOf(value)).append(' ');
        sb.append(String.valueOf(obj2));
        for (int i = targets.size() - 1; i >= 0; i--) {
            targets.get(i).log(level, header, sb);
        }
    }

    // value, obj1, obj2
    public void log(LogLevel level, int value, Object obj1, Object obj2) {

        sb.setLength(0);
        header.setLength(0);
        buildLogHeader(header, level);
        sb.append(String.valueOf(value)).append(' ');
        sb.append(String.valueOf(obj1)).append(' ');
        sb.append(String.valueOf(obj2));
        for (int i = targets.size() - 1; i >= 0; i--) {
            targets.get(i).log(level, header, sb);
        }
    }

    public void logf(LogLevel level, String format, Object ... args) {
        sb.setLength(0);
        header.setLength(0);
        buildLogHeader(header, level);
        try {
            logFormatter.format(format, args);
        } catch (Exception exc) {
            // Reached when formatting throws, for example a %d given a String. The exception text,
            // the raw format and every argument are appended, so the record is still sent. Any
            // output the formatter wrote before failing may remain at the front.
            sb.append(exc.toString()).append(' ');
            sb.append(format).append(' ');
            for (Object arg : args) {
                sb.append(String.valueOf(arg)).append(' ');
            }
        }

        for (int i = targets.size() - 1; i >= 0; i--) {
            targets.get(i).log(level, header, sb);
        }
    }
    
}
