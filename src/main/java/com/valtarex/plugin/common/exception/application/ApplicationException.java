package com.valtarex.plugin.common.exception.application;

/**
 * A failure of the plug-in's own processing (settings, parsing), which the
 * callers report to DSView as a DSViewException.
 */
public class ApplicationException extends Exception {

	public ApplicationException(String message) {
		super(message);
	}

	public ApplicationException(Throwable cause) {
		super(cause);
	}

	public ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
