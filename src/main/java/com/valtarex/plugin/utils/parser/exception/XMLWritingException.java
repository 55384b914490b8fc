/*
 * Checked exception carrying an optional message; it has no constructor that takes a cause.
 */
package com.valtarex.plugin.utils.parser.exception;

public class XMLWritingException
extends Exception {
    public XMLWritingException() {
    }

    public XMLWritingException(String message) {
        super(message);
    }
}
