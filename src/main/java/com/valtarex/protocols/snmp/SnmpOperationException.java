/*
 * Builds an exception for a failed SNMP operation from the caller's text, the cause's class and
 * message, and, when a response is given, its error status, its error index and the name of the
 * variable binding that index points to. Each constructor computes the full message in
 * buildMessage before calling super and keeps the response for getSnmpResponse.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionNoValue;

public class SnmpOperationException extends Exception
{
  private SnmpResponse m_response;
  
  public static int branchFlag;
  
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
      decodeString(prepareChars("")),
  };
  
  public SnmpOperationException(String message, Throwable cause)
  {
    // No response is stored here, so getSnmpResponse returns null for exceptions built this way.
    super(buildMessage(message, null, cause), cause);
  }

  public SnmpOperationException(String message, SnmpResponse response,
      Throwable cause)
  {
    super(buildMessage(message, response, cause), cause);
    m_response = response;
  }

  public SnmpOperationException(String message, SnmpResponse response)
  {
    super(buildMessage(message, response, null));
    m_response = response;
  }
  
  public SnmpResponse getSnmpResponse()
  {
    return m_response;
  }

  /**
   * Static because it runs before the superclass constructor; a null cause or a null response each
   * contributes an empty part rather than failing.
   */
  private static String buildMessage(String message, SnmpResponse response,
      Throwable cause)
  {
    final String causeMessage;
    if (cause == null)
    {
      causeMessage = "";
    }
    else
    {
      causeMessage =
          encodedStrings[7]
          + cause.getClass().getName()
          + encodedStrings[2]
          + cause.getMessage();
    }

    final String responseMessage;
    if (response == null)
    {
      responseMessage = "";
    }
    else
    {
      String varbindName;
      final String errorStatus = encodedStrings[9];
      final int errorIndex = response.getErrorIndex();
      final VarBindList varBindList = response.getVarBindList();
      if (varBindList == null)
      {
        varbindName = encodedStrings[4];
      }
      else
      {
        VarBind varBind = null;
        try
        {
          // The error index counts from 1, so errorIndex 3 reads the varbind at position 2; an
          // index the list rejects with ExceptionInvalidIndex leaves varBind null.
          varBind = varBindList.varbindAt(errorIndex - 1);
        }
        catch (ExceptionInvalidIndex e)
        {
          varBind = null;
        }
        
        if (varBind == null)
        {
          // Used when the indexed varbind is missing, so the message is still built.
          varbindName = encodedStrings[0];
        }
        else
        {
          varbindName = varBind.getName();
          try
          {
            // The OID's string value is appended after the varbind name; if the OID has no value,
            // table entry 10 is appended instead.
            AsnObjectIdentifier oid = varBind.getOidName();
            varbindName += "" + oid.getStringValue() + "";
          }
          catch (ExceptionNoValue e)
          {
            varbindName += encodedStrings[10];
          }
        }
      }
      responseMessage =
          encodedStrings[8]
              + response.getErrorStatus()
              + encodedStrings[3]
              + errorIndex
              + encodedStrings[5]
              + varbindName;
    }

    // Final order is table entry 1, message, entry 6, the cause part, then the response part;
    // either part may be empty.
    return encodedStrings[1]
        + message
        + encodedStrings[6]
        + causeMessage
        + responseMessage;
  }

  private static char[] prepareChars(String pdstringIn){
    char[] chars = pdstringIn.toCharArray();
    if(chars.length < 2){
      // Inputs shorter than two chars have their first char XORed with 0x69 before decodeString.
      chars[0] ^= 0x69;
    }
    return chars;
  }

  // Unmasks a string with a repeating five-value XOR key
  private static String decodeString(char[] stringIn){
    int y,z;
    for(z=0, y=stringIn.length; z<y; ++z){
      int key;
      // z = 4 takes the default key 105, the same value used at z = 1, so the five-step cycle has
      // only four distinct keys.
      switch (z % 5) {
        case 0:
          key = 34;
          break;
        case 1:
          key = 105;
          break;
        case 2:
          key = 5;
          break;
        case 3:
          key = 42;
          break;
        default:
          key = 105;
          break;
      }
      stringIn[z] = (char)(stringIn[z] ^ key);
    }
    return new String(stringIn).intern();
  }

}
