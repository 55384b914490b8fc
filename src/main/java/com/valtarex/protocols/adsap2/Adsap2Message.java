package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Request base class.
 * 
 * Request data structure is:
 *    UBYTE             start of data (always 1)
 *    6 char            signature
 *    UBYTE             command ID
 *    ULONG             record length (data plus the end of data byte; not including
 *                       start of data, signature, command ID, record length or control character)
 *    variable length   data
 *    UBYTE             end of data (0xFF, only present if there is data)
 *    UBYTE             control character (carriage return = 13)
 *
 */
public class Adsap2Message implements InterfaceAdsap2 {
    /** Non-zero while the ADSAP2 exchanges are being aborted. */
    static int abortFlag = 0;

    private int commandId          = 0;
    private Vector fields          = null;

    /**
  	 * Constructs a Adsap2Request of the specified type.
  	 * 
  	 * @param commandId
  	 *            The type of the request that this object should encapsulate.
  	 * @param fields
  	 *            The data fields of the message (an empty list is used if null).
  	 */
  	protected Adsap2Message(
  	    int     commandId, 
  	    Vector  fields
  	) {
  		this.commandId = commandId;
        this.fields = fields;
        if (this.fields == null) {
            this.fields = new Vector();
        }
  	}
  	
    /**
  	 * Gets the type of the request that this object actually contains.
  	 * 
  	 * @return The command ID of this message.
  	 */
  	public int getCommandId() {
  		return commandId;
  	}
  	
    /** 
     *  Gets the length in bytes of the data record
     *  @return the length in bytes of the data record (0 if there are no fields)
     */
    public int getRecordLength() {
        int recordLength = 0;
        for (Enumeration e = fields.elements(); e.hasMoreElements();) {
            recordLength += ((MessageField) e.nextElement()).getFieldData().length + 1 + 2;
        }

        if (recordLength != 0) {
            recordLength++;
        }

        return recordLength;
    }

    /**
     *  Determine whether the specified field data is available.
     *  @param fieldId the ID of the field to check
     *  @return true if available, false otherwise
     */
    public boolean isFieldAvailable(
        int fieldId
    ) {
        for (Enumeration e = fields.elements(); e.hasMoreElements();) {
            if (((MessageField) e.nextElement()).getFieldId() == fieldId) {
                return true;
            }
        }

        return false;
    }

    /**
     *  Gets the number of fields contained in the message
     * 
     *  @return  the number of fields contained in the message
     */
    public int getNumberOfFields() {
        return fields.size();
    }

    /**
     *  Find the indicated field in the data.
     *  @param fieldId the ID of the field to find
     *  @return the field found (null if not found)
     */
    private MessageField findField(
        int fieldId
    ) {
        for (Enumeration e = fields.elements(); e.hasMoreElements();) {
            MessageField mf = (MessageField) e.nextElement();

            if (mf.getFieldId() == fieldId) {
                return mf;
            }
        }

        return null;
    }

    /**
     * Gets the field as a short integer
     *  @param fieldId the id of the field to return
     *  @return the short value of the specified field
     */
    public int getFieldDataShort(
        int fieldId
    )
        throws ExceptionRequestFailed
    {
        MessageField mf = findField(fieldId);
        try { if (mf == null)                    { Trace.logError(encodedStrings[74], encodedStrings[72]+fieldId+"");  throw new ExceptionRequestFailed();} }catch(ExceptionRequestFailed _ex) {throw _ex;}

        Short s = mf.getShort();
        try { if (s == null)                     { Trace.logError(encodedStrings[73], encodedStrings[71]);  throw new ExceptionRequestFailed();} }catch(ExceptionRequestFailed _ex) {throw _ex;}

        return s.intValue();
    }

    /**
     * Gets the field as a long integer
     *  @param fieldId the id of the field to return
     *  @return the long value of the specified field
     */
    public long getFieldDataLong(
        int fieldId
    )
        throws ExceptionRequestFailed
    {
        MessageField mf = findField(fieldId);
        try { if (mf == null)                    { Trace.logError(encodedStrings[6], encodedStrings[7]+fieldId+"");  throw new ExceptionRequestFailed();} }catch(ExceptionRequestFailed _ex) {throw _ex;}

        Long l = mf.getLong();
        try { if (l == null)                     { Trace.logError(encodedStrings[5], encodedStrings[4]);  throw new ExceptionRequestFailed();} }catch(ExceptionRequestFailed _ex) {throw _ex;}

        return l.longValue();
    }

