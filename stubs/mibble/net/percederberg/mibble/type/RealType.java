/* Stand-in for Mibble (net.percederberg.mibble, not served by any registry), written from MibbleLoader's
 * calls: the type REAL. */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;

/** REAL. */
public class RealType extends MibType
{
}
