/*
 * Reads one registry string by running the reg query command and scanning its output for the
 * value's line. Only the current-user hive is accepted, and any other handle throws before the OS
 * check, so it fails the same way on every platform. Off Windows, or when no line matches, the
 * result is null.
 */
package com.mibevo.tripe.os;

import com.mibevo.tripe.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

public class WinRegistry {
    public static final int HKEY_CURRENT_USER = 0x80000001;

    /**
     * Reads a string value from the Windows registry with "reg query".
     *
     * @return the value, or null if the key or value is missing or the machine has no Windows registry
     */
    public static String readString(int hkey, String key, String valueName)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if (hkey != HKEY_CURRENT_USER) {
            throw new IllegalArgumentException("hkey=" + hkey);
        }
        String root = "HKCU";
        if (!OS.isWindows()) {
            return null;
        }

        Process p = null;
        try {
            // Errors are merged into standard output, so one stream is drained; an error message
            // that lacks the three-field shape falls through to null.
            p = new ProcessBuilder("reg", "query", root + "\\" + key, "/v", valueName).redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                // "    <name>    REG_SZ    <value>"
                String[] parts = line.trim().split(" {4}", 3);
                // Trimmed and split on exactly four spaces into at most three parts, "version
                // REG_SZ    1.2" gives [version, REG_SZ, 1.2], and 1.2 is returned; the name match
                // ignores case.
                if (parts.length == 3 && parts[0].equalsIgnoreCase(valueName) && parts[1].startsWith("REG_")) {
                    return parts[2];
                }
            }
        } catch (IOException e) {
            Logger.error("WinRegistry: unable to read", root, key, valueName, e.getMessage());
        } finally {
            // Runs on the early return too, so the streams are closed whether the value was found,
            // missing or the read failed.
            if (p != null) {
                WinExec.close(p.getOutputStream());
                WinExec.close(p.getInputStream());
            }
        }
        return null;
    }
}
