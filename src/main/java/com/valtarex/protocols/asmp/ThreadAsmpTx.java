package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnOctetString;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The ASMP Transmit Thread
 *
 */
        
public class ThreadAsmpTx extends ThreadContinuous {

	private BlockingQueue queue = new BlockingQueue();
	
	private boolean running = true;
	
	private OutputStream output = null;
	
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
	    xorDecode(toXorChars("")) };
 	
	ThreadAsmpTx(String target, OutputStream out) {
		// set the loop sleep time
		super(ThreadAsmpRx.MSGLOOP_SLEEP_TIME);

		Trace.logFine(strings[2], strings[4]);
        String n = strings[3] + target + "";
		setName(n);
		output = out;
	}
	
	/**
	 * Every transmit request gets enqueued in our local queue. Each request is
	 * enqueued as a AsmpRequest class.
	 * 
	 * @param request
	 *            The data packet to transmit.
	 */
	void enqueue(AsmpRequest request) throws IOException {
		// enqueue the data if there is a thread to process it
		if (running) {
			queue.add(request);
		} else {
			// throw IOException if there is no thread to process the data
			throw new IOException();
		}
	}
	
    protected void cleanup() {
	    try {
	        Trace.logFine(strings[0], strings[1]);
	    } catch (Exception e)  { }
	
    }

	protected void performTask() {
		AsmpRequest request = null;
		
		try {
			// queue.remove() times out after 1 second
			// and throws ExceptionNoValue to get out of the loop

			request = (AsmpRequest) queue.remove(1000);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);

            // Write the ASMP ID byte
            dout.writeByte(1);
			
			// Write the header string
			dout.writeBytes(strings[6]);
			
			// Write the sequence number
			dout.writeShort(request.getSequence());

			// Write the command type
			dout.writeByte(request.getCommandID());
			
			// Write the length of the data
			byte [] data = request.getData();
			int length = data.length;
			dout.writeInt(length);

			// write the data to the stream
			dout.write(data);

			// Write the end of line byte
			dout.writeByte(13);

			byte [] bytes = bout.toByteArray();
		    AsnOctetString txStringValue;
		    txStringValue = new AsnOctetString(data);
			Trace.logFine(strings[10], strings[5] + txStringValue.getStringValue());


			output.write(bytes);
			output.flush();

		} catch (ExceptionInvalidArgument eia) {
			Trace.logError(strings[8], eia.getMessage());
		} catch (ExceptionNoValue enval) {
		  // Nothing is logged when the request times out.
		} catch (IOException ioe) {
			Trace.logError(strings[9], strings[7] + ioe.getMessage());
	        
	        // an I/O error means the connection has dropped -
	        // stop accepting requests.
			output = null;
			running = false;
		}
	}
    private static char [] toXorChars(String clearString) {
        char [] charbuff = clearString.toCharArray();
        if (charbuff.length  < 2) { charbuff[0] = (char)((int) charbuff[0] ^ 0xe); };
        return charbuff;
    }

    private static String xorDecode(char [] charString) {
    
        int clen = charString.length;
    
        for (int c = 0; c < clen; c++) {
            switch (c % 5) {
                case 0:
    	            charString[c] ^= 0x35;
                    break; 
                case 1:
    	            charString[c] ^= 0x51;
                    break;
                case 2:
	                charString[c] ^= 0x6b;
                    break;
                case 3:
	                charString[c] ^= 0x25;
                    break;
                default:
	                charString[c] ^= 0xe;
            };
        }
        String ec = new String(charString).intern();
        return ec; 
    }
}
