/*
 * Checked exception for writing failures, built with no details, with a message, or with a message
 * and an underlying cause.
 */
package com.valtarex.plugin.utils.parser.exception;

public class AvTransWriterException
extends Exception {
    public AvTransWriterException() {
    }

    public AvTransWriterException(String message) {
        super(message);
    }

    public AvTransWriterException(String message, Throwable cause) {
        super(message, cause);
    }
}
