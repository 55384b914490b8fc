/*
 * Bundles an appliance address with the client's private key, client certificates and trusted
 * certificates, all fixed at construction. Adsap2SessionFactory passes them to a new Adsap2Client
 * and records this key against that client in the pool's map.
 */
package com.valtarex.protocols.adsap2;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * What an ADSAP2 session of the connection pool is opened with: the appliance's address
 * and the credentials of the client.
 */
public class Adsap2Key
{
    private final String address;
    private final PrivateKey privateKey;
    private final X509Certificate[] clientCertificates;
    private final X509Certificate[] trustedCertificates;

    public Adsap2Key(String address, PrivateKey privateKey, X509Certificate[] clientCertificates,
            X509Certificate[] trustedCertificates)
    {
        this.address = address;
        this.privateKey = privateKey;
        this.clientCertificates = clientCertificates;
        this.trustedCertificates = trustedCertificates;
    }

    public String getAddress()
    {
        return address;
    }

    /**
     * Package-private, so the credentials can only be read from within the adsap2 package.
     */
    PrivateKey getPrivateKey()
    {
        return privateKey;
    }

    X509Certificate[] getClientCertificates()
    {
        return clientCertificates;
    }

    X509Certificate[] getTrustedCertificates()
    {
        return trustedCertificates;
    }
}
