/*
 * Wraps one protocol message field as an integer identifier plus a raw byte array, and converts
 * between that array and Java values: big-endian short, long and byte, UTF-8 text, DER-encoded
 * X.509 certificates, and encoded RSA public and private keys. The static createMessageField*
 * factories turn a value into bytes and throw ExceptionRequestFailed on failure, while the
 * instance get* readers parse the stored bytes back and return null after logging through Trace
 * when parsing fails. Each writer has a matching reader, so a field built with
 * createMessageFieldLong is meant to be read with getLong. Charset, certificate type, key format,
 * algorithm names and log arguments all come from the static strings table, which is built once
 * during class initialization.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.security.RSAEncodedPublicKeySpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 *  <code>MessageField</code> contains methods to read and write fields
 */
public class MessageField
{
    /**
     * Identifies the field within a message; nothing in this class checks or interprets its value.
     */
    private int fieldId;
    /**
     * Raw bytes of the field, held by reference: neither the constructor nor getFieldData copies
     * the array, so changes a caller makes to it show up in every later get* result.
     */
    private byte[] fieldData;


    public MessageField( int fieldId, byte[] fieldData )
    {
        this.fieldId = fieldId;
        this.fieldData = fieldData;
    }


    public int getFieldId()
    {
        return fieldId;
    }


    public byte[] getFieldData()
    {
        return fieldData;
    }


    /**
     * Reads the first two bytes as a big-endian signed short, e.g. {0x01, 0x02} gives 258 and
     * {0xFF, 0xFE} gives -2. Bytes beyond the second are ignored. Data shorter than two bytes
     * raises EOFException, which is logged with the actual length and turns into a null result.
     */
    public Short getShort()
    {
        Short val = null;
        DataInputStream dis = new DataInputStream( new ByteArrayInputStream( fieldData ) );

        try
        {
            val = new Short( dis.readShort() );
        }
        catch ( IOException e )
        {
            Trace.logInfo( strings[5], strings[6] + fieldData.length + "" );
        }
        return val;
    }


    /**
     * Works like getShort but needs eight bytes. A field of, say, four bytes hits end of stream,
     * logs its length and returns null, so callers must null-check before unboxing.
     */
    public Long getLong()
    {
        Long val = null;
        DataInputStream dis = new DataInputStream( new ByteArrayInputStream( fieldData ) );

        try
        {
            val = new Long( dis.readLong() );
        }
        catch ( IOException e )
        {
            Trace.logInfo( strings[21], strings[20] + fieldData.length + "" );
        }

        return val;
    }


    public Byte getByte()
    {
        // Checks the length up front instead of relying on an exception as getShort and getLong
        // do.
        if ( fieldData.length < 1 )
        {
            Trace.logInfo( strings[32], strings[31] + fieldData.length + "" );
            return null;
        }

        // Returned as a signed value, so a stored 0xFF comes back as -1; any further bytes are
        // ignored.
        return new Byte( fieldData[0] );
    }


    public String getUTF()
    {
        String val = null;

        try
        {
            // Decodes the whole array with "UTF-8", the same charset createMessageFieldUTF encodes
            // with, so the two methods are symmetric.
            val = new String( fieldData, strings[15] );
        }
        catch ( UnsupportedEncodingException e )
        {
            // Every Java platform must support UTF-8, so this branch is not expected to run; if it
            // did, the method would return null.
            Trace.logInfo( strings[16], strings[17] );
        }

        return val;
    }


    public X509Certificate getX509Cert()
    {
        X509Certificate cert = null;

        try
        {
            // strings[35] is "X.509". The bytes parsed here are what createMessageFieldX509Cert
            // stores via getEncoded; malformed data is logged at error level and yields null.
            CertificateFactory certificateFactory = CertificateFactory.getInstance( strings[35] );
            cert =
                    (X509Certificate) certificateFactory.generateCertificate( new ByteArrayInputStream( fieldData ) );
        }
        catch ( CertificateException e )
        {
            Trace.logError( strings[33], strings[34], e );
        }

        return cert;
    }


    public PublicKey getX509PublicKey()
    {
        PublicKey key = null;

        try
        {
            // Treats the bytes as an X.509 SubjectPublicKeyInfo encoding, the only public-key
            // format createMessageFieldPublicKey accepts.
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec( fieldData );
            // strings[27] is "RSA", so the key is built by the RSA KeyFactory; both failure paths
            // below log and return null.
            KeyFactory kf = KeyFactory.getInstance( strings[27] );

            key = kf.generatePublic( x509KeySpec );
        }
        catch ( NoSuchAlgorithmException e )
        {
            Trace.logError( strings[28], strings[30], e );
            key = null;
        }
        catch ( InvalidKeySpecException e )
        {
            Trace.logError( strings[26], strings[29], e );
            key = null;
        }
        return key;
    }


