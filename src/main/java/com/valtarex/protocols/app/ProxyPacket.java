/*
 * Reads and writes a tagged-field packet: a 10-byte header (start byte 0x01, signature bytes,
 * command byte, 4-byte body length) and then a body of tag/length/value fields, each closed by
 * 0xff, with 0x0d after the last field. A packet made with the no-argument constructor is filled
 * from a SocketChannel through read(). read() fills a header buffer, then a body buffer sized from
 * the header, and parses each one once it is full. A packet made with a command number starts
 * complete and editable, and toByteArray writes it out. Field getters and getCmd refuse to run
 * until the state is complete, and errorCode records why parsing stopped.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProxyPacket
{
    // Packet format is as follows:

    // 1 byte start of header (0x01)
    // 4 byte header signature
    // 1 byte command type
    // 4 byte big endian body length 
    //    (body starts at packet offset 10)
    // 1 byte field tag
    // 2 byte big endian field length
    // M field value
    // 0xff 1 byte end of field marker
    // { goto field tag ...
    // repeat until 0x0d 1 byte end of body marker
    //
    // NOTE:  This implementation has a max body length of 65535 bytes.
    public static final int ERROR_NONE = 0;
    public static final int ERROR_BAD_HEADER = 1;
    /**
     * Set when the declared body length is above 65535, or when its top bit makes the int
     * negative.
     */
    public static final int ERROR_BODY_TOO_LONG = 2;
    public static final int ERROR_FIELD_TOO_LONG = 3;
    public static final int ERROR_FIELD_NOT_TERMINATED = 4;
    public static final int ERROR_BAD_TRAILER = 5;
    /**
     * Set when the channel reports end of stream before the packet is complete.
     */
    public static final int ERROR_EOS = 6;

    /**
     * Every error also forces state to STATE_COMPLETE, so isComplete alone does not mean the
     * packet parsed well; callers must also check isValid.
     */
    private int errorCode = ERROR_NONE;

    private int cmd;

    /**
     * Maps an Integer tag to its byte[] value; if the body repeats a tag, the last value wins.
     */
    private HashMap fields = new HashMap();

    /**
     * For packets built with ProxyPacket(int) this is the live map. The reading constructor
     * replaces it with Collections.unmodifiableMap, so addField and removeField on a read packet
     * throw UnsupportedOperationException.
     */
    private Map fieldsView = fields;

    /**
     * Defaults to complete, so a ProxyPacket(int) can be queried and serialised at once; only the
     * reading constructor starts at STATE_HEADER.
     */
    private int state = STATE_COMPLETE;
    private static final int STATE_HEADER = 0;
    private static final int STATE_BODY = 1;
    private static final int STATE_COMPLETE = 2;

    // Parsing buffer.
    private byte[] buffer;

    // Point into the buffer while reading.
    private int bufferPos = 0;

    @Override
    public String toString()
    {
        String fieldString = "";
        for (Iterator i = fields.keySet().iterator(); i.hasNext();)
        {
            Integer fieldId = (Integer) i.next();
            byte[] data = (byte[]) fields.get(fieldId);
            String hex = "";
            for (int nChar = 0; nChar < data.length; nChar++)
            {
                // Masking with 0xff gives 0..255 and one-digit results are padded, e.g. byte 10
                // gives "a" then "0a", and byte -1 gives "ff".
                String hexString = Integer.toHexString(data[nChar] & 0xff);
                if (hexString.length() == 1)
                {
                    hex += "0" + hexString;
                }
                else
                {
                    hex += hexString;
                }
            }
            fieldString += fieldId + strings[16] + hex + strings[11];
        }
        if (fieldString.length() > 0)
        {
            fieldString = fieldString.substring(0, fieldString.length() - 2);
        }

        return strings[14] + cmd + strings[13] + errorCode + strings[15] + fieldString + strings[12];
    }

    public ProxyPacket()
    {
        state = STATE_HEADER;
        // Ten bytes is exactly the header: start byte, four signature bytes, command byte and four
        // length bytes.
        buffer = new byte[10];
        bufferPos = 0;
        fieldsView = Collections.unmodifiableMap(fields);
    }
    
    /**
     * Outgoing form: state stays complete, buffer stays null and fieldsView is the live map, so
     * fields can be added and toByteArray used directly.
     */
    public ProxyPacket(int cmd)
    {
        this.cmd = cmd;
    }

    public boolean isValid()
    {
        return errorCode == ERROR_NONE;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * After a failed parse this still returns, possibly 0 for a bad header, so check isValid as
     * well.
     */
    public int getCmd()
    {
        if (!isComplete())
        {
            throw new UnsupportedOperationException(strings[1]);
        }
        return cmd;
    }

    public void addField(int fieldId, byte[] value)
    {
        fieldsView.put(new Integer(fieldId), value);
    }

    public void removeField(int fieldId)
    {
        fieldsView.remove(new Integer(fieldId));
    }

    public boolean containsField(int fieldId)
    {
        if (!isComplete())
        {
            throw new UnsupportedOperationException(strings[8]);
        }
        return fieldsView.containsKey(new Integer(fieldId));
    }

    public byte[] getField(int fieldId)
    {
        if (!isComplete())
        {
            throw new UnsupportedOperationException(strings[7]);
        }
        return (byte[]) fieldsView.get(new Integer(fieldId));
    }

    /**
     * Order follows the HashMap, not the order in which fields were added or read.
     */
    public Iterator getFieldIds()
    {
        if (!isComplete())
        {
            throw new UnsupportedOperationException(strings[17]);
        }
        return fieldsView.keySet().iterator();
    }

    public boolean isComplete()
    {
        return state == STATE_COMPLETE;
    }

    /**
     * When the channel yields 0 bytes the loop exits and bufferPos keeps the partial count, so the
     * caller simply calls read again when more data is ready; calling it after completion throws.
     */
    public void read(SocketChannel sc) throws IOException
    {
        if (isComplete())
        {
            Trace.logError(strings[5], strings[3]);
            throw new UnsupportedOperationException(strings[6]);
        }

        while (state != STATE_COMPLETE)
        {
            // Asks only for the bytes still missing in the current phase, so header reads never
            // take body bytes and nothing past the trailer is consumed.
            ByteBuffer is = ByteBuffer.allocate(buffer.length - bufferPos);
            int e = sc.read(is);
            if (e <= 0)
            {
                if (e == -1)
                {
                    Trace.logError(strings[4], strings[2]);
                    errorCode = ERROR_EOS;
                    state = STATE_COMPLETE;                    
                }
                break;
            }
            is.flip();
            int len = is.remaining();
            is.get(buffer, bufferPos, len);
            bufferPos += len;

            // Parsing happens only on a full buffer; parseHeader swaps in the body buffer and the
            // loop goes on, so one call can finish both phases.
            if (bufferPos == buffer.length)
            {
                switch (state)
                {
                    case STATE_HEADER :
                        parseHeader();
                        break;
                    case STATE_BODY :
                        parseBody();
                        break;
                }
            }
        }
    }

    private void parseHeader()
    {
        if (buffer[0] != 1)
        {
            errorCode = ERROR_BAD_HEADER;
            state = STATE_COMPLETE;
            return;
        }

        // Signature bytes are matched against buffer positions 1 onward.
        byte[] header1s = strings[0].getBytes();

        for (int i = 1; i <= header1s.length; i++)
        {
            if (header1s[i - 1] != buffer[i])
            {
                errorCode = ERROR_BAD_HEADER;
                state = STATE_COMPLETE;
                return;
            }
        }

        cmd = buffer[5] & 0xff;
        int bodyLength = 0;
        for (int i = 0; i < 4; i++)
        {
            // Big-endian assembly, e.g. length bytes 00 00 01 00 give 256 and a body buffer of 257
            // bytes.
            bodyLength = (bodyLength << 8) | (buffer[6 + i] & 0xff);
        }

        if (bodyLength > 65535 || bodyLength < 0)
        {
            errorCode = ERROR_BODY_TOO_LONG;
            state = STATE_COMPLETE;
            return;
        }

        // The extra byte holds the 0x0d trailer, which the declared length does not count; a
        // length of 0 gives a one-byte buffer that must hold only the trailer.
        buffer = new byte[bodyLength + 1];
        bufferPos = 0;
        state = STATE_BODY;
    }

    private void parseBody()
    {
        int pos = 0;
        int end = buffer.length - 1;

        if (buffer[end] != (byte) 0x0d)
        {
            errorCode = ERROR_BAD_TRAILER;
            state = STATE_COMPLETE;
            return;
        }

        // Trace: tag 7 with value AB CD is 07 00 02 AB CD FF then 0D, so the length is 6 and end
        // is 6. After the tag and length bytes, pos is 3; 3+2+1=6 is not over 6, so the value is
        // copied and pos becomes 5. The byte there is FF, pos becomes 6 and the loop ends.
        while (pos < end)
        {
            // The tag and both length bytes must fit before the trailer index.
            if (pos + 3 > end)
            {
                errorCode = ERROR_FIELD_TOO_LONG;
                state = STATE_COMPLETE;
                return;
            }
            int fieldId = buffer[pos++] & 0xff;

            int fieldLength = buffer[pos++] & 0xff;
            fieldLength = fieldLength << 8 | buffer[pos++] & 0xff;

            // The value plus its 0xff marker must end before the trailer index.
            if (pos + fieldLength + 1 > end)
            {
                errorCode = ERROR_FIELD_TOO_LONG;
                state = STATE_COMPLETE;
                return;
            }

            byte[] fieldValue = new byte[fieldLength];
            System.arraycopy(buffer, pos, fieldValue, 0, fieldLength);
            pos += fieldLength;
            // Stored before its marker is checked, so a field is kept even when
            // ERROR_FIELD_NOT_TERMINATED follows.
            fields.put(new Integer(fieldId), fieldValue);

            if ((buffer[pos++]) != (byte) 0xff)
            {
                errorCode = ERROR_FIELD_NOT_TERMINATED;
                state = STATE_COMPLETE;
                return;
            }
        }

        state = STATE_COMPLETE;
        // Frees the body buffer; any later read call is refused by the isComplete check.
        buffer = null;
    }

    /**
     * The body is built first because its byte count has to go into the header's length field.
     */
    public byte[] toByteArray()
    {
        if (state != STATE_COMPLETE)
        {
            throw new UnsupportedOperationException(strings[9]);
        }

        try
        {
            ByteArrayOutputStream bos;
            DataOutputStream dos;

            // Build body.
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);

            for (Iterator i = getFieldIds(); i.hasNext();)
            {
                int fieldId = ((Integer) i.next()).intValue();
                byte[] fieldValue = (byte[]) getField(fieldId);
                // writeByte keeps only the low 8 bits of the tag; writeShort writes the two-byte
                // big-endian length.
                dos.writeByte(fieldId);
                dos.writeShort(fieldValue.length);
                dos.write(fieldValue);
                dos.writeByte(0xff);
            }
            dos.close();
            byte[] body = bos.toByteArray();
            bos.reset();
            dos = new DataOutputStream(bos);

            dos.writeByte(1);
            // writeBytes writes the low byte of each char.
            dos.writeBytes(strings[10]);
            dos.writeByte(cmd);
            // Four-byte big-endian count that leaves out the 0x0d trailer, matching the extra byte
            // parseHeader allocates.
            dos.writeInt(body.length);
            dos.write(body);
            dos.writeByte(0x0d);
            dos.close();

            return bos.toByteArray();
        }
        catch (IOException e)
        {
            // The streams write to memory, so an IOException is only wrapped unchecked.
            throw new RuntimeException(e);
        }
    }

    
    /**
     * The array comes back unchanged unless it is shorter than two chars, in which case the first
     * char is XORed with 0x55.
     */
    private static char[] stringToChars(String str)
    {
        char[] chars = str.toCharArray();
        if (chars.length < 2)
        {
            chars[0] = (char)(chars[0] ^ 0x55);
        }
        return chars;
    }
    
    /**
     * XORs each char in place with one of five constants picked by index mod 5, then returns the
     * interned string.
     */
    private static String decodeString(char[] chars)
    {
        for (int i = 0, strlen = chars.length; i < strlen; i++)
        {
            switch (i % 5)
            {
                case 0:
                    chars[i] = (char) (chars[i] ^ 17);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 36);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 20);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 88);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 85);
                    break;
            }
        }
        return (new String(chars)).intern();
    }
    
    /**
     * Message and signature table, read by index throughout the class.
     */
    private static final String[] strings = {
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
    };   
}
