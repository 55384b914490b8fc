/* Stand-in for the maker's library com.valtarex.lib (not served), written from the plug-in's calls. */
package com.valtarex.lib.debug;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Protocol tracing, written to java.util.logging under "com.valtarex.lib.trace" (FINE and finer). */
public class Trace
{
    private static final Logger s_logger = Logger.getLogger("com.valtarex.lib.trace");

    public static void logInfo(String category, String message)
    {
        s_logger.finer(category + ": " + message);
    }

    public static void logError(String category, String message)
    {
        s_logger.fine(category + ": " + message);
    }

    public static void logError(String category, String message, Throwable ex)
    {
        s_logger.log(Level.FINE, category + ": " + message, ex);
    }
}
