package com.valtarex.protocols.adsap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valtarex.dsview.standin.Identity;
import com.valtarex.dsview.standin.StandInDSView;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.standin.appliance.ApplianceStandIn;
import com.valtarex.standin.appliance.ApplianceState;

import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/** ADSAP2 between the plug-in's client and the appliance stand-in's Adsap2Server. */
public class Adsap2ClientTest
{
    private static ApplianceState s_appliance;
    private static Identity s_dsview = Identity.load("standin/dsview.pem");
    private static StandInDSView s_dsviewStandIn = new StandInDSView();

    @BeforeClass
    public static void startAppliance() throws Exception
    {
        s_appliance = ApplianceStandIn.shared().getState();
    }

    private Adsap2Client connect(Identity client, X509Certificate trusted) throws Exception
    {
        Adsap2Client c = new Adsap2Client(InetAddress.getLoopbackAddress(), client.getKey(),
                new X509Certificate[] { client.getCertificate() }, new X509Certificate[] { trusted });
        c.establishSession();
        return c;
    }

    @Test
    public void certificatesAreSetThenCleared() throws Exception
    {
        Identity current = s_appliance.getIdentity();
        X509Certificate global = Identity.load("standin/appliance.pem").getCertificate();
        KeyPair keys = s_dsviewStandIn.getUtilityService().generateKeyPair(1024);
        X509Certificate unitCert = s_dsviewStandIn.getUtilityService().generateSignedCertificate("127.0.0.1", keys, new HashMap());

        Adsap2Client client = connect(s_dsview, current.getCertificate());
        assertEquals(Adsap2StatusReply.STATUS_OK, client.setCertificates(unitCert, s_dsview.getCertificate(), keys.getPrivate()).getStatus());
        client.stopSession();
        assertEquals(unitCert, s_appliance.getIdentity().getCertificate());

        Thread.sleep(1000); // the stand-in's ADSAP2 now presents the unit certificate
        client = connect(s_dsview, unitCert);
        assertEquals(Adsap2StatusReply.STATUS_OK, client.clearCertificates().getStatus());
        client.stopSession();
        assertEquals(global, s_appliance.getIdentity().getCertificate());
        Thread.sleep(1000);
    }

    @Test
    public void sessionIsPreauthorized() throws Exception
    {
        KeyPair keys = s_dsviewStandIn.getUtilityService().generateKeyPair(1024);
        X509Certificate sessionCert = s_dsviewStandIn.getUtilityService().generateSignedCertificate("admin", keys, new HashMap());

        Adsap2Client client = connect(s_dsview, s_appliance.getIdentity().getCertificate());
        Adsap2PreauthorizeReply reply = client.preAuthorize(sessionCert);
        client.stopSession();

        assertTrue(Adsap2PreauthorizeRequest.createPreauthorizeRequest(sessionCert).isReplyValid(reply));
        assertTrue(s_appliance.getPreauthorized().contains(sessionCert));
    }

    @Test
    public void untrustedClientIsRefused() throws Exception
    {
        Identity stranger = Identity.load("standin/appliance.pem");
        Identity before = s_appliance.getIdentity();
        try
        {
            Adsap2Client client = connect(stranger, before.getCertificate());
            client.clearCertificates();
            fail("a client the appliance does not trust was served");
        }
        catch (IOException | ExceptionRequestFailed expected)
        {
        }
        assertSame(before, s_appliance.getIdentity());
    }
}
