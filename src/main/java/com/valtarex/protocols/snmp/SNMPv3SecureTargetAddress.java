/*
 * Holds the security settings for an SNMPv3 target on top of the base target: a security level,
 * user and security names, auth and privacy passwords, and auth and privacy protocol names.
 * getAuthID and getPrivDESID turn those protocol names into SNMP4J protocol OIDs unless an OID was
 * set directly. setSecurityLevel maps a level name to level 1, 2 or 3. The version is kept in a
 * field of its own that shadows the base field.
 */
package com.valtarex.protocols.snmp;

import java.util.ArrayList;

import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.smi.OID;

public class SNMPv3SecureTargetAddress extends SNMPv3TargetAddress
{
    /**
     * Starts at 1, so a target built with the two-argument constructor and never given a level
     * reports level 1.
     */
    private int secureLevel = 1;
    private String securityName;
    private String userName;
    private String authPassword;
    private String privPassword;
    private String authType;
    private String privDES;
    private OID authID;
    private OID privDESID;
    /**
     * getSnmpVersion and setSnmpVersion here use only this field, so the version the base
     * constructor stores in its own snmpVersion field is never returned by this class.
     */
    private String snmpVersion2;
    
    /**
     * Filled in array order when the class loads; each entry is prepareChars output passed through
     * decodeString, and the indexes used below point into this table.
     */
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
        decodeString(prepareChars(""))
    };
    
    public SNMPv3SecureTargetAddress(String ipIn, ArrayList<String> oid)
    {
        super(ipIn, oid);
        this.authType = encodedStrings[10];
        this.snmpVersion2 = encodedStrings[9];
    }

    public SNMPv3SecureTargetAddress(String ipIn, ArrayList<String> oid, int pduTypeIn, 
            int secureLevelIn, String userNameIn, String securityNameIn,
            String authPasswordIn, String privPasswordIn,
            String authTypeIn, String privDESIn)
    {
        super(ipIn, oid);
        this.authType = encodedStrings[6];
        this.snmpVersion2 = encodedStrings[5];
        // pduType is the protected base field, so this replaces the -96 the base constructor set.
        this.pduType = pduTypeIn;
        this.secureLevel = secureLevelIn;
        this.userName = userNameIn;
        this.securityName = securityNameIn;
        this.authPassword = authPasswordIn;
        this.privPassword = privPasswordIn;
        this.authType = authTypeIn;
        this.privDES = privDESIn;
    }
    
    @Override
    public String getSnmpVersion()
    {
        return snmpVersion2;
    }

    @Override
    public void setSnmpVersion(String snmpVersionIn)
    {
        this.snmpVersion2 = snmpVersionIn;
    }

    public String getAuthType()
    {
        return authType;
    }
    
    public String getPrivDES()
    {
        return privDES;
    }

    public void setPrivDES (String privDESIn)
    {
        this.privDES = privDESIn;
    }

    public void setAuthType (String authTypeIn)
    {
        this.authType = authTypeIn;
    }


    public String getUserName()
    {
        return userName;
    }

    public void setUserName (String userNameIn)
    {
        this.userName = userNameIn;
    }


    public int getSecureLevel()
    {
        return secureLevel;
    }


    public void setSecureLevel(int secureLevelIn)
    {
        this.secureLevel = secureLevelIn;
    }

    
    
    public String getSecurityName()
    {
        return securityName;
    }


    public void setSecurityName(String securityNameIn)
    {
        this.securityName = securityNameIn;
    }


    public String getAuthPassword()
    {
        return authPassword;
    }


    public void setAuthPassword(String authPasswordIn)
    {
        this.authPassword = authPasswordIn;
    }


    public String getPrivPassword()
    {
        return privPassword;
    }


    public void setPrivPassword(String privPasswordIn)
    {
        this.privPassword = privPasswordIn;
    }


    /**
     * Returns the OID of the authentication protocol.
     * @return the set OID, or one chosen from the auth type
     */
    public OID getAuthID()
    {
        // With no OID set through setAuthID, one is derived on every call and not stored, so a
        // later setAuthType changes the result.
        if (null == authID)
        {
            OID oid = null;
            // MD5 is the default 
            if (encodedStrings[8].equals(authType))
            {
                oid = AuthMD5.ID;
            }
            else if (encodedStrings[7].equals(authType))
            {
                // Reached only when authType equals table entry 7; entry 8, a null authType and
                // any other value all get AuthMD5.ID.
                oid = AuthSHA.ID;
            }
            else
            {
                oid = AuthMD5.ID;
            }
            return oid;
        }
        else
        {
            return authID;
        }
    }
    

    /**
     * Returns the OID of the privacy protocol.
     * @return the set OID, or one chosen from the privacy type
     */
    public OID getPrivDESID()
    {
        // A privDESID set through setPrivDESID wins; otherwise the OID is derived from privDES on
        // each call.
        if (null == privDESID)
        {
            OID oid = null;
            // DES is the default
            if (SnmpPeer.enumSNMPv3PrivType.AES_128.getValue().equals(privDES))
            {
                // The three AES sizes are matched against SnmpPeer.enumSNMPv3PrivType values;
                // table entry 4, a null privDES and any other string all end at PrivDES.ID.
                oid = PrivAES128.ID;
            }
            else if (SnmpPeer.enumSNMPv3PrivType.AES_192.getValue().equals(privDES))
            {
                oid = PrivAES192.ID;
            }
            else if (SnmpPeer.enumSNMPv3PrivType.AES_256.getValue().equals(privDES))
            {
                oid = PrivAES256.ID;
            }
            else if (encodedStrings[4].equals(privDES))
            {
                oid = PrivDES.ID;
            }
            else
            {
                oid = PrivDES.ID;
            }
            return oid;
        }
        else
        {
            return privDESID;
        }
        
    }

    public void setAuthID(OID authIdIn)
    {
        this.authID = authIdIn;    
    }

    public void setPrivDESID(OID privDESIDIn)
    {
        this.privDESID = privDESIDIn;
    }
    
    public void setSecurityLevel(String securityLevel) 
    {
      try
      {
        // Matching ignores case, and a null argument matches nothing because equalsIgnoreCase
        // returns false for null.
        if (encodedStrings[2].equalsIgnoreCase(securityLevel))
          secureLevel = 1;
        else if (encodedStrings[1].equalsIgnoreCase(securityLevel))
          secureLevel = 2;
        else if (encodedStrings[3].equalsIgnoreCase(securityLevel))
          secureLevel = 3;
        else
          throw new UnsupportedOperationException(encodedStrings[0] + securityLevel);
      } 
      catch (final UnsupportedOperationException e)
      {
        // Rethrows the same exception, so the caller sees table entry 0 followed by the rejected
        // argument, and secureLevel keeps its previous value.
        throw e;
      }
      
    }

    private static char[] prepareChars(String pdstringIn){
        char[] chars = pdstringIn.toCharArray();
        if(chars.length < 2){
            // Inputs shorter than two chars have their first char XORed with 0x08 before
            // decodeString runs; longer inputs pass through unchanged.
            chars[0] ^= 0x08;
        }
        return chars;
    }

    // Unmasks a string with a repeating five-value XOR key
    private static String decodeString(char[] stringIn){
        int y,z;
        for(z=0, y=stringIn.length; z<y; ++z){
            int key;
            // Keys repeat every five positions: z = 7 gives 7 % 5 = 2 and key 47, while z = 9
            // takes the default key 8.
            switch (z % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 8;
                    break;
            }
            stringIn[z] = (char)(stringIn[z] ^ key);
        }
        // The array is changed in place, then wrapped and interned so equal entries share one
        // String instance.
        return new String(stringIn).intern();
    }

}
