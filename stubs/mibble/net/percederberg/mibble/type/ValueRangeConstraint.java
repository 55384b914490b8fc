/* Stand-in for Mibble (net.percederberg.mibble, not served by any registry), written from MibbleLoader's
 * calls: a range constraint. */
package net.percederberg.mibble.type;

/** lower..upper: each bound a number, or MIN or MAX. */
public class ValueRangeConstraint implements Constraint
{
    private final Object m_lower;
    private final Object m_upper;

    public ValueRangeConstraint(Object lower, Object upper)
    {
        m_lower = lower;
        m_upper = upper;
    }

    public Object getLowerBound()
    {
        return m_lower;
    }

    public Object getUpperBound()
    {
        return m_upper;
    }
}
