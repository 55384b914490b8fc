/*
 * Bridges standard Java RSA keys and X.509 certificates to the Mindbright crypto types, so that an
 * ssh-rsa signature can be built from a JCA private key and a certificate. generateSignature ties
 * the steps together: it converts the private key, takes the public key from the certificate, and
 * returns a signature ready to sign. calculateBubbleBabble then fingerprints that signature's
 * public key blob.
 */
package com.valtarex.plugin.common.utils;

import com.mindbright.jca.security.KeyFactory;
import com.mindbright.jca.security.NoSuchAlgorithmException;
import com.mindbright.jca.security.PrivateKey;
import com.mindbright.jca.security.PublicKey;
import com.mindbright.jca.security.spec.InvalidKeySpecException;
import com.mindbright.jca.security.spec.RSAPrivateKeySpec;
import com.mindbright.ssh2.SSH2Exception;
import com.mindbright.ssh2.SSH2KeyFingerprint;
import com.mindbright.ssh2.SSH2Signature;
import com.mindbright.ssh2.SSH2SignatureException;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

public class MindtermUtil {

    /**
     * Convert a java.security.PrivateKey to com.mindbright.jca.security.PrivateKey
     */
    public static PrivateKey convert(java.security.PrivateKey privateKey)
    throws InvalidKeySpecException {
        // The cast makes an RSA key a precondition; any other key type throws ClassCastException.
        RSAPrivateKey pk = (RSAPrivateKey) privateKey;
        // Only the modulus and private exponent go into the spec, so any CRT values of the source
        // key are not passed on.
        RSAPrivateKeySpec rsapks = new RSAPrivateKeySpec(pk.getModulus(), pk.getPrivateExponent());

        KeyFactory rsaKeyFact = null;
        try {
            rsaKeyFact = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException ex) {
            // The checked lookup failure is rethrown unchecked, which keeps it out of the method's
            // throws clause.
            throw new RuntimeException("no RSA algorithm available", ex);
        }

        return rsaKeyFact.generatePrivate(rsapks);
    }

    public static PublicKey getPublicKey(X509Certificate cert) throws CertificateEncodingException {
        // java.security.X509Certificate => com.mindbright.security.x509.X509Certificate
        com.mindbright.security.x509.X509Certificate mindtermCert = new com.mindbright.security.x509.X509Certificate(cert.getEncoded());
        return mindtermCert.getPublicKey();
    }

    // assumes ssh-rsa
    public static SSH2Signature generateSignature(java.security.PrivateKey privateKey, X509Certificate cert)
    throws SSH2Exception, InvalidKeySpecException, CertificateEncodingException {
        SSH2Signature sign = SSH2Signature.getInstance("ssh-rsa");
        sign.initSign(convert(privateKey));
        sign.setPublicKey(getPublicKey(cert));

        return sign;
    }

    // bubble babble fingerprint of the signature's public key blob
    public static String calculateBubbleBabble (SSH2Signature signature) throws SSH2SignatureException {
            byte[] blob = signature.getPublicKeyBlob();
            return SSH2KeyFingerprint.bubbleBabble(blob);
    }
}
