/* Stand-in for DSView's NMM add-on API (com.valtarex.dsview.external.nmmapi), written from the
 * plug-in's calls; it is not DSView's own code. */
package com.valtarex.dsview.external.nmmapi;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Map;

/** Resources and certificate services of DSView. */
public interface UtilityService
{
    /** @return the UI string of the key, or null when it is missing */
    String getResource(String key);

    KeyPair generateKeyPair(int keySize) throws DSViewException;

    KeyPair generateKeyPair() throws DSViewException;

    /** @return a certificate for the address, signed by DSView, carrying the extensions (OID to value) */
    X509Certificate generateSignedCertificate(String address, KeyPair keyPair, Map extensions) throws DSViewException;
}
