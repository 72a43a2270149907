/*
 * Prints each record to standard output as the level, a space, the prebuilt header and the message
 * text, flushing after every record.
 */
package com.mibevo.tripe.logging;

import com.mibevo.tripe.logging.Logger.LogLevel;

public class ConsoleLogger implements LogDevice {

    public void log(LogLevel level, StringBuilder header,StringBuilder sb) {
        System.out.print(level); System.out.print(' ');
        System.out.print(header);
        System.out.println(sb.toString());
        System.out.flush();
    }

}
