package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

/**
 * Reply (0x84) to an authorize request. Field 1 holds the status as a short.
 */
public class Adsap2AuthorizeReply extends Adsap2StatusReply {

    protected Adsap2AuthorizeReply(
        Vector fields
    ) {
        super(0x84, fields);
    }

    public static Adsap2AuthorizeReply createAuthorizeReply(int status)
        throws ExceptionRequestFailed
    {
        return new Adsap2AuthorizeReply(statusFields(status));
    }
}
