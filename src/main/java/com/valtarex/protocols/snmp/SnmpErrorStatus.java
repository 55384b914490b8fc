/*
 * Maps SNMP error status codes to message strings: codes 0 through 6, plus code 100 for timeout
 * and code 101 for no resource. getErrorStatusMessage switches on the code and returns an entry
 * from a string table that is filled once when the class loads.
 */
package com.valtarex.protocols.snmp;

public class SnmpErrorStatus
{
  public final static int NOERROR = 0;

  public final static int TOOBIG = 1;

  public final static int NOSUCHNAME = 2;

  public final static int BADVALUE = 3;

  public final static int READONLY = 4;

  public final static int GENERR = 5;

  public final static int NOACCESS = 6;

  /**
   * Kept apart from 0 to 6, so these two codes cannot collide with the others.
   */
  public final static int TIMEOUT = 100;

  public final static int NORESOURCE = 101;

  private static final String[] encodedStrings = new String[] {
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
  };

  public static String getErrorStatusMessage(int errorStatus)
  {
    final String errMsg;
    // Table indexes do not follow code order: TOOBIG reads entry 1 but NOSUCHNAME reads entry 7.
    // Any unlisted code, such as 7 or a negative value, gets entry 8.
    switch (errorStatus)
    {
    case NOERROR:
      errMsg = encodedStrings[6];
      break;

    case TOOBIG:
      errMsg = encodedStrings[1];
      break;

    case NOSUCHNAME:
      errMsg = encodedStrings[7];
      break;

    case BADVALUE:
      errMsg = encodedStrings[2];
      break;

    case READONLY:
      errMsg = encodedStrings[3];
      break;

    case GENERR:
      errMsg = encodedStrings[5];
      break;

    case NOACCESS:
      errMsg = encodedStrings[4];
      break;

    case TIMEOUT:
      errMsg = encodedStrings[9];
      break;

    case NORESOURCE:
      errMsg = encodedStrings[0];
      break;

    default:
      errMsg = encodedStrings[8];
      break;
    }
    return errMsg;
  }
  
  private static char[] prepareChars(String pdstringIn){
    char[] chars = pdstringIn.toCharArray();
    if(chars.length < 2){
      // Inputs shorter than two chars have their first char XORed with 0x3c; longer ones pass
      // through.
      chars[0] ^= 0x3c;
    }
    return chars;
  }

  // Unmasks a string with a repeating five-value XOR key
  private static String decodeString(char[] stringIn){
    int y,z;
    for(z=0, y=stringIn.length; z<y; ++z){
      int key;
      // Keys repeat every five positions: z = 6 gives 6 % 5 = 1 and key 116.
      switch (z % 5) {
        case 0:
          key = 29;
          break;
        case 1:
          key = 116;
          break;
        case 2:
          key = 86;
          break;
        case 3:
          key = 62;
          break;
        default:
          key = 60;
          break;
      }
      stringIn[z] = (char)(stringIn[z] ^ key);
    }
    return new String(stringIn).intern();
  }


}
