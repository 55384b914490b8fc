/* Stand-in for MindTerm (com.mindbright, not served): only what the plug-in's MindtermUtil and
 * Base64 callers use, written from those calls on top of java.security. */
package com.mindbright.jca.security.spec;

import java.math.BigInteger;

public class RSAPrivateKeySpec
{
    private BigInteger m_modulus;
    private BigInteger m_privateExponent;

    public RSAPrivateKeySpec(BigInteger modulus, BigInteger privateExponent)
    {
        m_modulus = modulus;
        m_privateExponent = privateExponent;
    }

    public BigInteger getModulus()
    {
        return m_modulus;
    }

    public BigInteger getPrivateExponent()
    {
        return m_privateExponent;
    }
}