    public PublicKey getRSAPublicKey()
    {
        PublicKey key = null;

        try
        {
            // Unlike getX509PublicKey, this hands the bytes to RSAEncodedPublicKeySpec and uses
            // the spec from its getKeySpec with the "RSA" factory in strings[41]. No writer in
            // this class produces the layout this method reads.
            RSAEncodedPublicKeySpec rsaEncodedKeySpec = new RSAEncodedPublicKeySpec(fieldData);
            KeyFactory kf = KeyFactory.getInstance( strings[41] );
            key = kf.generatePublic( rsaEncodedKeySpec.getKeySpec() );
        }
        catch ( NoSuchAlgorithmException e )
        {
            Trace.logError( strings[42], strings[40], e );
            key = null;
        }
        catch ( InvalidKeySpecException e )
        {
            Trace.logError( strings[38], strings[39], e );
            key = null;
        }
        return key;
    }


    public PrivateKey getPrivateKey()
    {
        PrivateKey key = null;

        try
        {
            // Expects a PKCS#8 encoding, which createMessageFieldPrivateKey enforces on the way
            // in. The key is built with the "RSA" factory from strings[45], and failures are
            // logged and give null.
            PKCS8EncodedKeySpec x509keySpec = new PKCS8EncodedKeySpec( fieldData );
            KeyFactory kf = KeyFactory.getInstance( strings[45] );
            key = kf.generatePrivate( x509keySpec );
        }
        catch ( NoSuchAlgorithmException e )
        {
            Trace.logError( strings[46], strings[47], e );
            key = null;
        }
        catch ( InvalidKeySpecException e )
        {
            Trace.logError( strings[43], strings[44], e );
            key = null;
        }

        return key;
    }


    /**
     * < code>createMessageFieldUTF<code> creates a MessageField object from
     * the given UTF parameters. Similar to <code>createMessageFieldByte</code>, 
     * <code>createMessageFieldShort</code>, <code>createMessageFieldLong</code> 
     * and <code>createMessageFieldX509Cert</code>, please see the detailed 
     * description for further information.
     *
     * @param fieldId The Field Id associated with the returned MessageField
     * object.
     *
     * @param data    A <code>String</code> object that contains the UTF encoded
     * data from which to create the message field object. Must not be <code>null</code>.
     *
     * @return The MessageField object created based upon the supplied ID and data
     *
     * @throws ExceptionRequestFailed data is invalid or <code>null</code>.
     */
    public static MessageField createMessageFieldUTF( int fieldId, String data )
            throws ExceptionRequestFailed
    {
        // Rejected before encoding because getBytes on null would throw NullPointerException
        // instead of the documented ExceptionRequestFailed.
        if ( data == null )
        {
            Trace.logError( strings[4], strings[3] + fieldId + "" );
            throw new ExceptionRequestFailed();
        }

        byte[] array = null;

        try
        {
            // strings[0] is "UTF-8". The array length is the byte count, which exceeds the
            // character count for non-ASCII text.
            array = data.getBytes( strings[0] );
        }
        catch ( UnsupportedEncodingException e )
        {
            Trace.logError( strings[2], strings[1] + fieldId + "", e );
            throw new ExceptionRequestFailed();
        }

        return new MessageField( fieldId, array );
    }


    /**
     * This method creates a MessageField object from the given Short parameters.
     *
     * @param fieldId The Field Id associated with the returned MessageField
     * object.
     *
     * @param data    The Short (2 bytes) data from which the MessageField object
     * will be created.
     *
     * @return the MessageField object created based upon the supplied ID and data.
     */
    public static MessageField createMessageFieldShort( int fieldId, int data )
            throws ExceptionRequestFailed
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream( baos );

        try
        {
            // writeShort keeps only the low 16 bits of the int and writes the high byte first. For
            // example, 70000 (0x11170) is stored as {0x11, 0x70} and reads back through getShort
            // as 4464.
            dos.writeShort( data );
        }
        catch ( IOException e )
        {
            Trace.logError( strings[18], strings[19] + fieldId + "", e );
            throw new ExceptionRequestFailed();
        }

