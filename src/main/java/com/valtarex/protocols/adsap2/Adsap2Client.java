/*
 * TLS client that keeps server settings and credentials, opens an SSLSocket through SSLHelper and
 * wraps it in an Adsap2Session that carries typed requests. The sessionActive flag, read and
 * written only in synchronized methods, marks an open session. Every setter throws while that flag
 * is set, so configuration must happen before establishSession or after stopSession. Each public
 * request method builds a request through its class's factory and hands it to sendRequest.
 * sendRequest sends it, reconnecting on I/O failure, and casts the reply to the type the caller
 * expects.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Adsap2Client implements InterfaceAdsap2
{

	/**
	 * Read from a system property, default 1. With 1, a request is tried at most twice: attempt 0
	 * fails, and since 0 < 1 it reconnects; attempt 1 fails, and since 1 < 1 is false it throws.
	 * With 0 there is a single attempt.
	 */
	private static final int maxRetries=Integer.getInteger("Adsap2Client.MAX_RETRIES",1);
	
	private InetAddress serverAddress=null;
	private int serverPort=3871;
	private String[] ciphers=Adsap2Client.ADSAP2_CIPHERS;
	
	private PrivateKey privateKey=null;
	private X509Certificate[] clientCertificates=null;
	private X509Certificate[] trustedCertificates=null;
	/**
	 * Property name and default are the two plain entries of the table below. A non-numeric value
	 * makes parseInt throw NumberFormatException out of the constructor. The value serves as the
	 * connect timeout passed to createSSLSocket and as the socket read timeout in milliseconds.
	 */
	private int timeout=Integer.parseInt(System.getProperty(strings[26],strings[25]));
	
	private boolean sessionActive=false;
	private SSLSocket socket=null;
	private Adsap2Session session=null;
	
	
	/**
	 * A new client has no active session, so the two setters cannot refuse here; the catch only
	 * logs.
	 */
	public Adsap2Client(InetAddress address, PrivateKey privkey, X509Certificate[] clcerts, X509Certificate[] trcerts)
	{
		privateKey=privkey;
		clientCertificates=clcerts;
		try
		{
			setServerAddress(address);
			setTrustedCertificates(trcerts);
		}
		
		catch (ExceptionRequestFailed ex)
		{
			Trace.logError(strings[27],strings[24],ex);
		}
	}
	
	public synchronized boolean isSessionActive()
	{
		return sessionActive;
	}
	
	/**
	 * Acts as a claim: asking for true returns false when a session is already marked active.
	 * Asking for false clears the flag and returns true.
	 */
	private synchronized boolean setSessionActive(boolean active)
	{
		if(active)
		{
			if (isSessionActive())
			{
				Trace.logError(strings[8],strings[9]);
				return false;
			}
			else
			{
				sessionActive=true;
				if (Adsap2Message.abortFlag == 0)
					return true;
			}
		}
		
		sessionActive=false;
		return true;
	}
	
	public synchronized void setServerAddress(InetAddress address)
	throws ExceptionRequestFailed
	{
		if (isSessionActive())
		{
			Trace.logError(strings[14],strings[15]);
			throw new ExceptionRequestFailed();
		}
		else
			serverAddress=address;
	}
	
	public synchronized void setTrustedCertificates(X509Certificate[] certificates )
	throws ExceptionRequestFailed
	{
		if (isSessionActive())
		{
			Trace.logError(strings[23],strings[22]);
			throw new ExceptionRequestFailed();
		}
		else
			trustedCertificates=certificates;
	}
	
	public synchronized void setServerPort(int port)
	throws ExceptionRequestFailed
	{
		if (isSessionActive())
		{
			Trace.logError(strings[28],strings[29]);
			throw new ExceptionRequestFailed();
		}
		else
			serverPort=port;
	}
	
	public synchronized void setTimeout(int timeout)
	throws ExceptionRequestFailed
	{
		if (isSessionActive())
		{
			Trace.logError(strings[7],strings[6]);
			throw new ExceptionRequestFailed();
		}
		else
			this.timeout=timeout;
	}
	
	public synchronized void setCiphers(String[] ciphers)
	throws ExceptionRequestFailed
	{
		if (isSessionActive())
		{
			Trace.logError(strings[5],strings[4]);
			throw new ExceptionRequestFailed();
		}
		else
			this.ciphers=ciphers;
	}
	
	public void establishSession()
	throws ExceptionRequestFailed, IOException
	{
		SSLSocketFactory sf=null;

		// The flag is claimed first, so a second concurrent or repeated call fails. Every failure
		// path below releases it again, either directly or through stopSession.
		if (!setSessionActive(true))
		{
			Trace.logError(strings[55],strings[56]);
			throw new ExceptionRequestFailed();
		}
		
		// address, private key and client certificates are all required
		if (serverAddress==null || privateKey==null || clientCertificates==null)
		{
			Trace.logError(strings[52],strings[58]);
			// Released before throwing so the caller can supply the missing settings and try
			// again.
			setSessionActive(false);
			throw new ExceptionRequestFailed();
		}
		
		try
		{
			Trace.logInfo(strings[61],strings[59]);
			sf=SSLHelper.getSSLSocketFactory(privateKey,clientCertificates,trustedCertificates);
			this.socket=SSLHelper.createSSLSocket(null,serverAddress.getHostAddress(),serverPort,timeout,ciphers,sf);
		} 
		catch (ExceptionRequestFailed ex)
		{
			Trace.logError(strings[57],strings[53],ex);
			setSessionActive(false);
			throw ex;
		} 
		catch (IOException ex)
		{
			Trace.logError(strings[60],strings[62],ex);
			setSessionActive(false);
			throw ex;
		}
		Trace.logInfo(strings[54],strings[63]);
		try
		{
			// Without a read timeout, a silent server would block session reads indefinitely.
			socket.setSoTimeout(timeout);
			session=new Adsap2Session(socket);
			session.startSession();
		}
		catch (IOException ex)
		{
			// stopSession clears the flag, closes the socket and drops both references before the
			// IOException is rethrown.
			stopSession();
			throw ex;
		}
	}
	
	/**
	 * The flag is cleared before close is attempted, so it is released even when close fails. If
	 * close throws IOException, it propagates and the socket and session fields keep their old
	 * references.
	 */
	public synchronized void stopSession()
	throws ExceptionRequestFailed, IOException
	{
		Trace.logInfo(strings[20],strings[21]);
		try
		{
			setSessionActive(false);
			
			if (socket!=null)
				socket.close();
		} 
		catch (ExceptionRequestFailed ex)
		{
			throw ex;
		} 
		socket=null;
		session=null;
	}
	
	public Adsap2StatusReply setCertificates(X509Certificate applianceCertificate,
			X509Certificate dsviewCertificate, PrivateKey applianceKey) throws ExceptionRequestFailed
	{
		Trace.logInfo(strings[0],strings[2]);
		Adsap2SetCertificatesRequest req= Adsap2SetCertificatesRequest
				.createSetCertificatesRequest(applianceCertificate,dsviewCertificate,applianceKey);
		Trace.logInfo(strings[3],strings[1]);

		// The cast assumes the session answers with the reply class matching the request; any
		// other type raises ClassCastException.
		return (Adsap2StatusReply) sendRequest(req);
	}
	
	public Adsap2StatusReply clearCertificates() throws ExceptionRequestFailed
	{
		Trace.logInfo(strings[12],strings[11]);
		Adsap2ClearCertificatesRequest req=Adsap2ClearCertificatesRequest
				.createClearCertificatesRequest();
		Trace.logInfo(strings[10],strings[13]);
		return (Adsap2StatusReply) sendRequest(req);
	}
	
	public Adsap2PreauthorizeReply preAuthorize(X509Certificate cert) throws ExceptionRequestFailed
	{
		Trace.logInfo(strings[33],strings[30]);
		Adsap2PreauthorizeRequest req=Adsap2PreauthorizeRequest
				.createPreauthorizeRequest(cert);
		Trace.logInfo(strings[32],strings[31]);
		return (Adsap2PreauthorizeReply) sendRequest(req);
	}
	
	public Adsap2AuthorizeReply authorize(X509Certificate cert) throws ExceptionRequestFailed
	{
		Trace.logInfo(strings[36],strings[35]);
		Adsap2AuthorizeRequest req=Adsap2AuthorizeRequest.createAuthorizeRequest(cert);
		Trace.logInfo(strings[34],strings[37]);
		return (Adsap2AuthorizeReply) sendRequest(req);
	}
	
	public Adsap2AuthorizeReply authorize(String user, PublicKey key,
			String target, String[] rights) throws ExceptionRequestFailed
	{
		Trace.logInfo(strings[16],strings[18]);
		Adsap2AuthorizeRequest req=Adsap2AuthorizeRequest
				.createAuthorizeRequest(user,key,target,rights);
		Trace.logInfo(strings[19],strings[17]);
		return (Adsap2AuthorizeReply) sendRequest(req);
	}
	
	public Adsap2AuthorizeReply authorize(String user, String password, 
			String target, String[] rights) throws ExceptionRequestFailed
	{
		Trace.logInfo(strings[38],strings[41]);
		Adsap2AuthorizeRequest req=Adsap2AuthorizeRequest
				.createAuthorizeRequest(user,password,target,rights);
		Trace.logInfo(strings[39],strings[40]);
		return (Adsap2AuthorizeReply) sendRequest(req);
	}
	
	// sends the request, re-establishing the session up to maxRetries times on I/O failure
	private Adsap2Message sendRequest(Adsap2Message request) throws ExceptionRequestFailed
	{
		Adsap2Message rep=null;
		
		Trace.logInfo(strings[43],strings[44]);
		
		// Session is null before the first establishSession and after stopSession, so the request
		// fails without any connection attempt.
		if (session==null)
		{
			Trace.logError(strings[45],strings[46]);
			throw new ExceptionRequestFailed();
		}
		
		// i counts failed attempts; the same request object is resent on each pass.
		for (int i=0; ; i++)
		{
			try
			{
				rep = session.performRequest(request);
				break;
			}
			catch (IOException ex)
			{
				Trace.logError(strings[49],strings[50],ex);
				try
				{
					// Tearing down first releases the active flag, which establishSession must
					// claim again. Errors while stopping are only logged.
					stopSession();
				} catch (Exception e)
				{
					Trace.logError(strings[47],strings[42],e);
				}
				if(i<maxRetries)
				{
					try
					{
						// Any reconnect failure ends the request at once, with no further
						// attempts.
						establishSession();
					} catch (Exception e)
					{
						Trace.logError(strings[51],strings[48],e);
						throw new ExceptionRequestFailed();
					}
				}
				else throw new ExceptionRequestFailed();
			}
		}
		return rep;
	}
	
	
	/**
	 * All entries are decoded at class load except two plain literals: the timeout property name
	 * and its default value.
	 */
	private static final String[] strings={
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), "30000" /* default timeout (ms) */,
		"Adsap2Client.TIMEOUT", unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars(""))
	};
	// single-character strings get an extra XOR before decoding
	private static char[] toScrambledChars(String dat){
		char[] arr=dat.toCharArray();
		if(arr.length==1) arr[0]^=24;
		return arr;
	}
	// XOR decoding with a repeating five-value key
	private static String unscramble(char[] arr){
		for(int i=0,n=arr.length; i<n; ++i){
			int key;
			switch(i%5){
				case 0: key=88; break;
				case 1: key=12; break;
				case 2: key=7;  break;
				case 3: key=90; break;
				default:key=24;
			}
			arr[i]^=key;
		}
		// Interning makes equal decoded texts share one String instance.
		return (new String(arr)).intern();
	}
}
