/* Stand-in for Mibble (net.percederberg.mibble, not served by any registry), written from MibbleLoader's
 * calls: the type of an OBJECT-TYPE. */
package net.percederberg.mibble.snmp;

import java.util.ArrayList;

import net.percederberg.mibble.MibType;

/** An OBJECT-TYPE: its syntax, access, status, description and the OID values of its INDEX. */
public class SnmpObjectType extends MibType
{
    private final MibType m_syntax;
    private final SnmpAccess m_access;
    private final SnmpStatus m_status;
    private final String m_description;
    private final ArrayList<Object> m_index;

    public SnmpObjectType(MibType syntax, SnmpAccess access, SnmpStatus status, String description,
            ArrayList<Object> index)
    {
        m_syntax = syntax;
        m_access = access;
        m_status = status;
        m_description = description;
        m_index = index;
    }

    public MibType getSyntax()
    {
        return m_syntax;
    }

    public SnmpAccess getAccess()
    {
        return m_access;
    }

    public SnmpStatus getStatus()
    {
        return m_status;
    }

    public String getDescription()
    {
        return m_description;
    }

    public ArrayList<Object> getIndex()
    {
        return m_index;
    }
}
