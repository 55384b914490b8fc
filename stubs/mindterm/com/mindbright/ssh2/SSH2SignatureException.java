/* Stand-in for MindTerm (com.mindbright, not served): only what the plug-in's MindtermUtil and
 * Base64 callers use, written from those calls on top of java.security. */
package com.mindbright.ssh2;

public class SSH2SignatureException extends SSH2Exception
{
    public SSH2SignatureException(String message)
    {
        super(message);
    }
}
