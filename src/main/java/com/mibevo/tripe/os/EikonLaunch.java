/*
 * Passes a fixed link string to WinRACELink.exec when the class is run directly; it does nothing
 * else.
 */
package com.mibevo.tripe.os;

public class EikonLaunch {
    public static final String launchEikonRACELink = "reuters://REALTIME/verb=Internet Explorer Object/url=cpurl://views.cp./Explorer/GuideDefault.aspx?s=GFX01+AL+3&st=Menu+G+C";

    public static void main(String[] args) {
        WinRACELink.exec(launchEikonRACELink);
    }

}
