package com.mibevo.tripe.network.util;

/**
 * This interface represents the listener for incoming input from stdin.
 * We keep it dead simple for starters.
 *
 */
public interface InputListener {

    /**
     * Called by the StdinConnection when text is available.
     *
     * @param text The data received from stdin.
     */
    public void handleInput(String text);


    /**
     * Called when stdin processing is shut down.
     */
    public void shutdown();
}
