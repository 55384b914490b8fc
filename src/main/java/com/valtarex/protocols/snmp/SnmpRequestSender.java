/*
 * Takes queued SnmpRequest objects, builds each into a BER-encoded SNMP message and sends it as
 * one UDP datagram to port 161 of the request's address on the shared service socket. Callers
 * enqueue through addRequest, and each performTask call takes at most one request, waiting up to
 * the service timeout. A failed build or send is logged and that request is dropped without any
 * report back, so its waiting caller only notices through its own timeout and retries.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;

class SnmpRequestSender extends ThreadContinuous {

	/**
	 * This is the queue containing requests yet to be sent.
	 */
	BlockingQueue requests;

	SnmpRequestSender() {
		super(0L);

		requests = new BlockingQueue();

		Trace.logInfo(encodedStrings[0], encodedStrings[1]);
	}

	/**
	 * Called once per attempt, retries included, so the same request may pass through the queue
	 * several times.
	 */
	public synchronized void addRequest(SnmpRequest request) {

		Trace.logInfo(encodedStrings[20], 
			encodedStrings[21] + 
			request.getRequestId() + encodedStrings[22]);

		requests.add(request);

	}

	protected void performTask() {
		// When AbstractMibAccess.isLinux is nonzero, only the first varbind of a request is put
		// into the message.
		int b = AbstractMibAccess.isLinux;
		try {
			Assert.isNotEventDispatchThread();

			// Take the next request and build its packet
			SnmpRequest request = (SnmpRequest) requests.remove(ThreadSnmpService.getTimeoutMillis());

			Trace.logInfo(encodedStrings[8], 
				encodedStrings[16] + 
				request.getRequestId() + 
				encodedStrings[17]);

			// The outer constructed value holds the version integer 0, the community string, then
			// the PDU tagged with the request type.
			AsnConstructed asnTOP = new AsnConstructed();
			AsnInteger32 asninteger32_0_1 = new AsnInteger32(0);
			asnTOP.add(asninteger32_0_1);

			AsnOctetString asnoctetstring = new AsnOctetString(request.getCommunity());
			asnTOP.add(asnoctetstring);

			Integer integer = new Integer(request.getRequestId());

			// PDU fields in order: request id, error status 0, error index 0, then the varbind
			// list.
			AsnConstructed asnobject = new AsnConstructed(request.getRequestType());
			AsnInteger32 asninteger32_2_1 = new AsnInteger32(integer.intValue());
			asnobject.add(asninteger32_2_1);

			AsnInteger32 asninteger32_2_2 = new AsnInteger32(0);
			asnobject.add(asninteger32_2_2);

			AsnInteger32 asninteger32_2_3 = new AsnInteger32(0);
			asnobject.add(asninteger32_2_3);

			asnTOP.add(asnobject);

			AsnConstructed asnobject_2_4 = new AsnConstructed();
			asnobject.add(asnobject_2_4);

			VarBindList varbindlist = request.getVarBindList();
			for (int i = 0; i < varbindlist.size(); i++) {
				// Each varbind becomes an inner constructed pair of its OID followed by its value.
				AsnConstructed asnobject_2_4_4 = new AsnConstructed();
				asnobject_2_4.add(asnobject_2_4_4);

				VarBind varbind = varbindlist.varbindAt(i);

				AsnObjectIdentifier asnobjectidentifier = varbind.getOidName();
				asnobject_2_4_4.add(asnobjectidentifier);

				Trace.logInfo(encodedStrings[18], 
					encodedStrings[19] + 
					request.getRequestId() + 
					encodedStrings[3] + 
					varbind.getOidName().getStringValue());

				AsnObject asnobject_2_4_4_4_2 = varbind.getAsnObject();
				asnobject_2_4_4.add(asnobject_2_4_4_4_2);
				if (b != 0)
					break;
			}

			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			// Tag, then length, then value: the length comes from getSizeOfValueField and must
			// precede the content bytes it counts.
			asnTOP.encodeTag(dataoutputstream);
			AsnConstructed.encodeLength(dataoutputstream, asnTOP.getSizeOfValueField());
			asnTOP.encodeValue(dataoutputstream);
			byte[] packet = bytearrayoutputstream.toByteArray();
			// Send to the standard SNMP agent port
			DatagramPacket datagrampacket = new DatagramPacket(
				packet,
				packet.length,
				request.getAddress(),
				161);

			Trace.logInfo(encodedStrings[11], 
				encodedStrings[12] + 
				request.getRequestId());
			// Sent on the same socket the receiver reads, so the agent's replies come back to it.
			ThreadSnmpService.getSocket().send(datagrampacket);
			
		} catch (ExceptionNoValue e) { 
					
		} catch (IOException ex) {
			// The request is not put back in the queue; the caller's retry loop queues it again.
			Trace.logError(encodedStrings[7],
				encodedStrings[9] + ex.getMessage());
		} catch (ExceptionSnmpInvalidMessage e) {
			Trace.logError(encodedStrings[4],
				encodedStrings[10] + e.getMessage());
		} catch (ExceptionInvalidIndex e) {
			Trace.logError(encodedStrings[2],
				encodedStrings[5] + e.getMessage());
		} catch (ExceptionInvalidArgument e) {
			Trace.logError(encodedStrings[14],
				encodedStrings[6] + e.getMessage());
				
		}
		catch (Exception ex) {
			// Catches any remaining exception so a bad request ends only this pass.
			Trace.logError(encodedStrings[13],
				encodedStrings[15] + ex.getMessage());		
		}
	}

	/**
	 * Only logs; the socket belongs to the manager, which closes it.
	 */
	protected void cleanup() {
		try {
			Trace.logInfo(encodedStrings[23], encodedStrings[24]);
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
	        decodeString(encodeChars("")),
	        decodeString(encodeChars("")),
	        decodeString(encodeChars("")),
	        decodeString(encodeChars("")),
	        decodeString(encodeChars(""))
	};
	
	private static char[] encodeChars(String s) {
		char[] n = s.toCharArray();
		if (n.length < 2)
			n[0] = (char) (n[0] ^ 0x6C);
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
				b = 0x3A;
				break;
			case 1 :
				b = 0x2F;
				break;
			case 2 :
				b = 0x36;
				break;
			case 3 :
				b = 0x60;
				break;
			default :
				b = 0x6C;
				break;
			}
			n[c] = (char) (n[c] ^ b);
		}
		return (new String(n)).intern();
	}

}
