/* Stand-in for Mibble (net.percederberg.mibble, not served by any registry), written from MibbleLoader's
 * calls: an OID value. */
package net.percederberg.mibble.value;

/** An OID value: its last sub identifier, and the value of the OID above it (null at a root). */
public class ObjectIdentifierValue
{
    private final ObjectIdentifierValue m_parent;
    private final int m_value;

    public ObjectIdentifierValue(ObjectIdentifierValue parent, int value)
    {
        m_parent = parent;
        m_value = value;
    }

    public ObjectIdentifierValue getParent()
    {
        return m_parent;
    }

    public int getValue()
    {
        return m_value;
    }

    @Override
    public String toString()
    {
        return m_parent == null ? "" + m_value : m_parent + "." + m_value;
    }
}
