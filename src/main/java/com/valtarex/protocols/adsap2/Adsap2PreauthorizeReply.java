package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

/**
 * Reply (0x83) to a preauthorize request. Field 1 holds the status as a short.
 */
public class Adsap2PreauthorizeReply extends Adsap2Message {

    protected Adsap2PreauthorizeReply(
        Vector fields
    ) {
        super(0x83, fields);
    }

    public int getStatus()
        throws ExceptionRequestFailed
    {
        return getFieldDataShort(1);
    }

    @Override
    public boolean isValid() {
        if (!isFieldAvailable(1)) {
            Trace.logError("Adsap2PreauthorizeReply", "status field missing");
            return false;
        }
        return true;
    }

    public static Adsap2PreauthorizeReply createPreauthorizeReply(int status)
        throws ExceptionRequestFailed
    {
        Vector fields = new Vector();
        fields.add(MessageField.createMessageFieldShort(1, status));
        return new Adsap2PreauthorizeReply(fields);
    }
}
