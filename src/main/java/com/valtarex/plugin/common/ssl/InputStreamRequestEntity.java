package com.valtarex.plugin.common.ssl;

import com.valtarex.plugin.common.TmpFileInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.RequestEntity;

/**
 * Request body read from a stream. When the size is not given, the stream is first
 * copied to a temporary file, so that the length is known; cleanUp() removes it.
 */
class InputStreamRequestEntity implements RequestEntity
{
    /**
     * Read once by writeRequest; when it comes from the temporary file, cleanUp() closing it also
     * removes that file.
     */
    private InputStream in;
    private long length;

    InputStreamRequestEntity(InputStream in) throws IOException
    {
        File file = File.createTempFile("upload", ".tmp");
        try (OutputStream out = new FileOutputStream(file))
        {
            in.transferTo(out);
        }
        catch (IOException ex)
        {
            // A failed copy leaves no temporary file behind before the exception goes on.
            file.delete();
            throw ex;
        }
        // Read after the try has closed the output, so every copied byte is counted.
        this.length = file.length();
        this.in = new TmpFileInputStream(file);
    }

    /**
     * The size is sent as the content length, so it must match what the stream yields.
     */
    InputStreamRequestEntity(InputStream in, long size)
    {
        this.in = in;
        this.length = size;
    }

    public boolean isRepeatable()
    {
        // writeRequest drains the stream, so the body cannot be sent a second time.
        return false;
    }

    public void writeRequest(OutputStream out) throws IOException
    {
        in.transferTo(out);
    }

    public long getContentLength()
    {
        return length;
    }

    public String getContentType()
    {
        return "application/octet-stream";
    }

    /** Closes the stream; a temporary file goes with it. */
    public void cleanUp()
    {
        try
        {
            in.close();
        }
        catch (IOException ex)
        {
            // nothing left to release
        }
    }
}
