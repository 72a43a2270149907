/*
 * Callbacks for connection events. In the shown connection code, onMessage, onStartOfSession,
 * onEndOfSession and onRecovered are invoked, and getName labels the error logs written when a
 * callback throws.
 */
package com.mibevo.tripe.protocol.soup;

import com.mibevo.tripe.util.ByteArray;

public interface MessageListener {
    
    public void onMessage(ByteArray data);
    
    public void onStartOfSession(String session);
    
    public void onEndOfSession(String session);
    
    public void onConnect();
    
    public void onDisconnect();
    
    public void onRecovered();
    
    public void onTimeout();
    
    public String getName();
    
}
