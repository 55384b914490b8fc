package com.valtarex.plugin.common.ssl;

/**
 * Thrown when the appliance does not answer in time
 */
public class TimeoutException extends Exception
{
    public TimeoutException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
