/*
 * Checked exception with a message and cause, which AvTransParser rethrows as
 * AvTransParserException.
 */
package com.valtarex.plugin.utils.parser.exception;

public class ParseException
extends Exception {
    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
