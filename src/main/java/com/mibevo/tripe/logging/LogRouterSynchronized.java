/*
 * Serialises the logging entry points of LogRouter. Each override is synchronized on the router
 * instance, so only one thread at a time fills the shared buffers and calls the devices. Logger
 * picks this class when the LOGSYNC property is true.
 */
package com.mibevo.tripe.logging;

import com.mibevo.tripe.logging.Logger.LogLevel;
import com.mibevo.tripe.os.OS;

public class LogRouterSynchronized extends LogRouter {

	/**
	 * Package-private, so instances are created only inside the logging package, such as by
	 * Logger's static initializer.
	 */
	LogRouterSynchronized() {
		super();
	}

	/**
	 * A static method cannot be overridden, so this only hides LogRouter.logStackTrace.
	 * LogRouter.log still calls its own unsynchronized version, not this one, and this copy locks
	 * on the class object.
	 */
	public static synchronized void logStackTrace(StringBuilder sb, Throwable t) {
		if (t == null)
			return;
		sb.append(OS.EOL);
		if (t.getMessage() != null) {
			sb.append(t.getMessage()).append(OS.EOL);
		}
		sb.append(t.getClass().getName()).append(OS.EOL);
		StackTraceElement[] ste = t.getStackTrace();
		for (int i = 0; i < ste.length; i++) {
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

	@Override
	public synchronized void log(LogLevel level, Object... args) {
		super.log(level, args);
	}

	@Override
	public synchronized void log(LogLevel level, Object obj, int value) {
		super.log(level, obj, value);
	}

	@Override
	public synchronized void log(LogLevel level, Object obj1, Object obj2, int value) {
		super.log(level, obj1, obj2, value);
	}

	@Override
	public synchronized void log(LogLevel level, Object obj1, int value, Object obj2) {
		super.log(level, obj1, value, obj2);
	}
	
	@Override
	public synchronized void log(LogLevel level, int value, Object obj1, Object obj2) { 
		super.log(level, value, obj1, obj2);
	}

	@Override
	public synchronized void logf(LogLevel level, String format, Object... args) {
		super.logf(level, format, args);
	}
	
}
