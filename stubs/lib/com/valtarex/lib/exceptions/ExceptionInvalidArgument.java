/* Stand-in for the maker's library com.valtarex.lib (not served), written from the plug-in's calls. */
package com.valtarex.lib.exceptions;

/** An argument that could not be parsed or used. */
public class ExceptionInvalidArgument extends Exception
{
    public ExceptionInvalidArgument(String message)
    {
        super(message);
    }
}
