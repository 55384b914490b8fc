/*
 * Runs a blocking SNMP request/response service over one shared datagram socket using three daemon
 * threads: this manager, a sender and a receiver. A caller's request() records the request in
 * pendingRequests, hands it to the sender, then waits on the request object's own monitor. The
 * receiver decodes incoming packets and queues them as GetResponse objects; performTask takes each
 * one and wakes the caller whose request id matches. The socket is installed before the sender and
 * receiver start, and cleanup stops the sender before closing that socket.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.net.DatagramSocket;
import java.net.SocketException;

class SnmpRequestManager extends ThreadContinuous {

	/**
	 * Requests whose callers are still waiting for an answer; each caller adds and removes its own
	 * entry, while deliverResponse only scans it to match ids.
	 */
	BlockingQueue pendingRequests;

	/**
	 * This is the thread responsible for sending all requests.
	 */
	SnmpRequestSender sender;

	/**
	 * This is the thread responsible for receiving all responses.
	 */
	SnmpResponseReceiver receiver;

	/**
	 * The socket must be set first because the sender and receiver use
	 * ThreadSnmpService.getSocket() as soon as they start.
	 */
	private SnmpRequestManager() throws SocketException {
		super(0L);
		ThreadSnmpService.setSocket(new DatagramSocket());

		pendingRequests = new BlockingQueue();

		sender = new SnmpRequestSender();
		sender.setPriority(MIN_PRIORITY);
		sender.setDaemon(true);
		sender.setName(encodedStrings[4]);
		sender.start();

		receiver = new SnmpResponseReceiver();
		receiver.setPriority(MIN_PRIORITY);
		receiver.setDaemon(true);
		receiver.setName(encodedStrings[2]);
		receiver.start();

		this.setPriority(MIN_PRIORITY);
		this.setDaemon(true);
		this.setName(encodedStrings[0]);
		this.start();
		Trace.logInfo(encodedStrings[1], encodedStrings[3]);
	}

	/**
	 * Wait for any outstanding responses.
	 */
	protected void performTask() {
		// Each call takes at most one decoded response, waiting up to the service timeout; an
		// ExceptionNoValue ends the pass quietly with nothing delivered.
		try {
			Assert.isNotEventDispatchThread();
			GetResponse response = (GetResponse) receiver.remove();
			
			Trace.logInfo(encodedStrings[34], 
				encodedStrings[35] + 
				response.getRequestId() + 
				encodedStrings[36]);
				
			// Runs on this thread, never on the receiver, so a slow wake-up does not hold up
			// reading the socket.
			deliverResponse(response);
		}
		catch (ExceptionNoValue e) {
		}
		catch (InterruptedException e) {
			Trace.logError(encodedStrings[37], encodedStrings[38]);
		}
	}

	/**
	 * Notify the waiting thread that a response has arrived.
	 * This method synchronizes the waiting requests vector, since
	 * the waiting thread removes its request when it is done. 
	 *
	 * @param	response			Response received.
	 */
	private void deliverResponse(GetResponse response) {
		// Only the first pending request with the same id gets the response; a response whose id
		// matches nothing, for example one arriving after its caller gave up and removed its
		// entry, is dropped.
		synchronized (pendingRequests) {
			for (int i = 0; i < pendingRequests.size(); i++) {				
				SnmpRequest request = (SnmpRequest) pendingRequests.elementAt(i);
				if (request.getRequestId() == response.getRequestId()) {
					// The response is stored before notify(), and both happen under the request's
					// monitor, so the woken caller sees isResponseAvailable() as true.
					synchronized (request) {
						request.setResponse(response);
						request.notify();
					}
					break;
				}
			}
		}
	}

	/**
	 * Send the specified request.
	 * Here the calling thread will be requested to wait a given
	 * time for a response to return. This method does not synchronize
	 * the waiting requests vector, because this thread is the only one
	 * able to remove its request.
	 *
	 * @param	request				Request to send.
	 * @return							True if a response was available.
	 */
	public boolean request(SnmpRequest request) {
		// Blocks the calling thread; with getRetries() = 2 the request is sent on passes 0, 1 and
		// 2, three sends in all, each followed by a wait of up to getTimeout() ms.
		Assert.isNotEventDispatchThread();

		// Registered before the first send so a fast reply can already be matched.
		pendingRequests.add(request);

		for (int retries = 0; true; retries++) {
			if (retries > 0) {
				Trace.logInfo(encodedStrings[25],
					encodedStrings[15] + 
					request.getRequestId() +
					encodedStrings[26] + retries);
			}

			// The same request object is queued again on every pass, with the same request id, so
			// a late reply to an earlier send still satisfies it.
			sender.addRequest(request);
			
			try {
				// Wait for response until timeout expires.
				synchronized (request) {
					Trace.logInfo(encodedStrings[31], 
						encodedStrings[32] + 
						request.getRequestId());
					// wait() releases the monitor so deliverResponse can lock it; it returns on
					// notify, timeout or a spurious wake-up, so the flag is checked rather than
					// assumed.
					request.wait(request.getTimeout());
					if (request.isResponseAvailable()) {
						pendingRequests.removeElement(request);
						
						Trace.logInfo(encodedStrings[21], 
							encodedStrings[18] + 
							request.getRequestId() + 
							encodedStrings[13] + 
							request.getErrorStatus() + 
							encodedStrings[14] + 
							request.getErrorIndex());
						
						return true;
					}
					else {
						Trace.logInfo(encodedStrings[24], 
							encodedStrings[33] + 
							request.getRequestId() + 
							encodedStrings[17]);							
					}
				}
			}
			catch (InterruptedException e) {
				// The interrupt flag is restored for the caller's code and no further retries are
				// made.
				Trace.logError(encodedStrings[28], encodedStrings[27]);
				Thread.currentThread().interrupt();
				break;
			}
			catch (IllegalArgumentException e) {
				// Object.wait throws this for a negative timeout; the pass counts as a failed
				// attempt.
				Trace.logError(encodedStrings[20], encodedStrings[30]);
			}
			catch (IllegalMonitorStateException e) {
				Trace.logError(encodedStrings[23], encodedStrings[16]);
			}

			// Checked after the wait, so retries = getRetries() still gets its own send before the
			// loop ends.
			if (retries >= request.getRetries())
				break;
		}

		pendingRequests.removeElement(request);
		
		Trace.logError(encodedStrings[22], 
			encodedStrings[29] + 
			request.getRequestId() + 
			encodedStrings[19]);			
			
		// Error status 100 is how a caller reading getErrorStatus() sees that no response arrived.
		request.setErrorStatus(100);
		return false;
	}

	protected void cleanup() {
		try {
			Assert.isNotEventDispatchThread();
			Trace.logInfo(encodedStrings[11], encodedStrings[5]);
			Trace.logInfo(encodedStrings[9], encodedStrings[8]);
			// The sender is stopped first, waiting up to 8000 ms, so nothing is sent on a socket
			// that is about to close; any exception ends cleanup at that step.
			sender.stopThreadAndWait(8000L);

			Trace.logInfo(encodedStrings[7], encodedStrings[12]);
			// Closing the socket makes the receiver's blocked receive() throw, which lets the
			// following stop take effect within its 1000 ms wait.
			ThreadSnmpService.getSocket().close();
			Trace.logInfo(encodedStrings[6], encodedStrings[10]);
			receiver.stopThreadAndWait(1000L);
		}
		catch (Exception e) {
			// do nothing
		}
	}
	
	/**
	 * Texts passed to Trace, built once when the class loads; the log calls reach them by fixed
	 * index.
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

	/**
	 * Input of two or more chars passes through unchanged.
	 */
	private static char[] encodeChars(String s) {
		char[] n = s.toCharArray();
		if (n.length < 2)
			n[0] = (char) (n[0] ^ 0x44);
		return n;
	}

	/**
	 * Each char is XORed with one of five key values picked by position mod 5 (index 7 uses the
	 * case 2 key); the passed array is changed in place and the interned result lets equal texts
	 * share one instance.
	 */
	private static String decodeString(char[] n) {
		int length = n.length;
		for (int c = 0; c < length; c++) {
			char b = ' ';
			switch (c % 5) {
			case 0 :
				b = 0x39;
				break;
			case 1 :
				b = 0x5e;
				break;
			case 2 :
				b = 0x78;
				break;
			case 3 :
				b = 0x4d;
				break;
			default :
				b = 0x44;
				break;
			}
			n[c] = (char) (n[c] ^ b);
		}
		return (new String(n)).intern();
	}

}
