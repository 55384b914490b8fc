package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Swap of an ASN null object
 */
public class AsnNull
    extends AsnObject
{
    private final static String nullText = decodeString(decodeChars(""));

    /**
     * constructor
     */
    public AsnNull()
    {
        super(5);
    }


    /**
     * @return Returns the String representation of this object
     */
    public String getStringValue()
    {
        return nullText;
    }

    /**
     * encode the value with ber encoding rule
     */
    public void encodeValue(DataOutputStream out)
        throws ExceptionSnmpInvalidMessage
    {
    }

    /**
     * @return the size of the encoded value field, always 0
     */
    public int getSizeOfValueField()
    {
        return 0;
    }


    /**
     * decode the value with ber encoding rule
     */
    public void decodeValue(DataInputStream in,
                            int aTypeLength)
                     throws ExceptionSnmpInvalidMessage
    {
         if (aTypeLength != 0)
         {
            throw new ExceptionSnmpInvalidMessage();
         }
    }

    /**
     * First decoding step of the stored constants
     */
    private static char[] decodeChars(String str)
    {
        char[] t = str.toCharArray();
        // a single char gets an extra xor
        if (t.length < 2)
        {
            t[0] = (char) (t[0] ^ 0x52);
            return t;
        }
        return t;
    }

    private static String decodeString(char[] decCharArray)
    {
        for (int i = 0, len = decCharArray.length; i < len; i++)
        {
            switch (i % 5)
            {
                case 0:
                    decCharArray[i] = (char) (decCharArray[i] ^ 83);
                    break;
                case 1:
                    decCharArray[i] = (char) (decCharArray[i] ^ 53);
                    break;
                case 2:
                    decCharArray[i] = (char) (decCharArray[i] ^ 13);
                    break;
                case 3:
                    decCharArray[i] = (char) (decCharArray[i] ^ 10);
                    break;
                default:
                    decCharArray[i] = (char) (decCharArray[i] ^ 82);
            }
        }
        return new String(decCharArray).intern();
    }

}