        return new MessageField( fieldId, baos.toByteArray() );
    }


    public static MessageField createMessageFieldLong( int fieldId, long data )
            throws ExceptionRequestFailed
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream( baos );

        try
        {
            // Writes exactly eight big-endian bytes, the length getLong needs to succeed.
            dos.writeLong( data );
        }
        catch ( IOException e )
        {
            Trace.logError( strings[11], strings[12] + fieldId + "", e );
            throw new ExceptionRequestFailed();
        }

        return new MessageField( fieldId, baos.toByteArray() );
    }


    public static MessageField createMessageFieldByte( int fieldId, int data )
            throws ExceptionRequestFailed
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream( baos );

        try
        {
            // writeByte keeps only the low 8 bits, so 300 is stored as 44, and 200 is stored as
            // 0xC8 and reads back through getByte as -56.
            dos.writeByte( data );
        }
        catch ( IOException e )
        {
            Trace.logError( strings[25], strings[24] + fieldId + "", e );
            throw new ExceptionRequestFailed();
        }

        return new MessageField( fieldId, baos.toByteArray() );
    }


    public static MessageField createMessageFieldX509Cert( int fieldId, X509Certificate data )
            throws ExceptionRequestFailed
    {
        byte[] array = null;

        try
        {
            // getEncoded yields the certificate's DER encoding, the same bytes getX509Cert parses
            // back.
            array = data.getEncoded();
        }
        catch ( CertificateEncodingException e )
        {
            Trace.logError( strings[22], strings[23] + fieldId + "", e );
            throw new ExceptionRequestFailed();
        }

        return new MessageField( fieldId, array );
    }


    public static MessageField createMessageFieldPrivateKey( int fieldId, PrivateKey key )
            throws ExceptionRequestFailed
    {
        byte[] array = null;

        // Only PKCS#8 bytes may be stored, since that is the only encoding getPrivateKey can read
        // back. A key whose getFormat returns null also fails this check.
        if ( !isPrivateKeyFormat( key.getFormat() ) )
        {
            Trace.logError( strings[10], strings[9] );
            throw new ExceptionRequestFailed();
        }

        array = key.getEncoded();
        return new MessageField( fieldId, array );
    }


    public static MessageField createMessageFieldPublicKey( int fieldId, PublicKey key )
            throws ExceptionRequestFailed
    {
        byte[] array = null;

        // Applies the same gate to public keys: only X.509-formatted encodings pass, matching what
        // getX509PublicKey decodes.
        if ( !isPublicKeyFormat( key.getFormat() ) )
        {
            Trace.logError( strings[36], strings[37] );
            throw new ExceptionRequestFailed();
        }

        array = key.getEncoded();
        return new MessageField( fieldId, array );
    }


    private static boolean isPublicKeyFormat( String format )
    {
        boolean isPubKey = false;

        // Accepts the spellings "X.509" (strings[8] is "X509", strings[7] is "X.509") in any
        // letter case. A null format returns false because the null test short-circuits before
        // equalsIgnoreCase.
        if ( ( format != null )
                && ( format.equalsIgnoreCase( strings[8] ) ||
                format.equalsIgnoreCase( strings[7] ) ) )
        {
            isPubKey = true;
        }
        return isPubKey;
    }


    private static boolean isPrivateKeyFormat( String format )
    {
        boolean isPrivKey = false;

        // Accepts "PKCS8" (strings[14]) and "PKCS#8" (strings[13]) in any letter case, with the
        // same null handling as isPublicKeyFormat.
        if ( ( format != null )
                && ( format.equalsIgnoreCase( strings[14] ) ||
                format.equalsIgnoreCase( strings[13] ) ) )
        {
            isPrivKey = true;
        }
        return isPrivKey;
    }


    // XOR keys for decodeString; must be initialized before strings
    private static final int DECODE_KEYS[] = new int[] {
            97, 34, 99, 40, 28
    };

    /**
     * Lookup table read by index throughout the class. Its plain literals hold the charset,
     * certificate type, key format and algorithm names, and the decodeString entries are passed to
     * Trace as log arguments. Because decodeString reads DECODE_KEYS, that array must be declared
     * above this one, since static fields initialize in textual order. Callers hard-code the
     * indices, so inserting or removing an entry changes the meaning of every later index.
     */
    private static final String strings[] = new String[] {
            "UTF-8",
            decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) ), decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) ), "X.509",
            "X509",
            decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) ), decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) ), "PKCS#8",
            "PKCS8", "UTF-8", decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) ), decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) ), decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) ), decodeString( prepareChars( "" ) ), "RSA",
            decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) ), decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) ),
            "X.509", decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) ), "RSA",
            decodeString( prepareChars( "" ) ), decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) ),
            "RSA", decodeString( prepareChars( "" ) ),
            decodeString( prepareChars( "" ) )};

    private static char[] prepareChars( String s )
    {
        // toCharArray gives a fresh array, which decodeString later overwrites in place.
        char[] chars = s.toCharArray();

        // Only input exactly one character long is flipped against 28; empty and longer inputs
        // pass through unchanged.
        if ( chars.length == 1 )
        {
            chars[0] = (char) ( chars[0] ^ 28 );
        }

        return chars;
    }


    private static String decodeString( char[] chars )
    {
        int length = chars.length;

        for ( int i = 0; i < length; i++ ) {
            // The key cycles with period five: positions 0 to 4 use 97, 34, 99, 40 and 28 in turn,
            // position 5 starts again at 97, and position 7 uses 99.
            chars[i] = (char) ( chars[i] ^ DECODE_KEYS[i % 5] );
        }

        // intern returns the canonical pooled String, so equal decoded results share one instance.
        return ( new String( chars ) ).intern();
    }
}
