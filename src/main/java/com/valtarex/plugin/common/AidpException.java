/*
 * Checked exception that carries an integer error code alongside its message.
 */
package com.valtarex.plugin.common;

public class AidpException extends Exception {
    private int errorCode;
    public AidpException(String message, int errorCode){
        super(message);
        this.errorCode = errorCode;
    }
    
    /**
     * This constructor leaves the error code at its default of 0.
     */
    public AidpException(String message, Throwable cause){
        super(message, cause);
    }

    public int getErrorCode() {
        return errorCode;
    }
    
    
}
