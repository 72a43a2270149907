/*
 * Starts an external program without waiting and closes all three of its standard streams at once,
 * logging instead of throwing when it cannot start; close is also used by WinRegistry.
 */
package com.mibevo.tripe.os;

import com.mibevo.tripe.logging.Logger;

import java.io.Closeable;
import java.io.IOException;

public class WinExec {

    /**
     * Starts a program without waiting for it.
     */
    public static void exec(String command) {
        try {
            // A one-element array makes the whole string the program to run, with no splitting
            // into arguments.
            Process p = Runtime.getRuntime().exec(new String[] { command });
            close(p.getOutputStream());
            close(p.getInputStream());
            close(p.getErrorStream());
        } catch (IOException e) {
            Logger.error("WinExec: unable to start", command, e.getMessage());
        }
    }

    /**
     * Closes a process stream, ignoring any error.
     */
    public static void close(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ignored) {
        }
    }
}
