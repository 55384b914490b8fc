/*
 * Builds and reads the ADSAP2 set certificates request, command 1. The factory refuses any missing
 * certificate or key before it builds fields 1 to 3. The getters read those fields back. isValid
 * needs all three fields present, and isReplyValid accepts only a valid message with command 0x81.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Request (0x01) that gives the appliance its certificate and private key, and the DSView
 * certificate it is to trust.
 * <p>
 * Fields: 1 appliance certificate, 2 DSView certificate, 3 appliance private key (PKCS#8).
 */
public class Adsap2SetCertificatesRequest extends Adsap2Message {

    protected Adsap2SetCertificatesRequest(
        Vector fields
    ) {
        super(1, fields);
    }

    public X509Certificate getApplianceCertificate()
        throws ExceptionRequestFailed
    {
        return getFieldDataX509Cert(1);
    }

    public X509Certificate getDSViewCertificate()
        throws ExceptionRequestFailed
    {
        return getFieldDataX509Cert(2);
    }

    public PrivateKey getPrivateKey()
        throws ExceptionRequestFailed
    {
        return getFieldDataPrivateKey(3);
    }

    @Override
    public boolean isValid() {
        // Checks that the fields are present through isFieldAvailable only; it does not call the
        // getters that read their contents.
        if (!isFieldAvailable(1) || !isFieldAvailable(2) || !isFieldAvailable(3)) {
            Trace.logError("Adsap2SetCertificatesRequest", "mandatory field missing");
            return false;
        }
        return true;
    }

    @Override
    public boolean isReplyValid(
        Adsap2Message message
    ) {
        // A null message fails here first. Adsap2StatusReply.createSetCertificatesReply builds a
        // 0x81 reply, and its isValid then requires the status field.
        if (message == null || message.getCommandId() != 0x81) {
            Trace.logError("Adsap2SetCertificatesRequest", "not a set certificates reply");
            return false;
        }
        return message.isValid();
    }

    public static Adsap2SetCertificatesRequest createSetCertificatesRequest(
        X509Certificate applianceCertificate,
        X509Certificate dsviewCertificate,
        PrivateKey applianceKey
    )
        throws ExceptionRequestFailed
    {
        // Any null argument stops the build before a field is made, so a request from this factory
        // carries all three fields that isValid checks.
        if (applianceCertificate == null || dsviewCertificate == null || applianceKey == null) {
            Trace.logError("Adsap2SetCertificatesRequest", "certificates and key are required");
            throw new ExceptionRequestFailed();
        }
        Vector fields = new Vector();
        fields.add(MessageField.createMessageFieldX509Cert(1, applianceCertificate));
        fields.add(MessageField.createMessageFieldX509Cert(2, dsviewCertificate));
        fields.add(MessageField.createMessageFieldPrivateKey(3, applianceKey));
        return new Adsap2SetCertificatesRequest(fields);
    }
}
