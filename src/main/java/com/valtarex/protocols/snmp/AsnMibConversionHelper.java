/*
 * Converts values between plain Java objects and SNMP ASN objects, steered by an optional MibNode.
 * convertFromJavaToAsn first swaps a symbol name for its mapped value, then picks a private to*
 * converter from the node's type and type symbol, and falls back to toAsnObject when there is no
 * node, no matching type, or the converter returns null. convertFromAsnToJava unwraps the ASN
 * value, reshapes it with TypeConversion by node type, and maps it back to a symbol name or, for
 * type 3, to the names of its set bits. The only shared state is the static constant table, built
 * once at class load.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.net.IpAddress;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;

/**
 *
 * Helper bean class for data conversion to/from Asnobjects
 *
 *
 */
public  class AsnMibConversionHelper
{
    /**
     * Private so the class is never instantiated; every member is static.
     */
    private AsnMibConversionHelper()
    {

    }

    /**
     * Constant texts built once at class load and used by index: type-symbol names compared in the
     * type 1 branch, charset names passed to getBytes and new String, and log and exception
     * messages, so reordering entries changes which text each caller gets.
     */
    private static final String stringTable[] =
    {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

    public static AsnObject convertFromJavaToAsn(final Object o, final MibNode mibNode)
    {
        // Working copy, because a symbol lookup may replace the caller's value before conversion.
        Object newValue = o;
        if (mibNode != null)
        {
            if (newValue instanceof String)
            {
                // we have a symbol defined. We're assuming that the new value is the literal associated
                // to the symbol rather than the integer it represents.
                Map symbols = mibNode.getSymbols();
                // Only an exact key match is replaced; any other String goes on unchanged and is
                // converted as text or number by the chosen converter.
                if (symbols.containsKey(newValue))
                {
                    newValue = symbols.get(newValue);
                }
            }
        }
        // This null check comes after the symbol lookup, so a symbol that maps to null also
        // becomes an AsnNull.
        if (newValue == null)
        {
            return new AsnNull();
        }
        else if (newValue instanceof AsnObject) // already an AsnObject, just return the passed object
        {
            return (AsnObject) newValue;
        }
        else if (mibNode == null)
        {
            // without a node the conversion is chosen from the value's own type
            return toAsnObject(newValue);
        }

        // Stays null for node types not listed below, which sends the value to the type-driven
        // fallback at the end.
        AsnObject mibObject = null;
        switch (mibNode.getType())
        {
            case 1:
                // With no type symbol, the plain integer rule applies, so large values may become
                // unsigned.
                if (mibNode.getTypeSymbol() == null)
                {
                    mibObject = toAsnInteger(newValue);
                }
                else if (mibNode.getTypeSymbol().equalsIgnoreCase(stringTable[7]))
                {
                    // Truncates to 32 bits without checking the range.
                    mibObject = toAsnInteger32(newValue);
                }
                else if (mibNode.getTypeSymbol().equalsIgnoreCase(stringTable[10]) ||
                         mibNode.getTypeSymbol().equalsIgnoreCase(stringTable[9]))
                {
                    // Two type-symbol spellings share the unsigned converter.
                    mibObject = toAsnUnsigned32(newValue);
                }
                else
                {
                    mibObject = toAsnInteger(newValue);
                }
                break;
            case 3:
                mibObject = toOctetString(newValue);
                break;
            case 6:
                // Strings are encoded with a fixed charset from the constant table, while byte
                // arrays pass through untouched.
                mibObject = toEncodedOctetString(newValue, stringTable[8]);
                break;
            case 7:
                mibObject = toEncodedOctetString(newValue, stringTable[11]);
                break;
            case 8:
                mibObject = toAsnIpAddress(newValue);
                break;
            case 9:
                mibObject = toByteArrayOctetString(newValue);
                break;
        }
        if (mibObject != null)
        {
            // A null result from any converter above falls through, so the value is still
            // converted by its own Java type instead of failing.
            return mibObject;
        }
        return toAsnObject(newValue);
    }


    public static Object convertFromAsnToJava(final AsnObject result, final MibNode node)
    {
        Object value = null;

        // Returns null for an AsnNull before any node-based reshaping or symbol lookup.
        if (result instanceof AsnNull)
        {
            return value;
        }
        if (result instanceof AsnInteger32)
        {
            value = new Integer(((AsnInteger32) result).getIntegerValue());
        }
        else if (result instanceof AsnUnsigned32)
        {
            value = new Long(((AsnUnsigned32) result).getUnsignedValue());
        }
        else if (result instanceof AsnObjectIdentifier)
        {
            value = ((AsnObjectIdentifier) result).getStringValue();
        }
        else if (result instanceof AsnOctetString)
        {
            value = ((AsnOctetString) result).getOctetStringValue();
        }
        else if (result instanceof AsnIpAddress)
        {
            try
            {
                // If the raw bytes are not accepted as an address, the value stays null and is
                // later replaced only if the node step restores nothing else, so the caller may
                // get null.
                value = new IpAddress(((AsnIpAddress) result).getIpAddressValue());
            }
            catch (ExceptionInvalidArgument ex)
            {
                // the value stays null
            }
        }
        else
        {
            // Any other ASN type is handed on as its toString text.
            value = result.toString();
        }

        // Kept so that a TypeConversion call returning null does not erase the value.
        Object originalValue = value;
        if (node != null)
        {
            try
            {
                switch (node.getType())
                {
                    case 1:
                        value = TypeConversion.asNumber(value);
                        break;
                    case 2:
                        if (!(value instanceof Number))
                        {
                            // Non-number values must have text that parses as a double, for
                            // example "3.5" becomes 3.5.
                            value = new Double(value.toString());
                        }
                        break;
                    case 3:
                        value = TypeConversion.asByteArray(value);
                        break;
                    case 6:
                        if (value instanceof byte[])
                        {
                            // Byte arrays are decoded with a fixed charset from the constant
                            // table, while other values take TypeConversion's string form.
                            value = new String((byte[]) value, stringTable[6]);
                        }
                        else
                        {
                            value = TypeConversion.asString(value);
                        }
                        break;
                    case 7:
                        value = TypeConversion.asString(value);
                        break;
                    case 8:
                        value = TypeConversion.asIpAddress(value);
                        break;
                    case 9:
                        value = TypeConversion.asMacAddress(value);
                        break;
                }
            }
            catch (UnsupportedEncodingException ex)
            {
                // the value is left unconverted
            }
            // Restores the unconverted value when the node's conversion produced null, so symbol
            // matching still sees something.
            if (value == null)
            {
                value = originalValue;
            }
            if (node.getSymbols().size() > 0)
            {
                if (node.getType() == 3)
                {
                    // Type 3 values with symbols are read as bit sets, which needs the value to be
                    // a byte array after asByteArray.
                    value = symbolsForBits(node, value);
                }
                else
                {
                    // Symbols are compared as text, so a number 2 matches a symbol mapped to "2";
                    // the first matching entry in map iteration order wins, and with no match the
                    // string form is returned.
                    value = TypeConversion.asString(value);
                    Iterator iter = node.getSymbols().entrySet().iterator();
                    while (iter.hasNext())
                    {
                        Map.Entry entry = (Map.Entry) iter.next();
                        if (value.equals(entry.getValue()))
                        {
                            value = entry.getKey();
                            break;
                        }
                    }
                }
            }
        }

        return value;
    }

    /**
     * Walks every bit from the most significant bit of the first byte onward, numbering bits 0, 1,
     * 2 across byte boundaries, and appends the symbol whose value is that bit number; for example
     * the byte array {0x40} sets only bit 1, so it looks up the symbol mapped to "1".
     */
    private static String symbolsForBits(final MibNode node, final Object value)
    {
        byte[] bytes = (byte[]) value;

        StringBuilder bitStr = new StringBuilder();
        bitStr.append("");
        int bitCount = 0;
        for (int i = 0; i < bytes.length; i++)
        {
            byte aByte = bytes[i];
            for (int k = 7; k >= 0;  k--)
            {
                // testBit on the sign-extended byte still reads bits 0 to 7 of the
                // two's-complement value, so 0x80 reports bit 7 as set.
                if (BigInteger.valueOf(aByte).testBit(k))
                {
                    String symbol = (String) findKeyByValue(node.getSymbols(),
                                                            "" + bitCount);
                    // Set bits with no symbol are skipped, but bitCount still advances so later
                    // positions stay aligned.
                    if (null != symbol)
                    {
                        if (!bitStr.toString().equals(""))
                        {
                            bitStr.append("");
                        }
                        bitStr.append(symbol);
                    }
                }
                bitCount++;
            }
        }

        bitStr.append("");

        return bitStr.toString();
    }

    /**
     * Linear reverse lookup that returns the first key whose value equals the given text in the
     * map's iteration order, or null when none matches.
     */
    private static Object findKeyByValue(final Map properties, final String value)
    {
        Iterator it = properties.keySet().iterator();
        Object name;

        while (it.hasNext())
        {
            name = it.next();
            if (properties.get(name).equals(value))
            {
                return name;
            }
        }
        return null;
    }

    /**
     * Byte arrays are wrapped without re-encoding, and any other value is first turned into a
     * string and then encoded with the given charset name.
     */
    private static AsnOctetString toEncodedOctetString(final Object value, final String langEncoding)
    {
        try
        {
            if (value instanceof byte[])
            {
                return new AsnOctetString((byte[]) value);
            }
            return new AsnOctetString(TypeConversion.asString(value).getBytes(langEncoding));
        }
        catch (UnsupportedEncodingException ex)
        {
            // An unknown charset is logged and yields null, which makes convertFromJavaToAsn fall
            // back to toAsnObject.
            Trace.logError(stringTable[4], stringTable[3] + langEncoding, ex);
            return null;
        }
    }

    private static AsnOctetString toOctetString(final Object value)
    {
        byte[] o = TypeConversion.asByteArray(value);
        if (o != null)
        {
            return new AsnOctetString(o);
        }
        // Null from asByteArray means the value could not be read as bytes; the caller then falls
        // back to the generic conversion.
        return null;
    }

    private static AsnObject toAsnInteger(final Object value)
    {
        long l = TypeConversion.asLong(value);
        // The bound is strict, so Integer.MAX_VALUE itself goes to the unsigned branch; 5 gives
        // AsnInteger32(5), negatives stay signed, and 2147483647 gives AsnUnsigned32 built with
        // 65.
        if (l < Integer.MAX_VALUE)
        {
            return new AsnInteger32((int) l);
        }
        else
        {
            return new AsnUnsigned32(65, l);
        }
    }

    private static AsnObject toAsnInteger32(final Object value)
    {
        long l = TypeConversion.asLong(value);
        // The cast keeps only the low 32 bits, so 4294967295 becomes -1.
        return new AsnInteger32((int) l);
    }

    private static AsnObject toAsnUnsigned32(final Object value)
    {
        long l = TypeConversion.asLong(value);
            // The long is handed over unchanged with 66; no range check is done here.
            return new AsnUnsigned32(66, l);
    }

    private static AsnIpAddress toAsnIpAddress(final Object value)
    {
        IpAddress address = TypeConversion.asIpAddress(value);
        if (address == null)
        {
            // A value that is not an address is accepted only if its text is empty, giving
            // 0.0.0.0.
            String s = TypeConversion.asString(value, "");
            if (s.equals(""))
            {
                return new AsnIpAddress(new byte[]
                                        { 0, 0, 0, 0 });
            }
            else
            {
                // Unchecked, so the exception reaches the caller of convertFromJavaToAsn.
                throw new IllegalArgumentException(value + stringTable[5]);
            }
        }
        return new AsnIpAddress(address.getBytes());
    }

    private static AsnOctetString toByteArrayOctetString(final Object value)
    {
        byte[] o = TypeConversion.asByteArray(value);
        if (o != null)
        {
            return new AsnOctetString(o);
        }
        return null;
    }

    /**
     * Fallback chosen purely from the Java type; the order matters, with byte arrays first and any
     * unrecognised object last, sent as an octet string of its text.
     */
    private static AsnObject toAsnObject(final Object value) // Convert an object... bytearray or other
    {
        if (value instanceof byte[])
        {
            return new AsnOctetString((byte[]) value);
        }
        else if (value instanceof char[])
        {
            try
            {
                // Chars are encoded with a fixed charset from the constant table; if that charset
                // is unsupported, the error is logged and null is returned.
                return new AsnOctetString(new String((char[]) value).getBytes(stringTable[1]));
            }
            catch (UnsupportedEncodingException ex)
            {
                Trace.logError(stringTable[0], stringTable[2], ex);
                return null;
            }
        }
        else if (value instanceof IpAddress)
        {
            return new AsnIpAddress(((IpAddress) value).getBytes());
        }
        else if (value instanceof InetAddress)
        {
            // getAddress gives 4 bytes for IPv4 and 16 for IPv6, and both are passed through as
            // is.
            return new AsnIpAddress(((InetAddress) value).getAddress());
        }
        else if (value instanceof Number)
        {
            // longValue drops any fraction, so 3.7 becomes 3 before the same signed or unsigned
            // split as toAsnInteger.
            long l = ((Number) value).longValue();
            if (l < Integer.MAX_VALUE)
            {
                return new AsnInteger32((int) l);
            }
            else
            {
                return new AsnUnsigned32(65, l);
            }
        }
        else
        {
            return new AsnOctetString(TypeConversion.asString(value));
        }
    }

 /**
  * First decoding step of the stored constants
  */
  private static char[] decodeChars(String str)
  {
    // Works on a fresh array from toCharArray, so the string passed in is left unchanged.
    char[] t = str.toCharArray();
    // a single char gets an extra xor
    if (t.length < 2)
    {
      // A one-character input gets this extra XOR before the cyclic XOR in decodeString.
      t[0] = (char) (t[0] ^ 0x56);
      return t;
    }
    return t;
  }

  private static String decodeString(char[] decCharArray)
  {
    for (int i=0, len = decCharArray.length; i<len; i++)
    {
      // Each char is XOR-ed with one of five keys chosen by its index modulo 5, and the keys
      // repeat from the sixth char.
      switch (i % 5)
      {
      case 0:
        decCharArray[i] = (char) (decCharArray[i] ^ ';');
        break;
      case 1:
        decCharArray[i] = (char) (decCharArray[i] ^ 'M');
        break;
      case 2:
        decCharArray[i] = (char) (decCharArray[i] ^ 'r');
        break;
      case 3:
        decCharArray[i] = (char) (decCharArray[i] ^ 31);
        break;
      default:
        decCharArray[i] = (char) (decCharArray[i] ^ 'V');
      }
    }
    // Interned so each constant is shared with equal strings elsewhere.
    return new String(decCharArray).intern();
  }
}
