/*
 * Exception whose message is a fixed string built once at class load by running toKeyedChars and
 * xorDecode over constant text; getMessage returns that same interned string on every call.
 */
package com.valtarex.protocols.snmp;

/**
 * This class is a MIB object exception for an invalid SNMP message
 * 
 */
public class ExceptionSnmpInvalidMessage extends Exception
{
    private static final String message = xorDecode(toKeyedChars(""));
    
    @Override
    public String getMessage()
    {
        return message;
    }
    
    private static char[] toKeyedChars(String text)
    {
        char[] chars = text.toCharArray();
        
        // Only a single-char input gets this extra XOR; empty and longer inputs pass through
        // unchanged.
        if(chars.length == 1)
        {
            chars[0] = (char) (chars[0] ^ 86);
        }
        
        return chars;
    }
    
    private static String xorDecode(char[] chars)
    {
        for(int i = 0, l = chars.length; i < l; i++)
        {
            char ch;
            
            switch(i % 5)
            {
                case 0  : ch = (char) (chars[i] ^ 70);
                break;
                case 1  : ch = (char) (chars[i] ^ 54);
                break;
                case 2  : ch = (char) (chars[i] ^ 52);
                break;
                case 3  : ch = (char) (chars[i] ^ 87);
                break;
                default : ch = (char) (chars[i] ^ 86);
            }
            
            chars[i] = ch;
        }
        
        return (new String(chars)).intern();
    }
}
