/* Stand-in for Mibble (net.percederberg.mibble, not served by any registry), written from MibbleLoader's
 * calls: the type OCTET STRING. */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;

/** OCTET STRING and the types based on it. */
public class StringType extends MibType
{
    /** @return the constraint, or null */
    public Constraint getConstraint()
    {
        return m_constraint;
    }
}
