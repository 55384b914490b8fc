/* Stand-in for Mibble (net.percederberg.mibble, not served by any registry), written from MibbleLoader's
 * calls: the type SEQUENCE OF. */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;

/** SEQUENCE OF, the type of a table. */
public class SequenceOfType extends MibType
{
    /** @return the constraint, or null */
    public Constraint getConstraint()
    {
        return m_constraint;
    }
}
