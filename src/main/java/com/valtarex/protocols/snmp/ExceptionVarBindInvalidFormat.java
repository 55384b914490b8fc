/*
 * Exception holding the numeric format of a rejected var bind; getMessage appends the two static
 * text parts in array order and then the format number. Those parts are built once at class load
 * from constant text through toKeyedChars and then xorDecode, and all instances share them.
 */
package com.valtarex.protocols.snmp;

/**
 * This class defines the SNMP exception for an invalid format in a var bind object
 * 
 */
public class ExceptionVarBindInvalidFormat extends Exception
{
    /**
     * Defaults to 0 but is always overwritten by the only constructor.
     */
    private int m_nFormat = 0;
    
    private static final String[] s = {xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars(""))};
    
    /**
     * constructor
     * 
     * @param format the var bind object's format
     */
    public ExceptionVarBindInvalidFormat(int format)
    {
        m_nFormat = format;
        
    }
    
    @Override
    public String getMessage()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(s[0]);
        sb.append(s[1]);
        sb.append(m_nFormat);
        
        return sb.toString();
    }
    
    private static char[] toKeyedChars(String text)
    {
        char[] chars = text.toCharArray();
        
        if(chars.length < 2)
        {
            chars[0] = (char) (chars[0] ^ 57);
        }
        
        return chars;
    }
    
    /**
     * Rewrites the array in place, XORing each char with the value chosen by its index modulo 5,
     * and interns the result.
     */
    private static String xorDecode(char[] chars)
    {
        for(int i = 0, l = chars.length; i < l; i++)
        {
            char ch;
            
            switch(i % 5)
            {
                case 0  : ch = (char) (chars[i] ^ 81);
                break;
                case 1  : ch = (char) (chars[i] ^ 13);
                break;
                case 2  : ch = (char) (chars[i] ^ 60);
                break;
                case 3  : ch = (char) (chars[i] ^ 38);
                break;
                default : ch = (char) (chars[i] ^ 57);
            }
            
            chars[i] = ch;
        }
        
        return (new String(chars)).intern();
    }
}
