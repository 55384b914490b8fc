/* Stand-in for MindTerm (com.mindbright, not served): only what the plug-in's MindtermUtil and
 * Base64 callers use, written from those calls on top of java.security. */
package com.mindbright.ssh2;

public class SSH2Exception extends Exception
{
    public SSH2Exception(String message)
    {
        super(message);
    }
}
