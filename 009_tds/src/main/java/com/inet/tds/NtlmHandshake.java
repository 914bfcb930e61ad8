package com.inet.tds;

import java.io.IOException;

/**
 * The three messages of a Windows (NTLM) login. A caller can put its own implementation into the connection properties, with
 * the class object NtlmHandshake.class as the key; else NtlmAuthenticator is used.
 */
public interface NtlmHandshake {

    /**
     * @return the NTLM negotiate message (type 1) that is sent with the login
     * @throws IOException if the message cannot be created
     */
    byte[] getMessage1() throws IOException;

    /**
     * @param message the NTLM challenge message (type 2) of the server
     */
    void setMessage2( byte[] message );

    /**
     * @return the NTLM authenticate message (type 3) that answers the challenge
     */
    byte[] getMessage3();
}