    /**
     * Gets the field as a byte integer
     *  @param fieldId the id of the field to return
     *  @return the value of the specified field
     */
    public int getFieldDataByte(
        int fieldId
    )
        throws ExceptionRequestFailed
    {
        MessageField mf = findField(fieldId);
        try { if (mf == null)                    { Trace.logError(encodedStrings[60], encodedStrings[62]+fieldId+"");  throw new ExceptionRequestFailed();} }catch(ExceptionRequestFailed _ex) {throw _ex;}

        Byte b = mf.getByte();
        try { if (b == null)                     { Trace.logError(encodedStrings[61], encodedStrings[63]);  throw new ExceptionRequestFailed();} }catch(ExceptionRequestFailed _ex) {throw _ex;}

        return b.intValue();
    }

    /**
     * Gets the field as a UTF encoded string
     *  @param fieldId the id of the field to return
     *  @return the String value of the specified field
     */
    public String getFieldDataUTF(
        int fieldId
    )
        throws ExceptionRequestFailed
    {
        MessageField mf = findField(fieldId);
        try { if (mf == null)                    { Trace.logError(encodedStrings[70], encodedStrings[67]+fieldId+"");  throw new ExceptionRequestFailed();} }catch(ExceptionRequestFailed _ex) {throw _ex;}

        String s = mf.getUTF();
        try { if (s == null)                     { Trace.logError(encodedStrings[69], encodedStrings[68]);  throw new ExceptionRequestFailed();} }catch(ExceptionRequestFailed _ex) {throw _ex;}

        return s;
    }

    /**
     *  Gets the field as an X509Certificate.
     *  @param fieldId the ID of the field to retrieve
     *  @return the X509Certificate object
     */
    public X509Certificate getFieldDataX509Cert(
        int fieldId
    )
        throws ExceptionRequestFailed
    {
        MessageField mf = findField(fieldId);
        try { if (mf == null)                    { Trace.logError(encodedStrings[0], encodedStrings[1]+fieldId+"");  throw new ExceptionRequestFailed();} }catch(ExceptionRequestFailed _ex) {throw _ex;}

        X509Certificate cert = mf.getX509Cert();
        try { if (cert == null)                  { Trace.logError(encodedStrings[2], encodedStrings[3]);  throw new ExceptionRequestFailed();} }catch(ExceptionRequestFailed _ex) {throw _ex;}

        return cert;
    }

    /**
     *  Gets the field as an PublicKey object.
     *  @param fieldId the ID of the field to retrieve
     *  @return the PublicKey object
     */
    public PublicKey getFieldDataPublicKey(
        int fieldId
    )
        throws ExceptionRequestFailed
    {
        MessageField mf = findField(fieldId);
        try { if (mf == null)                    { Trace.logError(encodedStrings[10], encodedStrings[11]+fieldId+"");  throw new ExceptionRequestFailed();} }catch(ExceptionRequestFailed _ex) {throw _ex;}

        PublicKey key = mf.getRSAPublicKey();
        try { if (key == null)                   { Trace.logError(encodedStrings[8], encodedStrings[9]);  throw new ExceptionRequestFailed();} }catch(ExceptionRequestFailed _ex) {throw _ex;}

        return key;
    }

    /**
     *  Gets the field as an PrivateKey object.
     *  @param fieldId the ID of the field to retrieve
     *  @return the PrivateKey object
     */
    public PrivateKey getFieldDataPrivateKey(
        int fieldId
    )
        throws ExceptionRequestFailed
    {
        MessageField mf = findField(fieldId);
        try { if (mf == null)                    { Trace.logError(encodedStrings[78], encodedStrings[75]+fieldId+"");  throw new ExceptionRequestFailed();} }catch(ExceptionRequestFailed _ex) {throw _ex;}

        PrivateKey key = mf.getPrivateKey();
        try { if (key == null)                   { Trace.logError(encodedStrings[76], encodedStrings[77]);  throw new ExceptionRequestFailed();} }catch(ExceptionRequestFailed _ex) {throw _ex;}

        return key;
    }

