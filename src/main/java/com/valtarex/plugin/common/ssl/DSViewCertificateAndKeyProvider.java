package com.valtarex.plugin.common.ssl;

import com.valtarex.plugin.common.utils.DSViewHelper;

import java.security.cert.X509Certificate;
import java.util.Map;

/**
 *  Provides the certificates and keys used by the DSView.
 *  It provides the global certificates and key when the appliance has no OID
 *  or uses the global appliance certificate; otherwise it
 *  loads and uses appliance specific certificates and keys
 */
public class DSViewCertificateAndKeyProvider implements CertificateAndKeyProvider
{
    private  CertificatesAndKey getCertificatesAndKey()
    {
        return DSViewHelper.getInstance().getGlobalCertificatesAndKey();
    }

    private CertificatesAndKey getCertificatesAndKey(Map entityMap, X509Certificate applianceCert)
    {
        return DSViewHelper.getInstance().loadDSViewCertificateAndKey(entityMap, applianceCert);
    }

    private X509Certificate getApplianceGlobalCertificate()
    {
        return DSViewHelper.getInstance().getApplianceGlobalCertificate();
    }

    @Override
    public CertificatesAndKey getCertificatesAndKey(Map applianceMap)
    {
        Long oid = (Long)applianceMap.get("AvctOid");
        if (oid == null)
        {
            throw new IllegalArgumentException("UNIT_OID must be provided in the appliance map");
        }
        X509Certificate applianceCert = (X509Certificate)applianceMap.get("AvctUnitCertificate");
        X509Certificate applianceGlobalCert = getApplianceGlobalCertificate();
        CertificatesAndKey cnk;
        if (oid.longValue() == 0 || applianceGlobalCert.equals(applianceCert))
        {
            cnk = getCertificatesAndKey();
        }
        else
        {
            cnk = getCertificatesAndKey(applianceMap, applianceCert);
        }
        return cnk;
    }


}
