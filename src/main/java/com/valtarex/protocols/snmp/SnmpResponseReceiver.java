/*
 * Reads SNMP reply datagrams from the shared service socket, decodes each BER message into a
 * GetResponse and queues it for the manager, which collects them through remove(). Each
 * performTask call blocks on one receive, checks the outer SEQUENCE tag, then reads the version,
 * community and response PDU at fixed positions and rebuilds the varbind list. Any malformed
 * packet is logged and discarded within the pass, so its caller only notices through its own
 * timeout.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.util.NoSuchElementException;

class SnmpResponseReceiver extends ThreadContinuous {

	/**
	 * Decoded replies waiting to be matched: filled by performTask and drained by remove().
	 */
	BlockingQueue responses;

	SnmpResponseReceiver() {
		super(0L);
		responses = new BlockingQueue();
		Trace.logInfo(encodedStrings[1], encodedStrings[0]);
	}
	
	/**
	 * Waits up to the service timeout; an invalid-argument failure is turned into ExceptionNoValue
	 * so the manager handles it the same way as having nothing to take.
	 */
	public GetResponse remove() throws InterruptedException, ExceptionNoValue {
		GetResponse r = null;
		
		try {
			r = (GetResponse) responses.remove(ThreadSnmpService.getTimeoutMillis());
		} catch (ExceptionInvalidArgument ex) {
			Trace.logError(encodedStrings[20], encodedStrings[19] + ex.getMessage());
			throw new ExceptionNoValue();
		}
		return r;
	}

	protected void performTask() {
		// When AbstractMibAccess.isLinux is nonzero, only the first varbind of a reply is kept.
		int b = AbstractMibAccess.isLinux;
		try {
			Assert.isNotEventDispatchThread();

			// Create datagram packet and wait for received response
			byte packetBuffer[] = new byte[8192];
			// A new 8192-byte buffer each pass; a longer datagram is cut to the buffer's size by
			// DatagramPacket.
			DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);
			ThreadSnmpService.getSocket().receive(packet);
			
			Trace.logInfo(encodedStrings[15], encodedStrings[13]);

			// getData() returns the whole buffer, not just the received bytes, so parsing relies
			// on the BER length fields to stop.
			byte b1[] = packet.getData();
			ByteArrayInputStream byteArrayinputstream = new ByteArrayInputStream(b1);
			DataInputStream datainputstream = new DataInputStream(byteArrayinputstream);

			// Decode the Sequence (tag 48)
			if (AsnObject.decodeTag(datainputstream) != 48) {
				// Anything other than a SEQUENCE (tag 48) is logged and skipped.
				Trace.logError(encodedStrings[5], encodedStrings[8]);
				return;
			}
			// Content length of the outer SEQUENCE, which bounds what decodeValue reads.
			int i = AsnObject.decodeLength(datainputstream);

			AsnConstructed asnconstructed = new AsnConstructed();
			asnconstructed.decodeValue(datainputstream, i);

			// The second argument is the BER tag expected at that position: 2 INTEGER, 4 OCTET
			// STRING, 162 the response PDU, 48 SEQUENCE, 6 OID.
			AsnInteger32 asninteger32 = (AsnInteger32) asnconstructed.asnobjectAt(
				0,
				2);

			AsnOctetString asnoctetstring = (AsnOctetString) asnconstructed.asnobjectAt(
				1,
				4);
			AsnConstructed asnconstructed2 = (AsnConstructed)asnconstructed.asnobjectAt(
				2,
				162);

			// The PDU holds request id, error status and error index in that order; they go to
			// GetResponse in the same order.
			AsnInteger32 asninteger32_4_1 = (AsnInteger32) asnconstructed2.asnobjectAt(
				0,
				2);
				
			AsnInteger32 asninteger32_4_2 = (AsnInteger32) asnconstructed2.asnobjectAt(
				1,
				2);
				
			AsnInteger32 asninteger32_4_3 = (AsnInteger32) asnconstructed2.asnobjectAt(
				2,
				2);
				
			AsnConstructed asnconstructed4 = (AsnConstructed) asnconstructed2.asnobjectAt(
				3,
				48);

			VarBindList varbindlist = new VarBindList();

			for (int j = 0; j < asnconstructed4.size(); j++) {
				AsnConstructed asnconstructed5 = (AsnConstructed) asnconstructed4.asnobjectAt(
					j,
					48);
				AsnObjectIdentifier asnobjectidentifier = (AsnObjectIdentifier) asnconstructed5.asnobjectAt(
					0,
					6);
					
				AsnObject asnobject1 = (AsnObject) asnconstructed5.asnobjectAt(1, 0);

				VarBind varbind = new VarBind(asnobjectidentifier, asnobject1);

				varbindlist.addVarBind(varbind);
				// With the flag set the loop stops after one varbind even if the reply has more.
				if (b != 0)
					break;
			}

			GetResponse getresponse = new GetResponse(
				varbindlist,
				asninteger32_4_1.getIntegerValue(),
				asninteger32_4_2.getIntegerValue(),
				asninteger32_4_3.getIntegerValue());
				
			Trace.logInfo(encodedStrings[6], 
				encodedStrings[14] + 
				getresponse.getRequestId() + 
				encodedStrings[12]);

			// The manager matches this to a waiting request by request id.
			responses.add(getresponse);
		} catch (ExceptionSnmpInvalidMessage e) {
			// Each failure below drops only this packet; the next pass receives again.
			Trace.logError(encodedStrings[4], 
				encodedStrings[10] + e.getMessage());
		} catch (NoSuchElementException e) {
			Trace.logError(encodedStrings[7],
				encodedStrings[2] + e.getMessage());
		}catch (IOException e) {
			Trace.logError(encodedStrings[3],
				encodedStrings[16] +  e.getMessage());
		}catch (Exception ex) {
			Trace.logError(encodedStrings[11],
				encodedStrings[9] + ex.getMessage());		
		}
	}

	/**
	 * Only logs; the socket is closed by the manager, which is what ends a blocked receive.
	 */
	protected void cleanup() {
		try {
			Trace.logInfo(encodedStrings[18], encodedStrings[17]);
		} catch (Exception e) {
		}
	}

	/**
	 * Texts passed to Trace, built once when the class loads and reached by fixed index.
	 */
	private final static String encodedStrings[] = {
		decodeString(encodeChars("")), 
		decodeString(encodeChars("")), 
		decodeString(encodeChars("")), 
		decodeString(encodeChars("")), 
		decodeString(encodeChars("")), 
		decodeString(encodeChars("")), 
		decodeString(encodeChars("")), 
		decodeString(encodeChars("")), 
		decodeString(encodeChars("")), 
		decodeString(encodeChars("")), 
		decodeString(encodeChars("")), 
		decodeString(encodeChars("")), 
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars(""))
	};	

	private static char[] encodeChars(String s) {
		char[] n = s.toCharArray();
		if (n.length < 2)
			n[0] = (char) (n[0] ^ 0x60);
		return n;
	}

	/**
	 * Same scheme as the manager's decodeString, with this class's own five key values.
	 */
	private static String decodeString(char[] n) {
		int length = n.length;
		for (int c = 0; c < length; c++) {
			char b = ' ';
			switch (c % 5) {
			case 0 :
				b = 0x57;
				break;
			case 1 :
				b = 0x1c;
				break;
			case 2 :
				b = 0x7b;
				break;
			case 3 :
				b = 0x08;
				break;
			default :
				b = 0x60;
				break;
			}
			n[c] = (char) (n[c] ^ b);
		}
		return (new String(n)).intern();
	}

}
