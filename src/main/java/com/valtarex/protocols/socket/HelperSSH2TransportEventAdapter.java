/*
 * Accepts an SSH2 server's host key during key exchange only when it is an RSA public key, and
 * keeps that key so callers can read it afterwards through getPublicKey. The transport calls
 * kexAuthenticateHost, which stores the key before it checks the type, so the stored key is set
 * even for a rejected host. Log tags and messages come from a static string table built when the
 * class loads.
 */
package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;
import com.mindbright.ssh2.SSH2Signature;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.ssh2.SSH2TransportEventAdapter;

import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

public class HelperSSH2TransportEventAdapter extends SSH2TransportEventAdapter
{
	
    /* (non-Javadoc)
	 * @see com.mindbright.ssh2.SSH2TransportEventAdapter#kexAuthenticateHost(com.mindbright.ssh2.SSH2Transport, com.mindbright.ssh2.SSH2Signature)
	 */
	public boolean kexAuthenticateHost(SSH2Transport conn, SSH2Signature sign) {
		Trace.logFine( encodedStrings[1], encodedStrings[5] );
		try
		{
			// If reading the key throws, the error is logged and false is returned, and pubKey
			// keeps whatever value it had before.
			this.pubKey = sign.getPublicKey();
		}
		catch( Exception e )
		{
			Trace.logError( encodedStrings[2], encodedStrings[0], e );
			return false;
		}
        try
        {
	  	  // Only an RSAPublicKey is accepted; any other key type falls through to the final log
	  	  // call and returns false.
	  	  if ( pubKey instanceof RSAPublicKey ) 
	  	  {
		      Trace.logFine( encodedStrings[6], encodedStrings[7] );
	  		  return true;
	  	  }
        }
        catch( Exception e )
        {
        	throw e;
        }
  	    Trace.logFine( encodedStrings[3], encodedStrings[4] );
		return false;
	}

	/**
	 * Returns null until a kexAuthenticateHost call has read a key; after that it returns the last
	 * key read, whether or not it was accepted.
	 */
	public PublicKey getPublicKey() 
	{  
		return this.pubKey;
	}
	// host key received during the key exchange
	PublicKey pubKey;



	/**
     * Code for decoding strings
     * @param strKey
     * @return
     */
    private static char[] toKeyChars(String strKey)
    {
        char[] key = strKey.toCharArray();
        int keySize = key.length;
        // Only an input shorter than two characters is changed, by XORing its first char with 108;
        // longer inputs are returned as they are.
        if (keySize < 2)
        {
            key[0] ^= 108;
        }
        return key;
    }  
    
    private static String decodeString(char[] chars)
    {
        int length = chars.length;
        for (int i = 0; length > i; i++)
        {
            // Each char is XORed in place with one of five constants chosen by i % 5; for example,
            // index 7 gives 7 % 5 = 2 and uses 116. The result is interned.
            chars[i] = (char) (((int) chars[i])
                            ^ (i % 5 == 0 ? 95
                                            : i % 5 == 1 ? 111
                                                   : i % 5 == 2 ? 116
                                                          : i % 5 == 3 ? 12
                                                                  : 108));
        }
        return new String(chars).intern();
    }
    
    private static final String[] encodedStrings = {
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")) };

}
