/*
 * Request message for command id 2 that must carry no fields. A reply to it counts as valid only
 * when it is non-null, has command id 130 and passes its own isValid check. Callers create it
 * through the static factory, which passes no field vector to the superclass.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;

import java.util.Vector;

public class Adsap2ClearCertificatesRequest extends Adsap2Message
{
	protected Adsap2ClearCertificatesRequest()
	{
		super(2,null);
	}
	
	protected Adsap2ClearCertificatesRequest(Vector fields)
	{
		super(2,fields);
	}
	
	public boolean isValid()
	{
		// Any field at all, even one, makes the request invalid, so only an empty message is
		// accepted.
		if (this.getNumberOfFields()>0)
		{
			Trace.logError(strings[1],strings[0]);
			return false;
		}
		
		else
			return true;
	}
	
	public boolean isReplyValid(Adsap2Message message)
	{
		Trace.logInfo(strings[7],strings[6]);
		if (message==null)
		{
			Trace.logError(strings[5],strings[3]);
			return false;
		}
		
		else
		{
			// A wrong id is rejected before the reply's own isValid runs. For example, a reply
			// with id 2 fails here and the id is logged.
			if (message.getCommandId()!=130)
			{
				Trace.logError(strings[2],(strings[4]+message.getCommandId())+"");
				return false;
			}
			else
				return message.isValid();
		}
	}
	
	/**
	 * Uses the no-field constructor, so the result satisfies isValid.
	 */
	public static Adsap2ClearCertificatesRequest createClearCertificatesRequest()
	{
		return new Adsap2ClearCertificatesRequest();
	}
	
	
	/**
	 * Log texts are built once at class load from this table by the two helpers below.
	 */
	private static final String[] strings={
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars(""))
	};
	// single-character strings get an extra XOR before decoding
	private static char[] toScrambledChars(String dat){
		char[] arr=dat.toCharArray();
		if(arr.length==1) arr[0]^=60;
		return arr;
	}
	// XOR decoding with a repeating five-value key
	private static String unscramble(char[] arr){
		for(int i=0,n=arr.length; i<n; ++i){
			int key;
			switch(i%5){
				case 0: key=51; break;
				case 1: key=36; break;
				case 2: key=88; break;
				case 3: key=99; break;
				default:key=60;
			}
			arr[i]^=key;
		}
		// Interning makes equal decoded texts share one String instance.
		return (new String(arr)).intern();
	}
}
