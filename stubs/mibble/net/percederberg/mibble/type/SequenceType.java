/* Stand-in for Mibble (net.percederberg.mibble, not served by any registry), written from MibbleLoader's
 * calls: the type SEQUENCE { ... }. */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;

/** SEQUENCE { ... }, the type of a table's entry. */
public class SequenceType extends MibType
{
}
