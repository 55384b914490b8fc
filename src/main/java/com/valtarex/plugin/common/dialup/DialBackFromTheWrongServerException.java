package com.valtarex.plugin.common.dialup;

import java.io.IOException;

/**
 * The plug-in uses this exception when determining that it is receiving dial-back from
 * a different DSView server than it is configured to do so. 
 * 
 */
public class DialBackFromTheWrongServerException extends IOException{

	/**
	 * Constructs a new DialBackFromTheWrongServerException with the given string
	 * message.
	 * @param message The exception message.
	 */
	public DialBackFromTheWrongServerException(final String message) {
		super(message);
	}
}
