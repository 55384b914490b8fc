package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

/**
 * Reply (0x84) to an authorize request. Field 1 holds the status as a short.
 */
public class Adsap2AuthorizeReply extends Adsap2Message {

    protected Adsap2AuthorizeReply(
        Vector fields
    ) {
        super(0x84, fields);
    }

    @Override
    public boolean isValid() {
        if (!isFieldAvailable(1)) {
            Trace.logError("Adsap2AuthorizeReply", "status field missing");
            return false;
        }
        return true;
    }

    public static Adsap2AuthorizeReply createAuthorizeReply(int status)
        throws ExceptionRequestFailed
    {
        Vector fields = new Vector();
        fields.add(MessageField.createMessageFieldShort(1, status));
        return new Adsap2AuthorizeReply(fields);
    }
}
