package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

/**
 * Reply (0x83) to a preauthorize request. Field 1 holds the status as a short.
 */
public class Adsap2PreauthorizeReply extends Adsap2StatusReply {

    protected Adsap2PreauthorizeReply(
        Vector fields
    ) {
        super(0x83, fields);
    }

    public static Adsap2PreauthorizeReply createPreauthorizeReply(int status)
        throws ExceptionRequestFailed
    {
        return new Adsap2PreauthorizeReply(statusFields(status));
    }
}
