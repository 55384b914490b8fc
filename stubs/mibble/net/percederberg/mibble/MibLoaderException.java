/* Stand-in for Mibble (net.percederberg.mibble, not served by any registry), written from MibbleLoader's
 * calls: a MIB that could not be loaded. */
package net.percederberg.mibble;

/** A MIB file that could not be read, with the file and the line of the error. */
public class MibLoaderException extends Exception
{
    private final MibLoaderLog m_log;

    MibLoaderException(String file, int line, String message)
    {
        super(file + ", line " + line + ": " + message);
        m_log = new MibLoaderLog(getMessage());
    }

    public MibLoaderLog getLog()
    {
        return m_log;
    }
}
