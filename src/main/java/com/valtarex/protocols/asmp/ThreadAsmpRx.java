package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnOctetString;

import java.io.DataInputStream;
import java.util.ResourceBundle;

/**
 * The ASMP Receive Thread receives data from the socket and processes
 * it. Complete packets are posted to the receive queue to be
 * dequeued by the appropriate Session.
 *
 */
public class ThreadAsmpRx extends ThreadContinuous {
  
    // Constants

    /**
     * The sleep time for the socket read loop between iterations
     */
    public final static long MSGLOOP_SLEEP_TIME = 5;
    
 
    
    /**
     * The error count.
     */
    private int errorCount = 0;
    
    /**
     * The memory queue for passing responses.
     */
    private BlockingQueue queue = new BlockingQueue();
    
    /**
     * The socket reader
     */
    private DataInputStream input = null;
    
    
    /**
     * The connected flag is set to true when the object is created and
     * set to false when the connection is lost.
     */
    private boolean connected = false;

    private ThreadAsmpSession session = null;
    
    /**
     * Information and status message bundle.
     */
    static ResourceBundle messageBundle;
    
    static {
        messageBundle = ResourceBundle.getBundle(xorDecode(toXorChars("")));
    }

	/**
	 * The array of strings containing messages, log messages, etc.
	 */
	private static final String[] strings = { 
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")) };


    ThreadAsmpRx(ThreadAsmpSession s, DataInputStream reader) { 
        // set the loop sleep time
        super(MSGLOOP_SLEEP_TIME);
        
        Trace.logFine(strings[43], strings[41]);
        String n = strings[42] + s.getTargetAddress().toString() + "";
        setName(n);
        
        input = reader;
        session = s;
        connected = true;
    }
    
    
    /**
     * Takes the next received request, waiting up to one second for it.
     */
    AsmpRequest takeResponse() throws ExceptionNoValue {
        AsmpRequest response = null;
        try {
            response = (AsmpRequest) queue.remove(1000);
        } catch (ExceptionInvalidArgument eia) {
            Trace.logError(strings[40], eia.getMessage(), eia);
            throw new ExceptionNoValue();
        }
        
        return(response);
    }
    
    /**
     * The ASMP Receive Thread's worker method.
     */
    protected void performTask() {
    
        int payloadLength = 0;
        int sequenceNumber = 0;
        int commandByte = 0;
    
        try {
	        String id = null;
	        byte [] payload = null;

	        Trace.logFine(strings[39], strings[17]);
	        
	        // read the version byte. If it's not 0x01, drop the packet
	        byte version = input.readByte();
	        if (version == 1) {
	    	    Trace.logFine(strings[34], strings[33]);
	    
	    	    Trace.logFine(strings[12], strings[24]);
	    	    byte [] idBuf = new byte[4];
	    	    input.readFully(idBuf, 0, 4);
	    	    id = new String(idBuf);
	    
		        Trace.logFine(strings[4], strings[13] + id);
	   
	    
		        if (id.equalsIgnoreCase(strings[1])) {
	        
	    	        Trace.logFine(strings[26], strings[11]);
	    	        sequenceNumber = input.readUnsignedShort();
	
		            Trace.logFine(strings[10], strings[29] + sequenceNumber);
	         	        
	    	        Trace.logFine(strings[21], strings[18]);
	    	        commandByte = input.readUnsignedByte();
	    	        Trace.logFine(strings[23], strings[16] + commandByte);
		    
	        	    Trace.logFine(strings[5], strings[22]);
	    	        payloadLength = input.readInt();
	    	        Trace.logFine(strings[38], strings[2] + payloadLength);
	
	    	        if(payloadLength > 262144 || payloadLength < 0) {
		    	        Trace.logError(strings[20], strings[30]);
		    	        input.skipBytes(payloadLength + 1); // the payload and its end byte
	    	        } else {
		    	        Trace.logFine(strings[35], strings[0]);
                        payload = new byte [payloadLength];
		                input.readFully(payload, 0, payloadLength);
		    	      
		    	        Trace.logFine(strings[15], strings[14]);
		
		    	        Trace.logFine(strings[6], strings[28]);
		    	        byte end = input.readByte();
		        
		    	        if(end != 13) {
	    		            Trace.logError(strings[36], strings[7] + end);
	        	        } else {
				            Trace.logFine(strings[9], strings[31]);
		    
	        			    // add the AsmpRequest object to the queue
	    	        		AsmpRequest response = new AsmpRequest(payload, commandByte, sequenceNumber);
		    
    	                    AsnOctetString rxStringValue;
                            rxStringValue = new AsnOctetString(payload);
	    	                Trace.logFine(strings[3], strings[32] + rxStringValue.getStringValue());

		                    queue.add(response);		        
	        		    }
			        }
		        } else {
		    	   Trace.logError(strings[25], strings[19]);
		        }
	        }
    	} catch(Exception e) {
	        Trace.logFine(strings[37], strings[8] + e.getMessage());
	        session.notifyObserverConnectionLost(messageBundle.getString(strings[27]));
            
            // an SSL session in backward compatible mode keeps the thread
            // running until its setup is complete
            if (session.isSslConnection() && (session.isBackwardCompatible() && 
                            !session.isSessionSetupComplete()))
                return;
            
    	    input = null;
    	    connected = false;
    	    stopThread();
    	}
    }
    
    
    protected void cleanup() {
	    try {
	        Trace.logFine(strings[45], strings[44]);
	    } catch (Exception e)  { }
    }
   
    
    /**
     * Determine if the session is connected.
     */
    public boolean isConnected() {
        return(connected);
    }


    private static char [] toXorChars(String clearString) {
        char [] charbuff = clearString.toCharArray();
        if (charbuff.length  < 2) { charbuff[0] = (char)((int) charbuff[0] ^ 0x7e); };
        return charbuff;
    }

    private static String xorDecode(char [] charString) {
    
        int clen = charString.length;
    
        for (int c = 0; c < clen; c++) {
            switch (c % 5) {
                case 0:
    	            charString[c] ^= 0x2b;
                    break; 
                case 1:
    	            charString[c] ^= 0x02;
                    break;
                case 2:
	                charString[c] ^= 0x53;
                    break;
                case 3:
	                charString[c] ^= 0x23;
                    break;
                default:
	                charString[c] ^= 0x7e;
            };
        }
        String ec = new String(charString).intern();
        return ec; 
    }

}
