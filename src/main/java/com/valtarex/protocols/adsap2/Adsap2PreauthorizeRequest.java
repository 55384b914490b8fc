package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Represents a preauthorize request.
 * <p>
 * This class is used for both sending and receiving preauthorize messages.
 *
 */
public class Adsap2PreauthorizeRequest extends Adsap2Message {

    /**
     * Create an ADSAP2 preauthorize request.
     * 
     * @param fields Vector of MessageField fields to be included in the request.
     */
    protected Adsap2PreauthorizeRequest(
        Vector fields
    ) {
        super(3, fields);
    }

    /**
     * Returns the session certificate
     * @return the certificate
     */
    public X509Certificate getSessionCertificate()
        throws ExceptionRequestFailed
    {
        return getFieldDataX509Cert(1);
    }

    /**
     * Determine whether this message is valid.
     *
     * @return true if this message contains all mandatory fields
     */
    @Override
    public boolean isValid() {

        if (!isFieldAvailable(1)) {
            Trace.logError(encodedStrings[2], encodedStrings[3]);
            return false;
        }

        return true;
    }

    /**
    * Determines whether this is a valid reply to the specified request.
    * <p>
    *
    * @return True if this object is a valid reply to the request.
    */
    @Override
    public boolean isReplyValid(
        Adsap2Message message
    ) {
        Trace.logInfo(encodedStrings[5], encodedStrings[6]);

        if (message == null) {
            Trace.logError(encodedStrings[8], encodedStrings[4]);
            return false;
        }

        // 131 (0x83) is the preauthorize reply command ID
        if (message.getCommandId() != 131) {
            Trace.logError(encodedStrings[9], encodedStrings[7] +
                message.getCommandId() + "");
            return false;
        }

        return message.isValid();
    }

    /**
     * Create a preauthorize request message.
     * <p>
     * The certificate provided is used by the device to encrypt the authorization request information.
     *
     * @param cert X509Certificate used to encrypt the request information.
     */
    public static Adsap2PreauthorizeRequest createPreauthorizeRequest(
        X509Certificate cert
    )   
        throws ExceptionRequestFailed
    {
        try{
            if (cert == null)                                          {Trace.logError(encodedStrings[0], encodedStrings[1]);  throw new ExceptionRequestFailed();} }catch(ExceptionRequestFailed _ex) {throw _ex;}
    

        Vector fields = new Vector();
        fields.add(MessageField.createMessageFieldX509Cert(1, cert));

        return new Adsap2PreauthorizeRequest(fields);
    }

  // the following data are for obfuscation only
  private static final String[] encodedStrings = 
  {
    unscramble( toScrambledChars("")),
    unscramble( toScrambledChars("")),
    unscramble( toScrambledChars("")),
    unscramble( toScrambledChars("")),
    unscramble( toScrambledChars("")),
    unscramble( toScrambledChars("")),
    unscramble( toScrambledChars("")),
    unscramble( toScrambledChars("")),
    unscramble( toScrambledChars("")),
    unscramble( toScrambledChars("")),
  };

  private static char[] toScrambledChars( String data )
  {
    char[] dat = data.toCharArray();
    if (dat.length == 1) {
      dat[0] = (char)(dat[0] ^ 0x2b);
    }
    return dat;
  }
  
  private static String unscramble( char[] data )
  {
    char[] out = data;
    int mask = 0;
    for ( int i=0, len=out.length; i < len; i++ ) {
        switch(i % 5) {
            case 0:
                mask = 0x74;
                break;
            case 1:
                mask = 0x77;
                break;
            case 2:
                mask = 0x3a;
                break;
            case 3:
                mask = 0x54;
                break;
            default  :
                mask = 0x2b;
                break;
        }
      out[i]=(char)(out[i] ^ mask);
    }
    return new String(out).intern();
  }
}
