package com.valtarex.protocols.aidp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An AIDP frame: SOH, a 4-byte signature, a 2-byte sequence number, the command, the 4-byte
 * data length, the fields (id, 2-byte length, data) followed by FIELD_TERM when there are
 * any, and TERMINATOR.
 */
public class AidpFrame
{
    /** The signature of an AIDP frame. */
    private static final byte[] SIGNATURE = { 'A', 'I', 'D', 'P' };

    private final int sequence;
    private final int command;
    private final Map<Integer, byte[]> fields;

    /**
     * @param fields the data of each field by id, in the order they are sent
     */
    public AidpFrame(int sequence, int command, Map<Integer, byte[]> fields)
    {
        this.sequence = sequence;
        this.command = command;
        this.fields = fields;
    }

    public int getSequence()
    {
        return sequence;
    }

    public int getCommand()
    {
        return command;
    }

    public Map<Integer, byte[]> getFields()
    {
        return fields;
    }

    /** @return the frame at the start of the bytes, or null when they hold none */
    public static AidpFrame read(byte[] bytes, int length)
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, 0, length));
            byte[] signature = new byte[SIGNATURE.length];
            if (in.readUnsignedByte() != Aidp.SOH)
            {
                return null;
            }
            in.readFully(signature);
            if (!Arrays.equals(signature, SIGNATURE))
            {
                return null;
            }
            int sequence = in.readUnsignedShort();
            int command = in.readUnsignedByte();
            int dataLength = in.readInt();
            Map<Integer, byte[]> fields = new LinkedHashMap<Integer, byte[]>();
            for (int read = 0; read + 1 < dataLength;)
            {
                int id = in.readUnsignedByte();
                byte[] data = new byte[in.readUnsignedShort()];
                in.readFully(data);
                fields.put(id, data);
                read += data.length + 3;
            }
            return new AidpFrame(sequence, command, fields);
        }
        catch (IOException ex)
        {
            return null;
        }
    }

    public byte[] toBytes()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int length = 0;
            for (byte[] data : fields.values())
            {
                length += data.length + 3;
            }
            out.writeByte(Aidp.SOH);
            out.write(SIGNATURE);
            out.writeShort(sequence);
            out.writeByte(command);
            out.writeInt(fields.isEmpty() ? 0 : length + 1);
            for (Map.Entry<Integer, byte[]> field : fields.entrySet())
            {
                out.writeByte(field.getKey());
                out.writeShort(field.getValue().length);
                out.write(field.getValue());
            }
            if (!fields.isEmpty())
            {
                out.writeByte(Aidp.FIELD_TERM);
            }
            out.writeByte(Aidp.TERMINATOR);
            return bytes.toByteArray();
        }
        catch (IOException ex)
        {
            throw new IllegalStateException("cannot write to memory", ex);
        }
    }
}
