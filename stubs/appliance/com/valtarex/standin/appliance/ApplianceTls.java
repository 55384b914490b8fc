/* Part of the ACS8000 appliance stand-in (not the appliance's code): the TLS of its avtrans
 * service, which follows the appliance's identity as enrolment changes it. */
package com.valtarex.standin.appliance;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;

/** Presents the appliance's current certificate and accepts only the DSView certificate it trusts. */
class ApplianceTls
{
    private static final String ALIAS = "appliance";

    static SSLContext context(final ApplianceState state) throws Exception
    {
        KeyManager keys = new X509ExtendedKeyManager()
        {
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
            {
                return ALIAS;
            }

            public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine)
            {
                return ALIAS;
            }

            public String[] getServerAliases(String keyType, Principal[] issuers)
            {
                return new String[] { ALIAS };
            }

            public X509Certificate[] getCertificateChain(String alias)
            {
                // The chain is read from the state on each call, so a handshake after setIdentity
                // presents the new certificate. It holds only that one certificate, with no
                // issuers.
                return new X509Certificate[] { state.getIdentity().getCertificate() };
            }

            public PrivateKey getPrivateKey(String alias)
            {
                return state.getIdentity().getKey();
            }

            public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
            {
                return null;
            }

            public String[] getClientAliases(String keyType, Principal[] issuers)
            {
                return null;
            }
        };
        TrustManager trust = new X509ExtendedTrustManager()
        {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
            {
                // Only chain[0] is compared, by equality, with the one trusted DSView certificate;
                // issuers, dates and the rest of the chain are not checked.
                if (chain == null || chain.length == 0 || !chain[0].equals(state.getDSViewCertificate()))
                {
                    throw new CertificateException("not the DSView this appliance trusts");
                }
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException
            {
                checkClientTrusted(chain, authType);
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException
            {
                checkClientTrusted(chain, authType);
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
            {
                throw new CertificateException("the appliance is no client");
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException
            {
                checkServerTrusted(chain, authType);
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException
            {
                checkServerTrusted(chain, authType);
            }

            public X509Certificate[] getAcceptedIssuers()
            {
                return new X509Certificate[] { state.getDSViewCertificate() };
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(new KeyManager[] { keys }, new TrustManager[] { trust }, null);
        return context;
    }
}
