/*
 * Exception recording the numeric syntax code of a var bind that did not fit; getMessage returns
 * the second static text part, then the first, then the code. The parts are made once at class
 * load by toKeyedChars and xorDecode over constant text.
 */
package com.valtarex.protocols.snmp;

/**
 * This class defines a MIB exception for a var bind object with an incompatible syntax
 * 
 */
public class ExceptionVarBindIncompatibleSyntax extends Exception
{
    private int m_nSyntax = 0;
    
    private static final String[] s = {xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars(""))};
    
    /**
     * constructor
     * 
     * @param syntax the var bind object syntax
     */
    public ExceptionVarBindIncompatibleSyntax(int syntax)
    {
        m_nSyntax = syntax;
    }
      
    @Override
    public String getMessage()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(s[1]);
        sb.append(s[0]);
        // append(int) writes the decimal form, so a syntax of 4 adds the digit 4 and a negative
        // code keeps its minus sign.
        sb.append(m_nSyntax);
        
        return sb.toString();
    }
    
    private static char[] toKeyedChars(String text)
    {
        char[] chars = text.toCharArray();
        
        if(chars.length < 2)
        {
            chars[0] = (char) (chars[0] ^ 14);
        }
        
        return chars;
    }
    
    /**
     * The index modulo 5 selects the XOR value, so chars 0 and 5 share one; the result is
     * interned, so equal texts share one instance.
     */
    private static String xorDecode(char[] chars)
    {
        for(int i = 0, l = chars.length; i < l; i++)
        {
            char ch;
            
            switch(i % 5)
            {
                case 0  : ch = (char) (chars[i] ^ 98);
                break;
                case 1  : ch = (char) (chars[i] ^ 121);
                break;
                case 2  : ch = (char) (chars[i] ^ 53);
                break;
                case 3  : ch = (char) (chars[i] ^ 58);
                break;
                default : ch = (char) (chars[i] ^ 14);
            }
            
            chars[i] = ch;
        }
        
        return (new String(chars)).intern();
    }
}
