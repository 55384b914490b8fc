/* Stand-in for MindTerm (com.mindbright, not served): only what the plug-in's MindtermUtil and
 * Base64 callers use, written from those calls on top of java.security. */
package com.mindbright.jca.security;

/** A java.security key seen through MindTerm's key types. */
public class JavaKey implements PrivateKey, PublicKey
{
    private final java.security.Key m_key;

    public JavaKey(java.security.Key key)
    {
        m_key = key;
    }

    public String getAlgorithm()
    {
        return m_key.getAlgorithm();
    }

    public String getFormat()
    {
        return m_key.getFormat();
    }

    public byte[] getEncoded()
    {
        return m_key.getEncoded();
    }
}
