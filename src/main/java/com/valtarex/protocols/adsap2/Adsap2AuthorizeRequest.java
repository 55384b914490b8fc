/*
 * Builds and checks the ADSAP2 authorize request, command 4. One factory carries only a
 * certificate in field 6. The other two carry a user in field 1, with an optional target and
 * rights from userFields, plus either a public key in field 2 or a password in field 3. isValid
 * accepts a request holding a user or a certificate. isReplyValid accepts only a valid message
 * with command 0x84.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Request (0x04) that authorizes a user's session on the appliance.
 * <p>
 * Fields: 1 user name, 2 the user's public key, 3 the user's password, 4 the target
 * (port), 5 one field per access right, 6 a session certificate.
 */
public class Adsap2AuthorizeRequest extends Adsap2Message {

    protected Adsap2AuthorizeRequest(
        Vector fields
    ) {
        super(4, fields);
    }

    @Override
    public boolean isValid() {
        // Fails only when both field 1 and field 6 are absent; a request holding both still
        // passes.
        if (!isFieldAvailable(1) && !isFieldAvailable(6)) {
            Trace.logError("Adsap2AuthorizeRequest", "neither user nor certificate given");
            return false;
        }
        return true;
    }

    @Override
    public boolean isReplyValid(
        Adsap2Message message
    ) {
        // The null test comes first, so a missing reply is rejected before any method is called on
        // it.
        if (message == null || message.getCommandId() != 0x84) {
            Trace.logError("Adsap2AuthorizeRequest", "not an authorize reply");
            return false;
        }
        return message.isValid();
    }

    public static Adsap2AuthorizeRequest createAuthorizeRequest(X509Certificate cert)
        throws ExceptionRequestFailed
    {
        // A null certificate is refused here, so a request from this factory always holds field 6
        // and passes isValid.
        if (cert == null) {
            Trace.logError("Adsap2AuthorizeRequest", "certificate is required");
            throw new ExceptionRequestFailed();
        }
        Vector fields = new Vector();
        fields.add(MessageField.createMessageFieldX509Cert(6, cert));
        return new Adsap2AuthorizeRequest(fields);
    }

    public static Adsap2AuthorizeRequest createAuthorizeRequest(String user, PublicKey key,
            String target, String[] rights)
        throws ExceptionRequestFailed
    {
        // The key field is appended after the user, target and rights fields, so it comes last in
        // the vector.
        Vector fields = userFields(user, target, rights);
        fields.add(MessageField.createMessageFieldPublicKey(2, key));
        return new Adsap2AuthorizeRequest(fields);
    }

    public static Adsap2AuthorizeRequest createAuthorizeRequest(String user, String password,
            String target, String[] rights)
        throws ExceptionRequestFailed
    {
        Vector fields = userFields(user, target, rights);
        fields.add(MessageField.createMessageFieldUTF(3, password));
        return new Adsap2AuthorizeRequest(fields);
    }

    private static Vector userFields(String user, String target, String[] rights)
        throws ExceptionRequestFailed
    {
        Vector fields = new Vector();
        fields.add(MessageField.createMessageFieldUTF(1, user));
        // A null target simply leaves field 4 out.
        if (target != null) {
            fields.add(MessageField.createMessageFieldUTF(4, target));
        }
        // Null rights add no field 5. Otherwise each element adds its own field 5, so two rights
        // give two fields with the same id.
        for (int i = 0; rights != null && i < rights.length; i++) {
            fields.add(MessageField.createMessageFieldUTF(5, rights[i]));
        }
        return fields;
    }
}