    /**
     * Determines whether this is a valid reply to the specified request.
     * <p>
     * When a device sends a request it should compare the reply from the device
     * with the request message to determine whether the reply was valid.
     * <p>
     * Currently this method is just a STUB that returns false. To be useful this class needs
     * to be subclassed to compare the type of this object with the type of the request passed to
     * this method.
     * 
     * @param request
     *            The Request for which to compare this object. This object must
     *            be a reply.
     * @return true if this object is a valid reply to the specified request.
     */
    public boolean isReplyValid(
        Adsap2Message request
    ) {
        Trace.logInfo(encodedStrings[59], encodedStrings[58]);
        return false;
    }

    /**
     * Determines whether the request is valid.
     * <p>
     * A device, when receiving a request, should call this method to verify that the
     * request was a valid one.
     * <p>
     * Currently this method is just STUB that returns True. To be uesful this class needs
     * to be subclassed in order to properly parse and determine whether the request was
     * valid or not.
     * 
     * @return True if this object is a valid request.
     */
    public boolean isValid() {
        Trace.logInfo(encodedStrings[15], encodedStrings[14]);
        return true;
    }

    /**
     * Converts this Adsap2 object into a byte array.  This method serializes the object.
     *
     * @return The byte array representation of this object ready to be sent to a device.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream das = new DataOutputStream(bos);
        try {
            /* BEGIN */
            das.writeByte(1);
        
            /* SIGNATURE */
            das.writeBytes(encodedStrings[66]);
        
            /* COMMAND */
            das.writeByte(getCommandId());
        
            /* RECORD LENGTH */
            das.writeInt(getRecordLength());

            /* DATA */
            for (Enumeration e = fields.elements(); e.hasMoreElements();) {
                MessageField mf = (MessageField) e.nextElement();
                das.writeByte(mf.getFieldId());
                das.writeShort(mf.getFieldData().length);
                das.write(mf.getFieldData());
            }

            /* END */
            if (fields.size() > 0) {
                das.writeByte(0xFF);
            }
        
