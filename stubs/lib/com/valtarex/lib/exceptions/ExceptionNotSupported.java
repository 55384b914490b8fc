/* Stand-in for the maker's library com.valtarex.lib (not served), written from the plug-in's calls. */
package com.valtarex.lib.exceptions;

/** A request or message of a kind that is not supported. */
public class ExceptionNotSupported extends RuntimeException
{
    public ExceptionNotSupported()
    {
    }
}
