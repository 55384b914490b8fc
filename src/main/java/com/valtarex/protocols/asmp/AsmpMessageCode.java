/*
 * Maps connection status codes to message strings that are stored encoded and decoded once, at
 * class load, by a per-character XOR; getErrorStatusMessage only reads the decoded array.
 */
package com.valtarex.protocols.asmp;

public class AsmpMessageCode {

	public static final int CONNECTION_REJECT = 1;
	public static final int CONNECTION_REBOOT = 2;

     /**
	 * The status messages.
	 */
	private static final String[] errorMessages = { 
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars(""))
    };

    
    /**
     * Reject returns slot 0 and reboot returns slot 2. Every other status, including zero or a
     * negative value, falls back to slot 1.
     */
    public static String getErrorStatusMessage(int status) {
        switch(status) {
        case CONNECTION_REJECT:
            return errorMessages[0];
        case CONNECTION_REBOOT:
            return errorMessages[2];
        default:
            return errorMessages[1];
        }
    }
    
    private static char [] toXorChars(String clearString) {
        char [] charbuff = clearString.toCharArray();
        if (charbuff.length  < 2) { charbuff[0] = (char)((int) charbuff[0] ^ 0x1); };
        return charbuff;
    }

    private static String xorDecode(char [] charString) {
    
        int clen = charString.length;
    
        for (int c = 0; c < clen; c++) {
            // The key repeats every five characters by position. For example, index 7 gives 7 % 5
            // = 2, so that character is XORed with 0x28. The array is changed in place.
            switch (c % 5) {
                case 0:
    	            charString[c] ^= 0x05;
                    break; 
                case 1:
    	            charString[c] ^= 0x03;
                    break;
                case 2:
	                charString[c] ^= 0x28;
                    break;
                case 3:
	                charString[c] ^= 0x2a;
                    break;
                default:
	                charString[c] ^= 0x01;
            };
        }
        // Interning makes equal decoded texts share one pooled String.
        String ec = new String(charString).intern();
        return ec; 
    }
}
