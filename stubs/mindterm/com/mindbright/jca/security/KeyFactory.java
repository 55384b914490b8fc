/* Stand-in for MindTerm (com.mindbright, not served): only what the plug-in's MindtermUtil and
 * Base64 callers use, written from those calls on top of java.security. */
package com.mindbright.jca.security;

import com.mindbright.jca.security.spec.InvalidKeySpecException;
import com.mindbright.jca.security.spec.RSAPrivateKeySpec;

/**
 * Delegates to the JDK KeyFactory, rethrowing its exceptions as this package's types with only
 * their message, and wraps keys in JavaKey.
 */
public class KeyFactory
{
    private final java.security.KeyFactory m_factory;

    private KeyFactory(java.security.KeyFactory factory)
    {
        m_factory = factory;
    }

    public static KeyFactory getInstance(String algorithm) throws NoSuchAlgorithmException
    {
        try
        {
            return new KeyFactory(java.security.KeyFactory.getInstance(algorithm));
        }
        catch (java.security.NoSuchAlgorithmException ex)
        {
            throw new NoSuchAlgorithmException(ex.getMessage());
        }
    }

    public PrivateKey generatePrivate(RSAPrivateKeySpec spec) throws InvalidKeySpecException
    {
        try
        {
            return new JavaKey(m_factory.generatePrivate(
                    new java.security.spec.RSAPrivateKeySpec(spec.getModulus(), spec.getPrivateExponent())));
        }
        catch (java.security.spec.InvalidKeySpecException ex)
        {
            throw new InvalidKeySpecException(ex.getMessage());
        }
    }
}
