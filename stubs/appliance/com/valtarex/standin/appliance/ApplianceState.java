/* Part of the ACS8000 appliance stand-in (not the appliance's code): what the stand-in
 * appliance knows about itself and about the DSView that manages it. */
package com.valtarex.standin.appliance;

import com.valtarex.dsview.standin.Identity;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The appliance starts with the global appliance identity and trusts the global DSView
 * certificate; enrolment replaces both over ADSAP2, de-enrolment restores them.
 */
public class ApplianceState
{
    private final Identity m_globalIdentity = Identity.load("standin/appliance.pem");
    private final X509Certificate m_globalDSViewCertificate = Identity.load("standin/dsview.pem").getCertificate();
    private Identity m_identity = m_globalIdentity;
    private X509Certificate m_dsviewCertificate = m_globalDSViewCertificate;
    private final List<X509Certificate> m_preauthorized = new ArrayList<X509Certificate>();
    private final List<Runnable> m_identityListeners = new ArrayList<Runnable>();

    /** @return the certificate and key the appliance presents */
    public synchronized Identity getIdentity()
    {
        return m_identity;
    }

    /** @return the DSView certificate the appliance accepts */
    public synchronized X509Certificate getDSViewCertificate()
    {
        return m_dsviewCertificate;
    }

    /** Takes the unit identity pushed by DSView; a null identity restores the global ones. */
    public void setIdentity(Identity identity, X509Certificate dsviewCertificate)
    {
        List<Runnable> listeners;
        synchronized (this)
        {
            m_identity = identity == null ? m_globalIdentity : identity;
            m_dsviewCertificate = identity == null ? m_globalDSViewCertificate : dsviewCertificate;
            listeners = new ArrayList<Runnable>(m_identityListeners);
        }
        for (Runnable listener : listeners)
        {
            listener.run();
        }
    }

    /** @param listener told when the identity changes */
    public synchronized void addIdentityListener(Runnable listener)
    {
        m_identityListeners.add(listener);
    }

    public synchronized void preauthorize(X509Certificate sessionCertificate)
    {
        m_preauthorized.add(sessionCertificate);
    }

    /** @return the session certificates preauthorized so far */
    public synchronized List<X509Certificate> getPreauthorized()
    {
        return new ArrayList<X509Certificate>(m_preauthorized);
    }
}
