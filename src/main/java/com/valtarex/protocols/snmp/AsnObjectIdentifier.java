package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Swap of an ASN Object Identifier
 */
public class AsnObjectIdentifier
    extends AsnObject
{
    /**
     * Object Identifier sub identifier
     */
    private int[] oidValue = null;

    /**
     * Creates an empty objexct identifier.
     */
    public AsnObjectIdentifier()
    {
        super(6);
    }

    /**
     * constructor
     * @param aObjectIdentifier Object Identifier OID as an array of sub identifiers.
     */
    public AsnObjectIdentifier(int[] aObjectIdentifier)
    {
        super(6);
        setOidValue(aObjectIdentifier);
    }

    /**
     * @param aObjectIdentifier the sub identifiers of the OID
     */
    public void setOidValue(int[] aObjectIdentifier)
    {
        oidValue = aObjectIdentifier;

    }

    /**
     * @return the sub identifiers of the OID
     */
    public int[] getOidValue()
    {
        return oidValue;
    }

    /**
     * @return Returns the String representation of this object
     */
    public String getStringValue()
    {
        if (oidValue == null)
        {
            return "";
        }

        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < oidValue.length; i++)
        {
            buff.append(oidValue[i]);
            buff.append(".");
        }
        buff.setLength(buff.length() - 1);

        return buff.toString();
    }

    /**
     * encode the value with ber encoding rule and write the encoded value into the given DataOutputStream.
     */
    public void encodeValue(DataOutputStream out)
        throws ExceptionSnmpInvalidMessage
    {
        if (oidValue == null)
        {
            throw new ExceptionSnmpInvalidMessage();
        }

        if (oidValue.length < 2)
        {
            throw new ExceptionSnmpInvalidMessage();
        }

        // BER Encoding
        try
        {
            for (int i = 0; i < oidValue.length; i++)
            {
                int oid;
                if (i == 0) // the first fields of the oid is the 40*X + Y
                {
                    oid = oidValue[0] * 40 + oidValue[1];
                    i++; // the second oid field is part of the first value
                }
                else
                {
                    oid = oidValue[i];
                }

                int field = 1; // To compute the number of byte necessary to store the oid field in 7bit format
                int sOid = oid; // Use another variable sOid so we can get the initial oid value when necessary
                while ((sOid >>= 7) != 0) // Shift right 7 bits and test if there is still a significant value
                {
                    field++; // For each 7bit field, increment the number of byte necessary to store the value.
                }
                byte[] der = new byte[field];
                der[field - 1] = (byte) (oid & 0x7F); // Put the LAST 7 bits in the last byte
                while ((oid >>= 7) != 0) // Shift right 7 bits and test if there is still a significant value
                {
                    if ((--field) <= 0) // The value is too big to be encoded in the given byte array
                    {
                        break;
                    }
                    der[field - 1] = (byte) (oid & 0x7F); // Put the next LAST 7 bits in the given position
                    der[field - 1] |= 0x80; // Set the last bit as a field separator
                }
                out.write(der);
            }
        }
        catch (IOException e)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
    }


    /**
     * Get the size of the encoded value field
     *
     * @return the size of the encoded value field
     */
    public int getSizeOfValueField()
    {
        int recordIndex = 1;
        int size = 0;

        if (oidValue == null)
        {
            return size;
        }

        if (oidValue.length < 2)
        {
            return size;
        }

        for (int i = 0; i < oidValue.length; i++)
        {
            int oid; // Used to count the number of bytes necessary to store the current record
            if (i == 0) // The first two oid fields are stored together as 40*X + Y
            {
                oid = oidValue[0] * 40 + oidValue[1];
                i++; // the second oid field is part of the first value
            }
            else
            {
                oid = oidValue[i];
            }

            recordIndex = 1; // a value take at least 1 byte
            while ((oid >>= 7) != 0) // Shift right 7 bits and test if there is still a significant value
            {
                recordIndex++; // For each 7bit field, increment the number of byte necessary to store the value.
            }
            size += recordIndex;
        }

        return size;
    }

    /**
     * decode the value with ber encoding rule
     *
     * @param in DataInputStream which contains the value to decode
     * @param aTypeLength Decoded Length of the value field (given in the DataInputStream).
     * @throws ExceptionSnmpInvalidMessage
     */
    public void decodeValue(DataInputStream in,
                            int aTypeLength)
        throws ExceptionSnmpInvalidMessage
    {
        if (aTypeLength < 1)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
        try
        {
            byte first = in.readByte();

            int[] oids = new int[2]; // At least two records
            oids[1] = (first % 40); // Record Y built from the first byte
            oids[0] = ((first - oids[1]) / 40); // Record X built from the first byte
            int oid = 0;
            for (int i = 1; i < aTypeLength; i++)
            {
                byte current = in.readByte();
                if (((char) current & 0x80) != 0) // If the high-order bit is set to 1,
                {
                    oid = (oid << 7) | (current & 0x7F); // consider it as continued and get next byte
                }
                else // If there is no more bytes to take into account, the value is builded from the last record
                {
                    oid = (oid << 7) | (current & 0x7F);

                    int[] recordTmp = new int[oids.length + 1];

                    System.arraycopy(oids, 0, recordTmp, 0, oids.length);
                    recordTmp[oids.length] = oid; // Add the new record to the array.

                    oids = recordTmp;
                    oid = 0;
                }
            }
            setOidValue(oids);
        }
        catch (IOException e)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
    }
}
