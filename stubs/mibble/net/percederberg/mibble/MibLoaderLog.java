/* Stand-in for Mibble (net.percederberg.mibble, not served by any registry), written from MibbleLoader's
 * calls: the log of a failed load. */
package net.percederberg.mibble;

import java.io.PrintWriter;

/** The error of a failed load, naming the file and the line. */
public class MibLoaderLog
{
    /**
     * This log holds a single error, while Mibble's log keeps every error and warning found during
     * a load.
     */
    private final String m_error;

    MibLoaderLog(String error)
    {
        m_error = error;
    }

    public void printTo(PrintWriter out)
    {
        out.println("Error: in " + m_error);
    }
}
