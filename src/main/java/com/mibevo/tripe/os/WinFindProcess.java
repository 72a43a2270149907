/*
 * Runs the Windows tasklist.exe command, found under the directory in the windir environment
 * variable, and searches its output lines for a given text. findProcess stops at the first
 * matching line and reports whether one was found. countProcess reads every line and returns the
 * number of matches. Both close the child process's three streams in a finally block and, on an
 * I/O failure, print the stack trace and return false or zero.
 */
package com.mibevo.tripe.os;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class WinFindProcess {

    public static boolean findProcess(String processname) {
        boolean found = false;
        Process p = null;
        try {
            // If windir is unset, getenv returns null and the command path starts with "null", so
            // exec throws IOException and the method returns false.
            p = Runtime.getRuntime().exec(System.getenv("windir") + "\\system32\\" + "tasklist.exe");
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                // This is a plain case-sensitive substring test on the whole output line, so
                // "chrome.exe" also matches a line for any longer name that contains it.
                if (line.contains(processname)) {
                    found = true;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // p stays null when exec itself threw, in which case there are no streams to close.
            if (p != null) {
                WinExec.close(p.getOutputStream());
                WinExec.close(p.getInputStream());
                WinExec.close(p.getErrorStream());
            }
        }
        return found;
    }

    public static int countProcess(String processname) {
        int count = 0;
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(System.getenv("windir") + "\\system32\\" + "tasklist.exe");
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                // Each process appears on its own tasklist line, so counting matching lines counts
                // processes; three running copies give 3.
                if (line.contains(processname)) {
                    count++;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (p != null) {
                WinExec.close(p.getOutputStream());
                WinExec.close(p.getInputStream());
                WinExec.close(p.getErrorStream());
            }
        }
        return count;
    }

    /**
     * Manual check that prints the search and count results for a few sample process names.
     */
    public static void main(String[] args) {
        if (findProcess("chrome.exe"))
            System.out.println("chrome.exe found!");
        else
            System.out.println("chrome.exe not found!");
        if (findProcess("eikon.exe"))
            System.out.println("eikon.exe found!");
        else
            System.out.println("eikon.exe not found!");

        System.out.println("chrome.exe, num processes=" + countProcess("chrome.exe"));
        System.out.println("Eikon.Glide.Cef.exe, num processes=" + countProcess("Eikon.Glide.Cef.exe"));
    }

}
