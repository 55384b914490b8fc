/* Stand-in for Mibble (net.percederberg.mibble, not served by any registry), written from MibbleLoader's
 * calls: a named type of a MIB module. */
package net.percederberg.mibble;

/** A named type, such as a textual convention or the SEQUENCE of a table's entry. */
public class MibTypeSymbol
{
    private final String m_name;
    MibType m_type;

    MibTypeSymbol(String name, MibType type)
    {
        m_name = name;
        m_type = type;
    }

    public String getName()
    {
        return m_name;
    }
}
