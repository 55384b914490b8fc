/* Stand-in for Mibble (net.percederberg.mibble, not served by any registry), written from MibbleLoader's
 * calls: a named value of a MIB module, or a named number of a type. */
package net.percederberg.mibble;

/** A named value: its module, its type, and its value (an ObjectIdentifierValue or a number). */
public class MibValueSymbol
{
    private final String m_name;
    private final Mib m_mib;
    MibType m_type;
    Object m_value;

    MibValueSymbol(String name, Mib mib, MibType type, Object value)
    {
        m_name = name;
        m_mib = mib;
        m_type = type;
        m_value = value;
    }

    public String getName()
    {
        return m_name;
    }

    public Mib getMib()
    {
        return m_mib;
    }

    public MibType getType()
    {
        return m_type;
    }

    public Object getValue()
    {
        return m_value;
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
