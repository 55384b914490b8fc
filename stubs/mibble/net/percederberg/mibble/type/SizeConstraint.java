/* Stand-in for Mibble (net.percederberg.mibble, not served by any registry), written from MibbleLoader's
 * calls: a SIZE constraint. */
package net.percederberg.mibble.type;

import java.util.ArrayList;

/** SIZE (...): the lengths allowed, each a ValueConstraint or a ValueRangeConstraint. */
public class SizeConstraint implements Constraint
{
    private final ArrayList<Constraint> m_values;

    public SizeConstraint(ArrayList<Constraint> values)
    {
        m_values = values;
    }

    public ArrayList<Constraint> getValues()
    {
        return m_values;
    }
}
