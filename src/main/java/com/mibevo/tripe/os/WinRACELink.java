package com.mibevo.tripe.os;

import com.mibevo.tripe.logging.Logger;

import java.io.IOException;

public class WinRACELink {

    /**
     * Hands a reuters:// RACE link to the Windows shell, which passes it to Eikon Desktop.
     */
    public static void exec(String raceLink) {
        try {
            // The link goes as one argument to the handler for its scheme; no output is read and
            // the process is not waited for.
            Process p = Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", raceLink });
            WinExec.close(p.getOutputStream());
            WinExec.close(p.getInputStream());
            WinExec.close(p.getErrorStream());
        } catch (IOException e) {
            Logger.error("WinRACELink: unable to open", raceLink, e.getMessage());
        }
    }
}
