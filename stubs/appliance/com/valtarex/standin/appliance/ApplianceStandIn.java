/* The ACS8000 appliance stand-in (not the appliance's code): a small appliance on this machine
 * that answers the plug-in's ADSAP2 requests through the project's own Adsap2Server. */
package com.valtarex.standin.appliance;

import com.valtarex.dsview.standin.Identity;
import com.valtarex.protocols.adsap2.Adsap2Server;

import java.security.cert.X509Certificate;

/**
 * Settings (system properties): standin.appliance.adsap2Port (3871).
 */
public class ApplianceStandIn
{
    private static ApplianceStandIn s_shared;

    private final ApplianceState m_state = new ApplianceState();
    private final int m_adsap2Port = Integer.getInteger("standin.appliance.adsap2Port", 3871);
    private Adsap2Server m_adsap2;

    public static void main(String[] args) throws Exception
    {
        new ApplianceStandIn().start();
        System.out.println("ACS8000 stand-in: ADSAP2 on " + Integer.getInteger("standin.appliance.adsap2Port", 3871));
        Thread.currentThread().join();
    }

    /** @return the stand-in shared by the callers of this JVM, started on first use */
    public static synchronized ApplianceStandIn shared() throws Exception
    {
        if (s_shared == null)
        {
            s_shared = new ApplianceStandIn();
            s_shared.start();
        }
        return s_shared;
    }

    public ApplianceState getState()
    {
        return m_state;
    }

    public void start() throws Exception
    {
        // the connection threads of Adsap2Server pick their TLS protocols by this setting: '3' keeps the JSSE's
        if (System.getProperty("Adsap2Server.SSL_PROTOCOLS") == null)
        {
            System.setProperty("Adsap2Server.SSL_PROTOCOLS", "3");
        }
        startAdsap2();
        m_state.addIdentityListener(new Runnable()
        {
            public void run()
            {
                restartAdsap2Later();
            }
        });
    }

    private synchronized void startAdsap2() throws Exception
    {
        Identity identity = m_state.getIdentity();
        m_adsap2 = new Adsap2Server(identity.getKey(), new X509Certificate[] { identity.getCertificate() },
                new Adsap2Handler(m_state));
        m_adsap2.setPort(m_adsap2Port);
        m_adsap2.startService();
    }

    /** ADSAP2 presents the new identity once the reply to the request that changed it is out. */
    private void restartAdsap2Later()
    {
        Thread restart = new Thread("ADSAP2 stand-in restart")
        {
            public void run()
            {
                try
                {
                    Thread.sleep(100);
                    synchronized (ApplianceStandIn.this)
                    {
                        m_adsap2.stopService();
                        startAdsap2();
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        };
        restart.setDaemon(true);
        restart.start();
    }
}
