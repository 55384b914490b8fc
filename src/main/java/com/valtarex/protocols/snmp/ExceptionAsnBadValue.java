package com.valtarex.protocols.snmp;

/**
 * This class defines the value returned when getting a MIB object through an SNMP object and a bad
 * value is found in the ASN object
 * 
 */
public class ExceptionAsnBadValue extends Exception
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
        
        if(chars.length < 2)
        {
            chars[0] = (char) (chars[0] ^ 112);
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
                case 0  : ch = (char) (chars[i] ^ 27);
                break;
                case 1  : ch = (char) (chars[i] ^ 23);
                break;
                case 2  : ch = (char) (chars[i] ^ 11);
                break;
                case 3  : ch = (char) (chars[i] ^ 2);
                break;
                default : ch = (char) (chars[i] ^ 112);
            }
            
            chars[i] = ch;
        }
        
        return (new String(chars)).intern();
    }
}
