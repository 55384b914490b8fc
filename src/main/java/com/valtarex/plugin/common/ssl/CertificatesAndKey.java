package com.valtarex.plugin.common.ssl;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Represent the certificates and keys needed for a establishing a secure connection with an appliance.
 */
public class CertificatesAndKey
{
    private X509Certificate dsviewCert;
    private PrivateKey dsviewKey;
    private X509Certificate applianceCert;

    /**
     * Constructor
     * @param clientCert the certificate that can be used by the DSView for a secure connection with an appliance
     * @param clientKey the PrivateKey that can be used by the DSView for a secure connection with an appliance
     * @param serverCert the appliance certificate to trust for a secure connection with it
     */
    public CertificatesAndKey(X509Certificate clientCert, PrivateKey clientKey, X509Certificate serverCert)
    {
        this.dsviewCert = clientCert;
        this.dsviewKey = clientKey;
        this.applianceCert= serverCert;
    }

    /**
     * Returns the certificate that can be used by the DSView for a secure connection with an appliance
     * @return the certificate that can be used by the DSView for a secure connection with an appliance
     */
    public X509Certificate getDSViewCert()
    {
        return dsviewCert;
    }

    /**
     * Returns the PrivateKey that can be used by the DSView for a secure connection with an appliance
     * @return the PrivateKey that can be used by the DSView for a secure connection with an appliance
     */
    public PrivateKey getDSViewKey()
    {
        return dsviewKey;
    }

    /**
     * Returns the appliance certificate to trust for a secure connection with it
     * @return the appliance certificate to trust for a secure connection with it
     */
    public X509Certificate getApplianceCert()
    {
        return applianceCert;
    }
}
