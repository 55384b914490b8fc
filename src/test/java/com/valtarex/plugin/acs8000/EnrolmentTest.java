/*
 * Enrols a unit that is not yet enrolled and checks what the appliance received: the unit
 * certificate as its identity, port and authentication settings, SSH and syslog ports, and a
 * known-hosts row for this DSView. It then de-enrols with the new certificate and key, and checks
 * that the row is gone and that the appliance identity is the server's appliance certificate
 * again. The knownHost helper finds that row, so one lookup serves both checks.
 */
package com.valtarex.plugin.acs8000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valtarex.dsview.external.nmmapi.ConfigManagementInterface;
import com.valtarex.standin.appliance.ApplianceData;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

import org.junit.Test;

public class EnrolmentTest extends PluginTestBase
{
    /** @return the appliance's known-hosts entry for this DSView (127.0.0.1), or null */
    private static Element knownHost(ApplianceData pages)
    {
        // Rows are matched on the id attribute alone, and the first match is returned.
        for (Object row : pages.getSection("dsview.knownHosts").getChildren("array"))
        {
            if ("127.0.0.1".equals(((Element) row).getAttributeValue("id")))
            {
                return (Element) row;
            }
        }
        return null;
    }

    @Test
    public void enrolThenDeenrol() throws Exception
    {
        Map unit = notEnrolledUnit();
        ConfigManagementInterface config = s_addOn.getConfigManagementInterface();
        ApplianceData pages = s_appliance.getData();

        // The form values mimic ticked boxes ("on") and a chosen authentication type. They must
        // appear on the appliance as enabled port status, enabled port authentication and type
        // tacplus.
        Map form = new HashMap();
        form.put("enableAllPorts", "on");
        form.put("portAuthentication", "on");
        form.put("authtype", "tacplus");
        Map enrolled = config.enroll(unit, form);

        X509Certificate cert = (X509Certificate) enrolled.get("AvctUnitCertificate");
        assertEquals("avctUnit", enrolled.get("AvctClassification"));
        assertNotNull(enrolled.get("AvctUnitCertificatePrivateKey"));
        assertEquals(cert, s_appliance.getState().getIdentity().getCertificate());
        assertNotNull(cert.getExtensionValue("1.2.3"));
        assertEquals("enabled", pages.getValue("dsview.enableAllPorts", "portStatus"));
        assertEquals("enabled", pages.getValue("dsview.setAllPortsAuthentication", "portAuthentication"));
        assertEquals("tacplus", pages.getValue("dsview.setAllPortsAuthentication", "portAuthenticationType"));
        // The SSH and syslog ports 4122 and 4514 do not come from the form.
        assertEquals("4122", pages.getValue("dsview.pushSshAndSyslogPort", "sshPort"));
        assertEquals("4514", pages.getValue("dsview.pushSshAndSyslogPort", "syslogPort"));
        Element knownHost = knownHost(pages);
        // The second child of the known-hosts row holds the host key, which must be an RSA key in
        // OpenSSH text form.
        assertTrue(((Element) knownHost.getChildren().get(1)).getChildText("value").startsWith("ssh-rsa "));

        // De-enrolment needs the certificate and key issued at enrolment, so both are copied from
        // the enrol result into the unit map.
        unit.put("AvctUnitCertificate", cert);
        unit.put("AvctUnitCertificatePrivateKey", enrolled.get("AvctUnitCertificatePrivateKey"));
        Thread.sleep(500);
        config.deenroll(unit);

        assertNull(knownHost(pages));
        assertEquals(s_dsview.getServer().get("AvctApplianceCertificate"), s_appliance.getState().getIdentity().getCertificate());
        Thread.sleep(500);
    }
}