            /* CARRIAGE RETURN */
            das.writeByte(0x0D);

        } catch (IOException e) {
            Trace.logError(encodedStrings[64], encodedStrings[65], e);
            return null;
        }
        /* 
         * Obtain the Byte Array
         */
        return bos.toByteArray();
    }

	/**
	 * Creates a message object of the correct type given the command id and data fields
	 * @param commandId
	 * @param fields
	 * @return the message object
	 * @throws ExceptionNotSupported if the command id is not supported now
	 */
	private static Adsap2Message createMessage(
	    int     commandId, 
	    Vector  fields
	) throws ExceptionNotSupported     {
        try{

            /* Determine what type of object is required. */
            switch(commandId) {
            case 0x01:
                return new Adsap2SetCertificatesRequest(fields);
            case 0x02:
                return new Adsap2ClearCertificatesRequest(fields);
            case 0x03:
                return new Adsap2PreauthorizeRequest(fields);
            case 0x04:
                return new Adsap2AuthorizeRequest(fields);
            case 0x81:
                return new Adsap2StatusReply(commandId, fields);
            case 0x82:
                return new Adsap2StatusReply(commandId, fields);
            case 0x83:
                return new Adsap2PreauthorizeReply(fields);
            case 0x84:
                return new Adsap2AuthorizeReply(fields);
            default:
                Trace.logError(encodedStrings[13], encodedStrings[12]+ commandId + "");
                throw new ExceptionNotSupported();
            }

        }catch(ExceptionNotSupported _ex){
            throw _ex;
        }
	}
	
	/**
	 * Reads a message from the data stream
	 * 
	 * @param dis data stream
	 * @return Adsap2Message
	 * @throws ExceptionRequestFailed
	 */
	public static Adsap2Message readMessage(DataInputStream dis)
	    throws ExceptionRequestFailed, IOException {
        Vector fields    = new Vector();
        Adsap2Message msg = null;

        /*
         * Read the Packet
         */
        Trace.logInfo(encodedStrings[16], encodedStrings[43]);
        try{
            /* LEADING CHARACTER */
            Trace.logInfo(encodedStrings[23], encodedStrings[56]);
            int leadingCharacter = dis.readByte();

            try{
                if (!((byte)leadingCharacter == (byte) 1))                                                                       {Trace.logError(encodedStrings[24], encodedStrings[34]+leadingCharacter+"");  throw new ExceptionRequestFailed();} }catch(ExceptionNotSupported _ex) {throw _ex;}

            /* SIGNATURE */
            Trace.logInfo(encodedStrings[57], encodedStrings[51]);
            byte[] signatureBuffer = new byte[6];
            dis.readFully(signatureBuffer, 0, 6);
            String signatureString = new String(signatureBuffer);
    
            try{Trace.logInfo(encodedStrings[49], encodedStrings[18]+signatureString);
            if (!signatureString.equalsIgnoreCase(encodedStrings[20]))      {Trace.logError(encodedStrings[29], encodedStrings[28]);  throw new ExceptionRequestFailed();} }catch(ExceptionNotSupported _ex){throw _ex;}
            
         
            /* COMMAND ID */
            Trace.logInfo(encodedStrings[46], encodedStrings[27]);
            int commandId = dis.readUnsignedByte();
            Trace.logInfo(encodedStrings[41], encodedStrings[44]+commandId);
    
            /* RECORD LENGTH */
            Trace.logInfo(encodedStrings[52], encodedStrings[54]);
            int recordLength =  dis.readInt();

            try{
            Trace.logInfo(encodedStrings[40], encodedStrings[17]+recordLength);
            if (recordLength > 8192 || recordLength < 0)                                                          {Trace.logError(encodedStrings[38], encodedStrings[55]);  throw new ExceptionRequestFailed();} }catch(ExceptionNotSupported _ex){throw _ex;}
            

            /* MESSAGE BODY */
            Trace.logInfo(encodedStrings[25], encodedStrings[42]);
            byte[] messageBuffer = new byte[recordLength];
            dis.readFully(messageBuffer, 0, recordLength);
    
            /* END OF MESSAGE BODY */
            Trace.logInfo(encodedStrings[22], encodedStrings[19]);
        
            Trace.logInfo(encodedStrings[21], encodedStrings[45]);
            byte endData = dis.readByte();
    
            try{if (!(endData == (byte)13))                                                                      
                {Trace.logError(encodedStrings[47], encodedStrings[48]+ endData);  throw new ExceptionRequestFailed();}}
                catch(ExceptionNotSupported _ex){throw _ex;}
            

            Trace.logInfo(encodedStrings[36], encodedStrings[32]);
            if (recordLength > 0) {
                Trace.logInfo(encodedStrings[31], encodedStrings[50]);
                DataInputStream mis = new DataInputStream(new ByteArrayInputStream(messageBuffer));
                
                while (mis.available() > 1) {
                    int fieldId = mis.readUnsignedByte();
                    int fieldLength = mis.readUnsignedShort();
    
                    Trace.logInfo(encodedStrings[33], encodedStrings[35]+fieldId+
                        encodedStrings[26]+fieldLength);
    
                    byte[] data = new byte[fieldLength];
                    mis.readFully(data, 0, fieldLength);

                    fields.add(new MessageField(fieldId, data));

                }
            } else {
                Trace.logInfo(encodedStrings[39], encodedStrings[37]);
            }
    
            msg = createMessage(commandId, fields);

        }catch(ExceptionNotSupported _ex){
            Trace.logError(encodedStrings[30], encodedStrings[53], _ex);
            throw new ExceptionRequestFailed();
        }

        return msg;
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
    "ADSAP2" /* message signature */,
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
    unscramble( toScrambledChars("")),
    unscramble( toScrambledChars("")),
    unscramble( toScrambledChars("")),
    unscramble( toScrambledChars("")),
    unscramble( toScrambledChars("")),
    "ADSAP2" /* message signature */,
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
    unscramble( toScrambledChars("")),
    unscramble( toScrambledChars("")),
  };

  private static char[] toScrambledChars( String data )
  {
    char[] dat = data.toCharArray();
    if (dat.length == 1) {
      dat[0] = (char)(dat[0] ^ 0x28);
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
                mask = 0x26;
                break;
            case 1:
                mask = 0x40;
                break;
            case 2:
                mask = 0x6;
                break;
            case 3:
                mask = 0x50;
                break;
            default  :
                mask = 0x28;
                break;
        }
      out[i]=(char)(out[i] ^ mask);
    }
    return new String(out).intern();
  }
}
