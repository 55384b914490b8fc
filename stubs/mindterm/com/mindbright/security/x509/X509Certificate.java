/* Stand-in for MindTerm (com.mindbright, not served): only what the plug-in's MindtermUtil and
 * Base64 callers use, written from those calls on top of java.security. */
package com.mindbright.security.x509;

import com.mindbright.jca.security.JavaKey;
import com.mindbright.jca.security.PublicKey;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/** An X.509 certificate read from its DER encoding. */
public class X509Certificate
{
    private final java.security.cert.X509Certificate m_certificate;

    public X509Certificate(byte[] der) throws CertificateEncodingException
    {
        try
        {
            m_certificate = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        }
        catch (CertificateException ex)
        {
            throw new CertificateEncodingException(ex.getMessage());
        }
    }

    public PublicKey getPublicKey()
    {
        return new JavaKey(m_certificate.getPublicKey());
    }
}
