package com.valtarex.plugin.common.ssl;

import java.io.IOException;

/**
 * Thrown when we are unable to establish a connection due to a timeout
 */
public class ConnectionTimeoutException extends IOException
{
    public ConnectionTimeoutException(String msg, Throwable cause)
    {
        super(msg);
        initCause(cause);
    }
}
