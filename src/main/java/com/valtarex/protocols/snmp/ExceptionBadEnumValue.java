/*
 * Exception carrying a rejected enum value; getMessage builds its text on each call from the
 * second static text part, then the first, then the stored value. Both parts are produced once,
 * when the class loads, by passing constant text through toKeyedChars and xorDecode.
 */
package com.valtarex.protocols.snmp;

/**
 * This class defines the value throw when getting a MIB object throw an SNMP object and an enum
 * has a bad value
 * 
 */
public class ExceptionBadEnumValue extends Exception
{
        private static final String[] s = {xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars(""))};
        
        /**
         * Set only by the constructor and appended as is, so a null value shows up as the text
         * null.
         */
        String m_szEnumValue;

    /**
     * constructor
     *
     * @param enumValue the value of an enum
     */
    public ExceptionBadEnumValue(String enumValue)
    {
        m_szEnumValue = enumValue;
    }
    
    @Override
    public String getMessage()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(s[1]);
        sb.append(s[0]);
        sb.append(m_szEnumValue);
        
        return sb.toString();
    }
    
    private static char[] toKeyedChars(String text)
    {
        char[] chars = text.toCharArray();
        
        if(chars.length < 2)
        {
            chars[0] = (char) (chars[0] ^ 22);
        }
        
        return chars;
    }
    
    /**
     * XORs each char in place with one of five values picked by its index modulo 5, so chars 0 and
     * 5 use the same value, and returns the interned result.
     */
    private static String xorDecode(char[] chars)
    {
        for(int i = 0, l = chars.length; i < l; i++)
        {
            char ch;
            
            switch(i % 5)
            {
                case 0  : ch = (char) (chars[i] ^ 19);
                break;
                case 1  : ch = (char) (chars[i] ^ 16);
                break;
                case 2  : ch = (char) (chars[i] ^ 119);
                break;
                case 3  : ch = (char) (chars[i] ^ 5);
                break;
                default : ch = (char) (chars[i] ^ 22);
            }
            
            chars[i] = ch;
        }
        
        return (new String(chars)).intern();
    }
}
