/*
 * Validates an incoming message and dispatches it on its command id to one of four protected
 * handlers. Subclasses override the handlers for the requests they actually serve. A null or
 * invalid request gets ExceptionRequestFailed. An id outside 1 to 4 gets ExceptionNotSupported.
 * Each handler not overridden answers with a reply built from status 256, and getCertificates
 * offers no certificates unless overridden.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;

public abstract class AbstractAdsap2RequestHandler implements
InterfaceAdsap2RequestHandler
{
	public void serverStopped()
	{
		Trace.logInfo(strings[1],strings[0]);
	}
	
	public X509Certificate[] getCertificates(String peerAddress)
	{
		return null;
	}
	
	public Adsap2Message handleRequest(String peerAddress, Adsap2Message request)
	throws ExceptionRequestFailed, ExceptionNotSupported
	{
		Adsap2Message reply = null;

		// Checked before isValid so a null message is reported, not dereferenced.
		if (request == null)
		{
			Trace.logError(strings[7],strings[5]);
			throw new ExceptionRequestFailed();
		}
		if (!request.isValid())
		{
			Trace.logError(strings[3],strings[2]);
			throw new ExceptionRequestFailed();
		}
		// Each cast assumes the message carrying that command id is an instance of the matching
		// request class; a message with id 2 that is not an Adsap2ClearCertificatesRequest would
		// raise ClassCastException here.
		switch(request.getCommandId())
		{
		case 1:
			reply = this.handleSetCertificatesRequest(peerAddress,
					(Adsap2SetCertificatesRequest) request);
			break;

		case 2:
			reply = this.handleClearCertificatesRequest(peerAddress,
					(Adsap2ClearCertificatesRequest) request);
			break;

		case 3:
			reply = this.handlePreAuthorizeRequest(peerAddress,
					(Adsap2PreauthorizeRequest) request);
			break;

		case 4:
			reply = this.handleAuthorizeRequest(peerAddress,
					(Adsap2AuthorizeRequest) request);
			break;

		default:
			// Any other id ends here, including reply ids such as 130, and the id is appended to
			// the logged text.
			Trace.logError(strings[6],(strings[4]+request.getCommandId())+"");
			throw new ExceptionNotSupported();
		}
		return reply;
	}
	
	/**
	 * Overridable handlers: each receives the already validated and cast request plus the peer
	 * address, and its return value becomes the reply from handleRequest.
	 */
	protected Adsap2StatusReply handleSetCertificatesRequest(String peerAddress, Adsap2SetCertificatesRequest request)
	throws ExceptionRequestFailed
	{
		return Adsap2StatusReply.createSetCertificatesReply(256);
	}
	
	protected Adsap2StatusReply handleClearCertificatesRequest(String peerAddress, Adsap2ClearCertificatesRequest request)
	throws ExceptionRequestFailed
	{
		return Adsap2StatusReply.createClearCertificatesReply(256);
	}
	
	protected Adsap2PreauthorizeReply handlePreAuthorizeRequest(String peerAddress, Adsap2PreauthorizeRequest request)
	throws ExceptionRequestFailed
	{
		return Adsap2PreauthorizeReply.createPreauthorizeReply(256);
	}
	
	protected Adsap2AuthorizeReply handleAuthorizeRequest(String peerAddress, Adsap2AuthorizeRequest request)
	throws ExceptionRequestFailed
	{
		return Adsap2AuthorizeReply.createAuthorizeReply(256);
	}
	
	
	/**
	 * Log texts are built once at class load by passing each entry through both helpers below.
	 */
	private static final String[] strings={
		xorDecode(stringToCharArray("")), xorDecode(stringToCharArray("")),
		xorDecode(stringToCharArray("")), xorDecode(stringToCharArray("")),
		xorDecode(stringToCharArray("")), xorDecode(stringToCharArray("")),
		xorDecode(stringToCharArray("")), xorDecode(stringToCharArray(""))
	};
	// single-character strings get an extra XOR before decoding
	private static char[] stringToCharArray(String dat){
		char[] arr=dat.toCharArray();
		// The array is a fresh copy from toCharArray, so XORing it in place never alters the
		// source String.
		if(arr.length==1) arr[0]^=14;
		return arr;
	}
	// XOR decoding with a repeating five-value key
	private static String xorDecode(char[] dat){
		for(int i=0,n=dat.length; i<n; ++i){
			int key;
			switch(i%5){
				case 0: key=15; break;
				case 1: key=81; break;
				case 2: key=26; break;
				case 3: key=39; break;
				default:key=14;
			}
			dat[i]^=key;
		}
		// Interning makes equal decoded texts share one String instance.
		return (new String(dat)).intern();
	}
}
