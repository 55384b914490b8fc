/* Stand-in for DSView's NMM add-on API (com.valtarex.dsview.external.nmmapi), written from the
 * plug-in's calls; it is not DSView's own code. */
package com.valtarex.dsview.external.nmmapi;

/**
 * Error reported to and by DSView. A numeric error code becomes the resource
 * key "error.&lt;code&gt;" that the screens show.
 */
public class DSViewException extends Exception
{
    private String m_messageKey;

    public DSViewException(String message)
    {
        super(message);
    }

    public DSViewException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public DSViewException(Throwable cause)
    {
        super(cause);
    }

    public DSViewException(int code)
    {
        super("DSView error " + code);
        m_messageKey = "error." + code;
    }

    /** @return the resource key of the message, or null */
    public String getMessageKey()
    {
        return m_messageKey;
    }
}
