/* Stand-in for the maker's library com.valtarex.lib (not served), written from the plug-in's calls. */
package com.valtarex.lib.exceptions;

/** A request could not be carried out; the reason has been traced. */
public class ExceptionRequestFailed extends RuntimeException
{
    public ExceptionRequestFailed()
    {
    }
}
