/* Stand-in for Mibble (net.percederberg.mibble, not served by any registry), written from MibbleLoader's
 * calls: a single value constraint. */
package net.percederberg.mibble.type;

/** One value allowed: a number. */
public class ValueConstraint implements Constraint
{
    private final Object m_value;

    public ValueConstraint(Object value)
    {
        m_value = value;
    }

    public Object getValue()
    {
        return m_value;
    }
}
