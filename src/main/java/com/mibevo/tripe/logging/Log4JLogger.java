/*
 * Forwards log messages to a Log4J-style object supplied from outside through setLog4J. Until one
 * is set, every record is dropped silently.
 */
package com.mibevo.tripe.logging;

import com.mibevo.tripe.logging.Logger.LogLevel;

public class Log4JLogger implements LogDevice{

    public static interface Log4J { 
        public void debug(String msg); 
        public void info(String msg);
        public void error(String msg);
        public void fatal(String msg);
    }
    
    static Log4J log4J = null;
    
    public static void setLog4J(Log4J obj) { 
        log4J = obj;
    }

    public void log(LogLevel level, StringBuilder header, StringBuilder sb) {
        if (log4J != null) {
            // Only the message text is passed on; the header is not. EVENT and DATA both map to
            // info.
            switch (level) {
                case DEBUG: log4J.debug(sb.toString()); break;
                case ERROR: log4J.error(sb.toString()); break;
                case EVENT: log4J.info(sb.toString()); break;
                case ALERT: log4J.fatal(sb.toString()); break;
                case DATA: log4J.info(sb.toString()); break;
            }
        }
        
    }

}
