/* Stand-in for Mibble (net.percederberg.mibble, not served by any registry), written from MibbleLoader's
 * calls: the status of an OBJECT-TYPE. */
package net.percederberg.mibble.snmp;

/** The STATUS of an OBJECT-TYPE: SMIv2's current, deprecated, obsolete, and SMIv1's mandatory, optional. */
public final class SnmpStatus
{
    public static final SnmpStatus CURRENT = new SnmpStatus("current");
    public static final SnmpStatus DEPRECATED = new SnmpStatus("deprecated");
    public static final SnmpStatus OBSOLETE = new SnmpStatus("obsolete");
    public static final SnmpStatus MANDATORY = new SnmpStatus("mandatory");
    public static final SnmpStatus OPTIONAL = new SnmpStatus("optional");

    private final String m_name;

    private SnmpStatus(String name)
    {
        m_name = name;
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
