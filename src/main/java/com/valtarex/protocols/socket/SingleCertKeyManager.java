/*
 * Serves one private key and one certificate chain to JSSE regardless of the alias asked for. The
 * alias choice and listing methods each return a fixed entry from the strings table, while
 * getCertificateChain and getPrivateKey ignore their alias argument, so any alias the engine picks
 * resolves to the same key material. A null chain is reported as an empty array, and a null key is
 * returned as is.
 */
package com.valtarex.protocols.socket;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

class SingleCertKeyManager implements X509KeyManager
{
    /** cert chain */
    private X509Certificate[] certificateChain;

    /** private key */
    private PrivateKey privateKey;

    /**
     * Constructor
     * 
     * @param privateKey
     * @param certificateChain
     */
    SingleCertKeyManager(PrivateKey privateKey, X509Certificate[] certificateChain)
    {
        // Keeps the caller's array reference.
        this.certificateChain = certificateChain;
        this.privateKey = privateKey;
    }

    /**
     * @see javax.net.ssl.X509KeyManager#getCertificateChain(java.lang.String)
     */
    public X509Certificate[] getCertificateChain(String alias)
    {
        // Returns an empty array instead of null, so callers that iterate the chain never see a
        // null.
        return certificateChain == null ? new X509Certificate[0] : certificateChain;
    }

    /**
     * @see javax.net.ssl.X509KeyManager#getPrivateKey(java.lang.String)
     */
    public PrivateKey getPrivateKey(String alias)
    {
        // The alias is ignored; the single stored key is returned for any name.
        return privateKey;
    }

    /**
     * @see javax.net.ssl.X509KeyManager#chooseClientAlias(java.lang.String[], java.security.Principal[],
     *      java.net.Socket)
     */
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
    {
        // Returns the same alias for every key type, issuer list and socket, without checking that
        // the stored key matches the requested type.
        return strings[3];
    }

    /**
     * @see javax.net.ssl.X509KeyManager#chooseServerAlias(java.lang.String, java.security.Principal[],
     *      java.net.Socket)
     */
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        return strings[2];
    }

    /**
     * @see javax.net.ssl.X509KeyManager#getClientAliases(java.lang.String, java.security.Principal[])
     */
    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        // Lists a single fixed alias regardless of key type or issuers.
        return new String[]
        { strings[1] };
    }

    /**
     * @see javax.net.ssl.X509KeyManager#getServerAliases(java.lang.String, java.security.Principal[])
     */
    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return new String[]
        { strings[0] };
    }

    /**
     * XORs each char in place with a key chosen by index mod 5: 46, 58, 77 and 104 for indexes 0
     * to 3 and 51 for index 4, so index 6 gets 58.
     */
    private static String decode(char chars[])
    {

        // xor each char with a position-dependent key
        for (int i = 0, l = chars.length; i < l; i++)
            switch (i % 5)
            {
            default:
                chars[i] ^= 51;
                break;

            case 3:
                chars[i] ^= 104;
                break;

            case 0:
                chars[i] ^= 46;
                break;

            case 1:
                chars[i] ^= 58;
                break;

            case 2:
                chars[i] ^= 77;
                break;

            }

        return new String(chars).intern();
    }

    /**
     * Only a string of exactly one char gets an extra XOR with 0x33 before decode; all others pass
     * through unchanged.
     */
    private static char[] decodeChars(String s)
    {
        // convert string to char array
        char chars[] = s.toCharArray();

        // if have only a single char
        if (chars.length == 1)
        {
            // then xor the char with 0x33
            chars[0] ^= 0x33;
        }

        return chars;
    }

    /**
     * Built once at class initialization; its four entries are the aliases returned by the four
     * alias methods above.
     */
    private final static String strings[] = {

    decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),

    };
}
