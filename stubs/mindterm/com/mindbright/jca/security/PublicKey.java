/* Stand-in for MindTerm (com.mindbright, not served): only what the plug-in's MindtermUtil and
 * Base64 callers use, written from those calls on top of java.security. */
package com.mindbright.jca.security;

public interface PublicKey extends java.security.PublicKey
{
}
