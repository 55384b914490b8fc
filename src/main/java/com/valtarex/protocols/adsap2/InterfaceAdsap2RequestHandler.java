package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;

/**
 * Answers the requests that an Adsap2Server receives.
 */
public interface InterfaceAdsap2RequestHandler
{
    /**
     * @param peerAddress the address of the connecting client
     * @return the certificates a client at that address may present, or null for the default trust
     */
    X509Certificate[] getCertificates(String peerAddress);

    /**
     * @param peerAddress the address of the client
     * @param request the request received
     * @return the reply to send
     */
    Adsap2Message handleRequest(String peerAddress, Adsap2Message request)
        throws ExceptionRequestFailed, ExceptionNotSupported;

    void serverStopped();
}
