package com.valtarex.plugin.common.ssl;

import java.util.Map;

/**
 * Interface for a service that can provide the needed certificates and keys
 * to establish a secured connection with the appliance
 */
public interface CertificateAndKeyProvider
{
    /**
     * Returns the certificates and key needed for this appliance
     * @param applianceMap the appliance information
     * @return the certificates and keys needed for the given appliance
     */
    CertificatesAndKey getCertificatesAndKey(Map applianceMap);
}
