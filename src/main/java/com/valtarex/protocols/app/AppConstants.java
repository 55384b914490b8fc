/*
 * Constants for a tunnel protocol: the port, the header layout as byte offsets and field widths,
 * the trailer and field terminator, and one request and reply pair with their field ids. SIGNATURE
 * is computed at class load by passing a literal through two private helpers that XOR its
 * characters with fixed keys.
 */
package com.valtarex.protocols.app;

public class AppConstants {

    public static final int APP_PORT             = 1078;
    public static final int SOH                  = 0x01;
    /**
     * Ten bytes fits the offsets below: SOH at 0, the 4-byte signature at 1 to 4, the command at 5
     * and the 4-byte record length at 6 to 9.
     */
    public static final int HEADER_LEN           = 10;
    public static final int SOH_OFFSET           = 0;
    public static final String SIGNATURE         = decodeToString(decodeToChars(""));
    public static final int SIGNATURE_OFFSET     = 1;
    public static final int CMD_OFFSET           = 5;
    public static final int RECORD_LEN_OFFSET    = 6;
    public static final int TRAILER              = 0x0D;
    public static final int TRAILER_LEN          = 1;
    public static final int FIELD_TERM           = 0xFF;
    public static final int FIELD_TERM_LEN       = 1;
    /**
     * 0xFFFF is 65535.
     */
    public static final int MAX_SIZE             = 0xFFFF;
    
    public static final int SOH_FIELD_LENGTH           = 1;
    public static final int SIGNATURE_FIELD_LENGTH     = 4;
    public static final int COMMAND_ID_FIELD_LENGTH    = 1;
    public static final int RECORD_LENGTH_FIELD_LENGTH = 4;
    public static final int TERMINATOR_FIELD_LENGTH    = 1;

    /* Commands */
    public static final int OPEN_TUNNEL_REQUEST                = 0x01;
    /**
     * The reply id is the request id with the 0x80 bit set.
     */
    public static final int OPEN_TUNNEL_REPLY                  = 0x81;

    /* Field IDs */
    public static final int OPEN_TUNNEL_REQUEST_FIELD_SESSION_ID = 1;
    /**
     * Field ids restart at 1 for each command.
     */
    public static final int OPEN_TUNNEL_REPLY_FIELD_STATUS       = 1;

    private static char[] decodeToChars(String s){
        char[] enc = s.toCharArray();
        // A one-character input also has its first character XORed with 119 before the keyed loop
        // in decodeToString.
        if (enc.length < 2) { 
         enc[0] = (char)(((int)enc[0]) ^ 119);
        }
        return enc;
   }
   private static String decodeToString(char[] a) {
        for (int i = 0, len = a.length; i < len; ++i) {
         int key;
         // The key cycles 114, 39, 94, 110, 119 by index; index 4 and index 9 both use 119.
         switch (i % 5) {
         case 0:
             key = 114;
             break;
         case 1:
             key = 39;
             break;
         case 2:
             key = 94;
             break;
         case 3:
             key = 110;
             break;
         default:
             key = 119;
             break;
         }
         a[i] =
         (char)(a[i] ^ key);
        }
        return
        (new String(a)).intern();
   }
}
