/*
 * Checked exception with an optional message; its cause constructor accepts only an Exception, not
 * any Throwable.
 */
package com.valtarex.plugin.utils.parser.exception;

public class ParserCreateException
extends Exception {
    public ParserCreateException() {
    }

    public ParserCreateException(String message) {
        super(message);
    }

    public ParserCreateException(String message, Exception ex) {
        super(message, ex);
    }
}
