package com.valtarex.protocols.snmp;

/**
 * Base of the ASN objects: holds the ASN type tag of the object.
 */
public class AsnObject
{
    /**
     * Flag that the AsnToMibXml command toggles
     */
    public static boolean abort;

    /**
     * ASN type tag of the object
     */
    private final int type;

    /**
     * constructor
     * @param type the ASN type tag
     */
    protected AsnObject(int type)
    {
        // Fixed for the object's life; each subclass passes its own tag.
        this.type = type;
    }
}
