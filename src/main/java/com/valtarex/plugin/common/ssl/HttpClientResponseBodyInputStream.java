package com.valtarex.plugin.common.ssl;

import java.io.FilterInputStream;
import java.io.IOException;

import org.apache.commons.httpclient.HttpMethod;

/**
 * The body of a response, read while the HTTP connection is held; closing the
 * stream releases the connection.
 */
class HttpClientResponseBodyInputStream extends FilterInputStream
{
    private HttpMethod method;

    HttpClientResponseBodyInputStream(HttpMethod method) throws IOException
    {
        super(method.getResponseBodyAsStream());
        this.method = method;
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            super.close();
        }
        finally
        {
            if (method != null)
            {
                method.releaseConnection();
                method = null;
            }
        }
    }
}
