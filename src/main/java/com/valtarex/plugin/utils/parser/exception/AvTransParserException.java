/*
 * Checked exception for parsing failures, built with no details, with a message, or with a message
 * and an underlying cause.
 */
package com.valtarex.plugin.utils.parser.exception;

public class AvTransParserException
extends Exception {
    public AvTransParserException() {
    }

    public AvTransParserException(String message) {
        super(message);
    }

    public AvTransParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
