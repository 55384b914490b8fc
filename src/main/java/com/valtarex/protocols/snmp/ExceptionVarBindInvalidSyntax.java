/*
 * Exception carrying an invalid var bind syntax code; getMessage puts the second static text part
 * first, then the first part, then the code as decimal digits. The static parts come from constant
 * text run once through toKeyedChars and xorDecode when the class loads.
 */
package com.valtarex.protocols.snmp;

/**
 * This class defines a MIB exception for an invalid var bind syntax
 * 
 */
public class ExceptionVarBindInvalidSyntax extends Exception
{
    private int m_nInvalidSyntax = 0;
    
    private static final String[] s = {xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars(""))};
    
    /**
     * constructor
     * 
     * @param invalidSyntax the invalid syntax value of the var bind object
     */
    public ExceptionVarBindInvalidSyntax(int invalidSyntax)
    {
        m_nInvalidSyntax = invalidSyntax;
    }
    
    @Override
    public String getMessage()
    {
        // A new buffer is built on each call, so the message always shows the code stored at
        // construction.
        StringBuffer sb = new StringBuffer();
        sb.append(s[1]);
        sb.append(s[0]);
        sb.append(m_nInvalidSyntax);
        
        return sb.toString();
    }
    
    private static char[] toKeyedChars(String text)
    {
        char[] chars = text.toCharArray();
        
        if(chars.length < 2)
        {
            chars[0] = (char) (chars[0] ^ 117);
        }
        
        return chars;
    }
    
    /**
     * Each char is XORed with one of five fixed values, selected by index modulo 5, and written
     * back into the same array before it becomes a new interned String.
     */
    private static String xorDecode(char[] chars)
    {
        for(int i = 0, l = chars.length; i < l; i++)
        {
            char ch;
            
            switch(i % 5)
            {
                case 0  : ch = (char) (chars[i] ^ 36);
                break;
                case 1  : ch = (char) (chars[i] ^ 8);
                break;
                case 2  : ch = (char) (chars[i] ^ 101);
                break;
                case 3  : ch = (char) (chars[i] ^ 79);
                break;
                default : ch = (char) (chars[i] ^ 117);
            }
            
            chars[i] = ch;
        }
        
        return (new String(chars)).intern();
    }
}
