/*
 * Contract for an output device: it receives the level, a prebuilt header and the message text.
 */
package com.mibevo.tripe.logging;

import com.mibevo.tripe.logging.Logger.LogLevel;

public interface LogDevice {

    public void log(LogLevel level, StringBuilder header, StringBuilder sb);

}
