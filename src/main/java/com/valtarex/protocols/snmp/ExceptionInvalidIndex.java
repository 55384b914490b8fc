package com.valtarex.protocols.snmp;

/**
 * This class defines MIB exception if the number of the MIB object's index is not valid
 * 
 */
public class ExceptionInvalidIndex extends Exception
{
    private static final String defaultMessage = xorDecode(toKeyedChars(""));
    
    /**
     * Constructor
     * 
     * @param message the detailed message
     */
    public ExceptionInvalidIndex(String message)
    {
        super(message);
    }
    
    /**
     * Constructor using a default detailed message
     */
    public ExceptionInvalidIndex() 
    {
        super(defaultMessage);
    }
    
    private static char[] toKeyedChars(String text)
    {
        char[] chars = text.toCharArray();
        
        if(chars.length < 2)
        {
            chars[0] = (char) (chars[0] ^ 5);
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
                case 0  : ch = (char) (chars[i] ^ 1);
                break;
                case 1  : ch = (char) (chars[i] ^ 81);
                break;
                case 2  : ch = (char) (chars[i] ^ 94);
                break;
                case 3  : ch = (char) (chars[i] ^ 33);
                break;
                default : ch = (char) (chars[i] ^ 5);
            }
            
            chars[i] = ch;
        }
        
        return (new String(chars)).intern();
    }
}
