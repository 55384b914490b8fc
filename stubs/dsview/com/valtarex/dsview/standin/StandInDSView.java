/* The DSView stand-in (not DSView's code): the DSView services an add-on is given, in their
 * plainest working form, for the host example and the tests. */
package com.valtarex.dsview.standin;

import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContext;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the global DSView certificate and key and the global appliance certificate and key
 * (read from standin/dsview.pem and standin/appliance.pem); they are kept on this server's
 * element (classification avctServerProperties) in the repository.
 */
public class StandInDSView implements DSViewInterface
{
    private final InMemoryRepository m_repository = new InMemoryRepository();
    private final StandInUtilityService m_utilities;
    private final RefusingLicenseManager m_licenses = new RefusingLicenseManager();
    private final NoModemDialupManager m_dialup;
    private final StandInNotificationService m_notifications = new StandInNotificationService();
    private final Map m_sessionMap = new HashMap();
    private final Map m_server;

    public StandInDSView()
    {
        Identity dsview = Identity.load("standin/dsview.pem");
        Identity appliance = Identity.load("standin/appliance.pem");
        // DSView's own UI strings, and those of the add-on
        m_utilities = new StandInUtilityService(dsview, "standin/dsview.properties", "com/valtarex/plugin/acs8000/res/nmm.properties");

        Map server = new HashMap();
        server.put("AvctClassification", "avctServerProperties");
        server.put("AvctAddress", "localhost");
        server.put("AvctSshPort", "4122");
        server.put("AvctSyslogPort", "4514");
        server.put("AvctServerCertificate", dsview.getCertificate());
        server.put("AvctServerCertificatePrivateKey", dsview.getKey());
        server.put("AvctApplianceCertificate", appliance.getCertificate());
        server.put("AvctApplianceCertificatePrivateKey", appliance.getKey());
        m_server = m_repository.add(server);

        Map dialSettings = new HashMap();
        dialSettings.put("AvctServerOid", m_server.get("AvctOid"));
        dialSettings.put("AvctServerDialbackAnalogNumber", "5550100");
        dialSettings.put("AvctServerDialbackDigitalNumber", "5550101");
        m_dialup = new NoModemDialupManager(dialSettings, new String[] { "10.254.0.1", "10.254.0.2", "10.254.0.3", "10.254.0.4" });
    }

    /** DSView's part of a request: binds this DSView and the user's session to the calling thread. */
    public void bindToCurrentThread()
    {
        NmmAddonContextFactory.getNmmAddonContextFactory().setNmmAddonContext(new NmmAddonContext(this, m_sessionMap));
    }

    /** @return this server's element: AvctOid, ports and global certificates */
    public Map getServer()
    {
        return m_server;
    }

    public InMemoryRepository getRepositoryService()
    {
        return m_repository;
    }

    public StandInUtilityService getUtilityService()
    {
        return m_utilities;
    }

    public RefusingLicenseManager getLicenseManagerService()
    {
        return m_licenses;
    }

    public NoModemDialupManager getDialupManagerService()
    {
        return m_dialup;
    }

    public StandInNotificationService getNotificationService()
    {
        return m_notifications;
    }
}
