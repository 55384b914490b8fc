/*
 * Exercises the ADSAP2 client against the shared appliance state: a session from a client identity
 * the appliance does not accept must fail without replacing the appliance's identity, and
 * Adsap2Message.readMessage must reject a malformed message.
 */
package com.valtarex.protocols.adsap2;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.valtarex.dsview.standin.Identity;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.standin.appliance.ApplianceStandIn;
import com.valtarex.standin.appliance.ApplianceState;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.cert.X509Certificate;

import org.junit.Test;

/** ADSAP2 between the plug-in's client and the appliance stand-in's Adsap2Server. */
public class Adsap2ClientTest
{
    @Test
    public void untrustedClientIsRefused() throws Exception
    {
        ApplianceState appliance = ApplianceStandIn.shared().getState();
        Identity stranger = Identity.load("standin/appliance.pem");
        Identity before = appliance.getIdentity();
        try
        {
            // The client signs with the loaded key and certificate and trusts the appliance's
            // current certificate, so only the appliance's side can refuse the session.
            Adsap2Client client = new Adsap2Client(InetAddress.getLoopbackAddress(), stranger.getKey(),
                    new X509Certificate[] { stranger.getCertificate() }, new X509Certificate[] { before.getCertificate() });
            client.establishSession();
            client.clearCertificates();
            fail("a client the appliance does not trust was served");
        }
        catch (IOException | ExceptionRequestFailed expected)
        {
        }
        // assertSame checks that the appliance still holds the very same identity object.
        assertSame(before, appliance.getIdentity());
    }

    @Test(expected = ExceptionRequestFailed.class)
    public void messageOfNegativeLengthIsRefused() throws Exception
    {
        byte[] message = { 1, 'A', 'D', 'S', 'A', 'P', '2', 1, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xf0 };
        // readMessage must throw ExceptionRequestFailed for these bytes.
        Adsap2Message.readMessage(new DataInputStream(new ByteArrayInputStream(message)));
    }
}
