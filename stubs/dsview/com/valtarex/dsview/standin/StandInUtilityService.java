/* Part of the DSView stand-in (not DSView's code): UI strings from properties files (DSView's and
 * the add-on's), RSA key pairs, and certificates signed with the DSView certificate (BouncyCastle). */
package com.valtarex.dsview.standin;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.UtilityService;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class StandInUtilityService implements UtilityService
{
    private static final int DEFAULT_KEY_SIZE = 2048;
    private static final long VALIDITY = 10L * 365 * 24 * 3600 * 1000;

    private final Properties m_resources = new Properties();
    private final Identity m_signer;
    private final SecureRandom m_random = new SecureRandom();

    /**
     * @param signer the DSView certificate and key that sign new certificates
     * @param resources class paths of the properties files with the UI strings
     */
    public StandInUtilityService(Identity signer, String... resources)
    {
        m_signer = signer;
        for (String resource : resources)
        {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource))
            {
                m_resources.load(in);
            }
            catch (IOException | NullPointerException ex)
            {
                throw new IllegalStateException("cannot read " + resource, ex);
            }
        }
    }

    public String getResource(String key)
    {
        return m_resources.getProperty(key);
    }

    public KeyPair generateKeyPair(int keySize) throws DSViewException
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(keySize, m_random);
            return generator.generateKeyPair();
        }
        catch (GeneralSecurityException ex)
        {
            throw new DSViewException("cannot generate a key pair", ex);
        }
    }

    public KeyPair generateKeyPair() throws DSViewException
    {
        return generateKeyPair(DEFAULT_KEY_SIZE);
    }

    public X509Certificate generateSignedCertificate(String address, KeyPair keyPair, Map extensions) throws DSViewException
    {
        try
        {
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    X500Name.getInstance(m_signer.getCertificate().getSubjectX500Principal().getEncoded()),
                    new BigInteger(64, m_random), new Date(now - 24L * 3600 * 1000), new Date(now + VALIDITY),
                    new X500Name("CN=" + address), keyPair.getPublic());
            for (Object o : extensions.entrySet())
            {
                Map.Entry e = (Map.Entry) o;
                builder.addExtension(new ASN1ObjectIdentifier((String) e.getKey()), false,
                        new DERUTF8String(String.valueOf(e.getValue())));
            }
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(m_signer.getKey())));
        }
        catch (GeneralSecurityException | OperatorCreationException | IOException ex)
        {
            throw new DSViewException("cannot generate a certificate for " + address, ex);
        }
    }
}
