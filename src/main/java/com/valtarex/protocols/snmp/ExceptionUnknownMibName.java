/*
 * Exception naming a MIB object that could not be resolved; getMessage joins the two static text
 * parts in array order, then the stored name. The parts are computed once at class load from
 * constant text through toKeyedChars and xorDecode, so every instance shares them.
 */
package com.valtarex.protocols.snmp;

/**
 * This class defines the value thrown when getting a MIB object through an SNMP object is not
 * recognized
 * 
 */
public class ExceptionUnknownMibName extends Exception
{
    /**
     * Stays null only if the constructor is given null, and then getMessage ends with the text
     * null.
     */
    String m_szMibObject = null;
    
    private static final String[] s = {xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars(""))};
    
    /**
     * constructor
     * 
     * @param mibObject the MIB object name reported by this exception
     */
    public ExceptionUnknownMibName(String mibObject)
    {
        m_szMibObject = mibObject;
    }
    
    @Override
    public String getMessage()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(s[0]);
        sb.append(s[1]);
        sb.append(m_szMibObject);
        
        return sb.toString();
    }
          
    private static char[] toKeyedChars(String text)
    {
        char[] chars = text.toCharArray();
        
        if(chars.length < 2)
        {
            chars[0] = (char) (chars[0] ^ 71);
        }
        
        return chars;
    }
    
    /**
     * The XOR value for each position repeats every five chars; the array is changed in place and
     * then copied into an interned String.
     */
    private static String xorDecode(char[] chars)
    {
        for(int i = 0, l = chars.length; i < l; i++)
        {
            char ch;
            
            switch(i % 5)
            {
                case 0  : ch = (char) (chars[i] ^ 70);
                break;
                case 1  : ch = (char) (chars[i] ^ 20);
                break;
                case 2  : ch = (char) (chars[i] ^ 99);
                break;
                case 3  : ch = (char) (chars[i] ^ 30);
                break;
                default : ch = (char) (chars[i] ^ 71);
            }
            
            chars[i] = ch;
        }
        
        return (new String(chars)).intern();
    }
}
