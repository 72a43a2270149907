package com.mibevo.tripe.apps.chat.token;

/**
 * Implementations of this interface create a token.
 */
public interface TokenMakerListener
{
    /**
     * Returns the token string built from the implementer's current state.
     */
    String createToken();
}
