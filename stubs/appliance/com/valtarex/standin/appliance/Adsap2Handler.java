/* Part of the ACS8000 appliance stand-in (not the appliance's code): answers the ADSAP2
 * requests that the project's own Adsap2Server receives. */
package com.valtarex.standin.appliance;

import com.valtarex.dsview.standin.Identity;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.adsap2.AbstractAdsap2RequestHandler;
import com.valtarex.protocols.adsap2.Adsap2ClearCertificatesRequest;
import com.valtarex.protocols.adsap2.Adsap2PreauthorizeReply;
import com.valtarex.protocols.adsap2.Adsap2PreauthorizeRequest;
import com.valtarex.protocols.adsap2.Adsap2SetCertificatesRequest;
import com.valtarex.protocols.adsap2.Adsap2StatusReply;

import java.security.cert.X509Certificate;

/** Keeps the pushed unit certificate and key, clears them, and preauthorizes sessions. */
public class Adsap2Handler extends AbstractAdsap2RequestHandler
{
    private final ApplianceState m_state;

    public Adsap2Handler(ApplianceState state)
    {
        m_state = state;
    }

    /** Only the DSView the appliance trusts may connect. */
    public X509Certificate[] getCertificates(String peerAddress)
    {
        // The peerAddress argument is ignored, so every peer gets the one DSView certificate that
        // the state trusts at the time of the call.
        return new X509Certificate[] { m_state.getDSViewCertificate() };
    }

    protected Adsap2StatusReply handleSetCertificatesRequest(String peer, Adsap2SetCertificatesRequest request)
        throws ExceptionRequestFailed
    {
        m_state.setIdentity(new Identity(request.getApplianceCertificate(), request.getPrivateKey()),
                request.getDSViewCertificate());
        return Adsap2StatusReply.createSetCertificatesReply(Adsap2StatusReply.STATUS_OK);
    }

    protected Adsap2StatusReply handleClearCertificatesRequest(String peer, Adsap2ClearCertificatesRequest request)
        throws ExceptionRequestFailed
    {
        m_state.setIdentity(null, null);
        return Adsap2StatusReply.createClearCertificatesReply(Adsap2StatusReply.STATUS_OK);
    }

    protected Adsap2PreauthorizeReply handlePreAuthorizeRequest(String peer, Adsap2PreauthorizeRequest request)
        throws ExceptionRequestFailed
    {
        m_state.preauthorize(request.getSessionCertificate());
        // The session certificate is stored without any check, and the status is always STATUS_OK.
        return Adsap2PreauthorizeReply.createPreauthorizeReply(Adsap2StatusReply.STATUS_OK);
    }
}
