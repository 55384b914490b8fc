/* Stand-in for the maker's library com.valtarex.lib (not served), written from the plug-in's calls. */
package com.valtarex.lib.security;

import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

/** The encoded form of an RSA public key as ADSAP2 carries it (X.509 SubjectPublicKeyInfo). */
public class RSAEncodedPublicKeySpec
{
    private byte[] m_encoded;

    public RSAEncodedPublicKeySpec(byte[] encoded)
    {
        m_encoded = encoded;
    }

    public KeySpec getKeySpec()
    {
        return new X509EncodedKeySpec(m_encoded);
    }
}
