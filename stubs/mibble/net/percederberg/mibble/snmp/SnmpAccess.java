/* Stand-in for Mibble (net.percederberg.mibble, not served by any registry), written from MibbleLoader's
 * calls: the access of an OBJECT-TYPE. */
package net.percederberg.mibble.snmp;

/** The MAX-ACCESS (or SMIv1 ACCESS) of an OBJECT-TYPE. */
public final class SnmpAccess
{
    public static final SnmpAccess NOT_ACCESSIBLE = new SnmpAccess("not-accessible");
    public static final SnmpAccess ACCESSIBLE_FOR_NOTIFY = new SnmpAccess("accessible-for-notify");
    public static final SnmpAccess READ_ONLY = new SnmpAccess("read-only");
    public static final SnmpAccess READ_WRITE = new SnmpAccess("read-write");
    public static final SnmpAccess READ_CREATE = new SnmpAccess("read-create");
    public static final SnmpAccess WRITE_ONLY = new SnmpAccess("write-only");

    private final String m_name;

    private SnmpAccess(String name)
    {
        m_name = name;
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
