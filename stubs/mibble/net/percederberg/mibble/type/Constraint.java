/* Stand-in for Mibble (net.percederberg.mibble, not served by any registry), written from MibbleLoader's
 * calls: a constraint of a type. */
package net.percederberg.mibble.type;

/** A constraint of a type: a value, a range of values, a SIZE, or alternatives of them. */
public interface Constraint
{
}
