/* Stand-in for the maker's library com.valtarex.lib (not served), written from the plug-in's calls. */
package com.valtarex.lib.debug;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Protocol tracing, written to java.util.logging under "com.valtarex.lib.trace": errors at WARNING, the rest at FINER. */
public class Trace
{
    private static final Logger s_logger = Logger.getLogger("com.valtarex.lib.trace");

    /** Writes the trace, all of it, to the named file, or to the console when the name is null. */
    public static void startLogging(String fileName) throws IOException
    {
        Handler handler = fileName == null ? new ConsoleHandler() : new FileHandler(fileName);
        handler.setLevel(Level.ALL);
        s_logger.addHandler(handler);
        s_logger.setUseParentHandlers(false);
        s_logger.setLevel(Level.ALL);
    }

    public static void logInfo(String category, String message)
    {
        s_logger.finer(category + ": " + message);
    }

    public static void logError(String category, String message)
    {
        s_logger.warning(category + ": " + message);
    }

    public static void logError(String category, String message, Throwable ex)
    {
        s_logger.log(Level.WARNING, category + ": " + message, ex);
    }
}
