package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

/**
 * Reply to a set certificates (0x81) or clear certificates (0x82) request, and base of the
 * other replies. Field 1 holds the status as a short; STATUS_OK means the request was carried out.
 */
public class Adsap2StatusReply extends Adsap2Message {

    /** Status of a request that was carried out. */
    public static final int STATUS_OK = 0;

    protected Adsap2StatusReply(
        int     commandId,
        Vector  fields
    ) {
        super(commandId, fields);
    }

    public int getStatus()
        throws ExceptionRequestFailed
    {
        return getFieldDataShort(1);
    }

    @Override
    public boolean isValid() {
        if (!isFieldAvailable(1)) {
            Trace.logError("Adsap2StatusReply", "status field missing in reply " + getCommandId());
            return false;
        }
        return true;
    }

    public static Adsap2StatusReply createSetCertificatesReply(int status)
        throws ExceptionRequestFailed
    {
        return createReply(0x81, status);
    }

    public static Adsap2StatusReply createClearCertificatesReply(int status)
        throws ExceptionRequestFailed
    {
        return createReply(0x82, status);
    }

    private static Adsap2StatusReply createReply(int commandId, int status)
        throws ExceptionRequestFailed
    {
        return new Adsap2StatusReply(commandId, statusFields(status));
    }

    /** @return the fields of a reply with that status */
    protected static Vector statusFields(int status)
        throws ExceptionRequestFailed
    {
        Vector fields = new Vector();
        fields.add(MessageField.createMessageFieldShort(1, status));
        return fields;
    }
}
