/* The ACS8000 appliance stand-in (not the appliance's code): a small appliance on this machine
 * that answers the plug-in's avtrans documents (HTTPS, or HTTP) and file transfers, its ADSAP2
 * requests through the project's own Adsap2Server, and AIDP. HTTPS presents the appliance's
 * current identity and accepts only the DSView it trusts. */
package com.valtarex.standin.appliance;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.valtarex.dsview.standin.Identity;
import com.valtarex.protocols.adsap2.Adsap2Server;
import com.valtarex.protocols.aidp.Aidp;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLParameters;

/**
 * Settings (system properties): standin.appliance.address (127.0.0.1), standin.appliance.address6 (::1,
 * empty for none), standin.appliance.avtransPort (3502), standin.appliance.adsap2Port (3871);
 * com.valtarex.plugin.common.ssl.ApplianceCommunication.useHttp (the plug-in's own setting) makes
 * avtrans plain HTTP. AIDP is answered on the plug-in's port, 3211. Its pages are seeded from
 * standin/appliance.xml.
 */
public class ApplianceStandIn
{
    private static ApplianceStandIn s_shared;

    private final ApplianceState m_state = new ApplianceState();
    private final String m_address = System.getProperty("standin.appliance.address", "127.0.0.1");
    private final int m_avtransPort = Integer.getInteger("standin.appliance.avtransPort", 3502);
    private final String m_address6 = System.getProperty("standin.appliance.address6", "::1");
    private final int m_adsap2Port = Integer.getInteger("standin.appliance.adsap2Port", 3871);
    private final boolean m_useHttp = Boolean.getBoolean("com.valtarex.plugin.common.ssl.ApplianceCommunication.useHttp");
    private ApplianceData m_data;
    private AvTransService m_avtrans;
    private AidpResponder m_aidp;
    private Adsap2Server m_adsap2;

    public static void main(String[] args) throws Exception
    {
        ApplianceStandIn appliance = new ApplianceStandIn();
        appliance.start();
        System.out.println("ACS8000 stand-in on " + appliance.m_address + ": avtrans on " + appliance.m_avtransPort
                + (appliance.m_useHttp ? " (HTTP)" : " (HTTPS)") + ", ADSAP2 on " + appliance.m_adsap2Port
                + ", AIDP on " + Aidp.AIDP_PORT + (appliance.m_address6.isEmpty() ? "" : "; and on " + appliance.m_address6));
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

    public ApplianceData getData()
    {
        return m_data;
    }

    public AvTransService getAvTrans()
    {
        return m_avtrans;
    }

    public AidpResponder getAidp()
    {
        return m_aidp;
    }

    public void start() throws Exception
    {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("standin/appliance.xml"))
        {
            m_data = new ApplianceData(in);
        }
        m_avtrans = new AvTransService(m_state, m_data);
        m_aidp = new AidpResponder(m_data.getAidpSettings(), m_address, m_address6);
        for (String address : m_address6.isEmpty() ? new String[] { m_address } : new String[] { m_address, m_address6 })
        {
            InetAddress ip = InetAddress.getByName(address);
            HttpServer http = m_useHttp ? HttpServer.create(new InetSocketAddress(ip, m_avtransPort), 50)
                    : HttpsServer.create(new InetSocketAddress(ip, m_avtransPort), 50);
            if (!m_useHttp)
            {
                ((HttpsServer) http).setHttpsConfigurator(new HttpsConfigurator(ApplianceTls.context(m_state))
                {
                    public void configure(HttpsParameters params)
                    {
                        SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
                        parameters.setNeedClientAuth(true);
                        params.setSSLParameters(parameters);
                    }
                });
            }
            http.createContext("/plugin/avtrans", m_avtrans);
            http.createContext("/plugin/fileTransfer", m_avtrans);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            m_aidp.listen(new InetSocketAddress(ip, Aidp.AIDP_PORT));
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
                    // The restart waits a fixed 100 ms; it does not wait for the reply itself to
                    // be sent.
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
