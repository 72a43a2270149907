package com.mibevo.tripe.apps.chat.token;

import com.mibevo.tripe.util.CryptKey;

/**
 *  This class is used to generate a token based on the information passed to the Token Maker.
 *  The token is an encrypted string.  It is currently using the CryptKey class.
 *  The main method tests the symmetric encryption/decryption.
 */

public class TokenMaker implements TokenMakerListener
{

    String emailAddress = null;
    CryptKey cryptKeyMaker;

    /**
     * Every token this instance creates or checks goes through the one CryptKey built from this
     * pass code.
     */
    public TokenMaker( String passCode )
    {
        cryptKeyMaker = new CryptKey(passCode);
    }

    public void setEmailAddress(String emailAddress)
    {
        this.emailAddress = emailAddress;
    }

    @Override
    public String createToken()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("source:MIBEVO|sourceid:").append(emailAddress).append("|ts:").append(System.currentTimeMillis());

        String result = cryptKeyMaker.encrypt(sb.toString());
        System.out.println("TokenMaker Clear: " + sb.toString() );
        return (result);
    }

    /**
     * Returns the decrypted plain text; source and timestamp are not checked.
     */
    public String checkToken( String token )
    {
        return( cryptKeyMaker.decrypt( token) );
    }

    public static void main(String[] args)
    {
        TokenMaker tokenMaker = new TokenMaker("TestPasscode");
        tokenMaker.setEmailAddress("jane.doe@mail.example");

        String token = tokenMaker.createToken();

        String result = tokenMaker.checkToken( token );

        System.out.println("Result: " + result );

        System.out.println("Token: " + token );
    }

}
