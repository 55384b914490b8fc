/* Stand-in for Mibble (net.percederberg.mibble, not served by any registry), written from MibbleLoader's
 * calls: alternative constraints. */
package net.percederberg.mibble.type;

import java.util.ArrayList;

/** Constraints joined by |: a value meets one of them. */
public class CompoundConstraint implements Constraint
{
    private final ArrayList<Constraint> m_constraints;

    public CompoundConstraint(ArrayList<Constraint> constraints)
    {
        m_constraints = constraints;
    }

    public ArrayList<Constraint> getConstraintList()
    {
        return m_constraints;
    }
}
