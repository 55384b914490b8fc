/* Part of the DSView and ACS8000 stand-ins (not DSView's or the appliance's code): a certificate
 * and its private key, read from a PEM file on the class path. */
package com.valtarex.dsview.standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/** A certificate with its private key. */
public class Identity
{
    private final X509Certificate m_certificate;
    private final PrivateKey m_key;

    public Identity(X509Certificate certificate, PrivateKey key)
    {
        m_certificate = certificate;
        m_key = key;
    }

    /** Reads a certificate and a PKCS#8 RSA key from a PEM resource. */
    public static Identity load(String resource)
    {
        try (InputStream in = Identity.class.getClassLoader().getResourceAsStream(resource))
        {
            if (in == null)
            {
                throw new IllegalStateException("missing resource " + resource);
            }
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(block(pem, "CERTIFICATE").getBytes(StandardCharsets.US_ASCII)));
            String key = block(pem, "PRIVATE KEY").replaceAll("-----[A-Z ]+-----|\\s", "");
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
            return new Identity(cert, privateKey);
        }
        catch (IOException | GeneralSecurityException ex)
        {
            throw new IllegalStateException("cannot read identity " + resource, ex);
        }
    }

    private static String block(String pem, String type)
    {
        String begin = "-----BEGIN " + type + "-----";
        String end = "-----END " + type + "-----";
        int start = pem.indexOf(begin);
        return pem.substring(start, pem.indexOf(end, start) + end.length());
    }

    public X509Certificate getCertificate()
    {
        return m_certificate;
    }

    public PrivateKey getKey()
    {
        return m_key;
    }
}
