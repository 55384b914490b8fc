package com.valtarex.plugin.acs8000;

import com.valtarex.plugin.common.exception.application.ApplicationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns the ids the ACS8000 gives its ports, PDUs and outlets into the relationship ids
 * (connection paths) DSView knows its connections by: "avctRoot" for the appliance, then one
 * "&lt;A-end port&gt;,&lt;connection type&gt;,&lt;connection id&gt;" step per connection, joined by "|",
 * e.g. "avctRoot|3,avctSerial,ttyS3" or "avctRoot|4,avctSpc,pdu4|101,avctPower,1".
 */
public class Ids
{
    private static final String ROOT = "avctRoot";
    private static final String SERIAL_PREFIX = "ttyS";

    private static Ids instance = null;

    private Ids()
    {
    }

    public static Ids getInstance()
    {
        if (instance == null)
        {
            instance = new Ids();
        }
        return instance;
    }

    /**
     * @return the relationship id of a connection of the appliance: "avctRoot|&lt;port&gt;,&lt;type&gt;,&lt;id&gt;"
     */
    public String connectionPath(String port, Object type, String connectionId)
    {
        return ROOT + "|" + port + "," + type + "," + connectionId;
    }

    /**
     * @param connectionId the appliance's id of a serial port, "ttyS&lt;port&gt;"
     * @return its relationship id; any other id is returned as it is
     */
    public String convertConnectionPath(String connectionId)
    {
        if (connectionId == null || !connectionId.startsWith(SERIAL_PREFIX))
        {
            return connectionId;
        }
        return connectionPath(connectionId.substring(SERIAL_PREFIX.length()), "avctSerial", connectionId);
    }

    /**
     * @param connectedIpdus the connections of the appliance to the PDUs on the serial port
     * @return the relationship id of the socket (outlet) of a PDU
     * @throws ApplicationException when no PDU of that id is connected on the port
     */
    public String buildOutletConnectionPath(List connectedIpdus, String port, String pduNumber, String pduId, String socket)
        throws ApplicationException
    {
        for (Iterator i = connectedIpdus.iterator(); i.hasNext();)
        {
            Map connection = (Map) i.next();
            if (pduId.equals(connection.get("AvctIdentifier")))
            {
                int outletPort = Integer.parseInt(pduNumber) * 100 + Integer.parseInt(socket);
                return connectionPath(port, connection.get("AvctType"), pduId) + "|" + outletPort + ",avctPower," + socket;
            }
        }
        throw new ApplicationException("no PDU " + pduId + " on serial port " + port);
    }

    /**
     * Fills statusMap from the appliance's status response: "avctRoot" and one entry per
     * connection, keyed by relationship id; each is a map of AvctOperationalStatus,
     * avctSessionStatus and AvctPowerStatus.
     * @param unused not used
     */
    public void assembleStatusMap(Map applianceMap, Map statusMap, Object unused)
    {
        for (Iterator i = applianceMap.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry e = (Map.Entry) i.next();
            if (e.getValue() instanceof Map && ((Map) e.getValue()).containsKey("AvctOperationalStatus"))
            {
                statusMap.put(convertConnectionPath((String) e.getKey()), e.getValue());
            }
        }
    }

    /**
     * Gives the status entries of a response their relationship ids, in place.
     */
    public void fixConnectionPaths(Map rspMap)
    {
        List keys = new ArrayList(rspMap.keySet());
        for (Iterator i = keys.iterator(); i.hasNext();)
        {
            Object key = i.next();
            if (key instanceof String && rspMap.get(key) instanceof Map)
            {
                rspMap.put(convertConnectionPath((String) key), rspMap.remove(key));
            }
        }
    }

    /**
     * Gives each session of the response's AvctList the relationship id (avctId) of its port.
     */
    public void fixAvctIds(Map rspMap)
    {
        List sessions = (List) rspMap.get("AvctList");
        if (sessions == null)
        {
            return;
        }
        for (Iterator i = sessions.iterator(); i.hasNext();)
        {
            Map session = (Map) i.next();
            session.put("avctId", convertConnectionPath((String) session.get("avctId")));
        }
    }
}
