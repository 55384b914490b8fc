/* Stand-in for MindTerm (com.mindbright, not served): only what the plug-in's MindtermUtil and
 * Base64 callers use, written from those calls on top of java.security. */
package com.mindbright.ssh2;

import com.mindbright.jca.security.PrivateKey;
import com.mindbright.jca.security.PublicKey;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

/** An SSH2 signature algorithm with its key pair; only ssh-rsa. */
public class SSH2Signature
{
    private final String m_algorithm;
    private PrivateKey m_privateKey;
    private PublicKey m_publicKey;

    private SSH2Signature(String algorithm)
    {
        m_algorithm = algorithm;
    }

    public static SSH2Signature getInstance(String algorithm) throws SSH2Exception
    {
        if (!"ssh-rsa".equals(algorithm))
        {
            throw new SSH2Exception("unsupported signature algorithm " + algorithm);
        }
        return new SSH2Signature(algorithm);
    }

    public void initSign(PrivateKey privateKey) throws SSH2Exception
    {
        m_privateKey = privateKey;
    }

    public void setPublicKey(PublicKey publicKey) throws SSH2Exception
    {
        m_publicKey = publicKey;
    }

    /** @return the SSH wire form of the public key: string "ssh-rsa", mpint e, mpint n */
    public byte[] getPublicKeyBlob() throws SSH2SignatureException
    {
        if (m_publicKey == null)
        {
            throw new SSH2SignatureException("no public key set");
        }
        try
        {
            RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(m_publicKey.getEncoded()));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            byte[] name = m_algorithm.getBytes("US-ASCII");
            out.writeInt(name.length);
            out.write(name);
            byte[] e = key.getPublicExponent().toByteArray();
            out.writeInt(e.length);
            out.write(e);
            byte[] n = key.getModulus().toByteArray();
            out.writeInt(n.length);
            out.write(n);
            return bytes.toByteArray();
        }
        catch (GeneralSecurityException | IOException ex)
        {
            throw new SSH2SignatureException("not an RSA public key: " + ex.getMessage());
        }
    }
}
