/* Part of the DSView stand-in (not DSView's code): DSView's database of units, connections,
 * events and server properties, kept in memory. */
package com.valtarex.dsview.standin;

import com.valtarex.dsview.external.nmmapi.RepositoryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Elements are maps with AvctClassification and AvctOid. A connection refers to its ends
 * (AvctAEnd, AvctZEnd) by small unit maps that carry the unit's AvctOid.
 */
public class InMemoryRepository implements RepositoryService
{
    private final List<Map> m_elements = new ArrayList<Map>();
    private long m_nextOid = 1000;

    /** Adds an element, giving it an AvctOid when it has none. @return the stored element */
    public synchronized Map add(Map elementMap)
    {
        Map element = new HashMap(elementMap);
        if (element.get("AvctOid") == null || Long.valueOf(0).equals(element.get("AvctOid")))
        {
            element.put("AvctOid", Long.valueOf(m_nextOid++));
        }
        m_elements.add(element);
        return element;
    }

    /** @return the stored elements of a classification (live maps) */
    public synchronized List<Map> list(String classification)
    {
        List<Map> list = new ArrayList<Map>();
        for (Map element : m_elements)
        {
            if (classification.equals(element.get("AvctClassification")))
            {
                list.add(element);
            }
        }
        return list;
    }

    /** @return the stored element with the oid, or null */
    public synchronized Map find(Object oid)
    {
        for (Map element : m_elements)
        {
            if (element.get("AvctOid").equals(oid))
            {
                return element;
            }
        }
        return null;
    }

    /**
     * Stores the unit of a discovery map with the connections in its AvctZConnections
     * (and their targets, recursively), replacing the unit's earlier connections. A new unit
     * is managed by this server (AvctServerOid).
     */
    public synchronized void updateTopology(Map unitMap, Map propertiesMap)
    {
        Map unit = findUnit(unitMap);
        if (unit == null)
        {
            unit = add(attributes(unitMap));
            if (!list("avctServerProperties").isEmpty())
            {
                unit.put("AvctServerOid", list("avctServerProperties").get(0).get("AvctOid"));
            }
        }
        else
        {
            mergeInto(unit, attributes(unitMap));
        }
        storeConnections(unit, (List) unitMap.get("AvctZConnections"), propertiesMap);
    }

    private Map findUnit(Map unitMap)
    {
        Object oid = unitMap.get("AvctOid");
        for (Map element : list("avctUnit"))
        {
            if (oid != null && !Long.valueOf(0).equals(oid) ? oid.equals(element.get("AvctOid"))
                    : unitMap.get("AvctAddress") != null && unitMap.get("AvctAddress").equals(element.get("AvctAddress")))
            {
                return element;
            }
        }
        return null;
    }

    /** A connection that stays (same identifier) keeps its target unit. */
    private void storeConnections(Map unit, List connections, Map propertiesMap)
    {
        List<Map> targets = new ArrayList<Map>();
        Map<Object, Map> targetsByIdentifier = new HashMap<Object, Map>();
        for (Iterator<Map> i = m_elements.iterator(); i.hasNext();)
        {
            Map element = i.next();
            if ("avctConnection".equals(element.get("AvctClassification"))
                    && unit.get("AvctOid").equals(((Map) element.get("AvctAEnd")).get("AvctOid")))
            {
                targets.add((Map) element.get("AvctZEnd"));
                targetsByIdentifier.put(element.get("AvctIdentifier"), (Map) element.get("AvctZEnd"));
                i.remove();
            }
        }
        if (connections != null)
        {
            for (Object o : connections)
            {
                Map connectionMap = (Map) o;
                Map connection = attributes(connectionMap);
                connection.put("AvctClassification", "avctConnection");
                connection.remove("AvctOid");
                connection.put("AvctAEnd", reference(unit));
                Map zEnd = (Map) connectionMap.get("AvctZEnd");
                if (zEnd != null)
                {
                    Map target = findTarget(zEnd, propertiesMap);
                    Map kept = targetsByIdentifier.get(connectionMap.get("AvctIdentifier"));
                    if (target == null && kept != null)
                    {
                        target = find(kept.get("AvctOid"));
                        if (target != null)
                        {
                            mergeInto(target, attributes(zEnd));
                        }
                    }
                    if (target == null)
                    {
                        target = attributes(zEnd);
                        target.put("AvctClassification", "avctUnit");
                        target.remove("AvctOid");
                        target = add(target);
                    }
                    connection.put("AvctZEnd", reference(target));
                    if (zEnd.get("AvctZConnections") != null)
                    {
                        storeConnections(target, (List) zEnd.get("AvctZConnections"), propertiesMap);
                    }
                }
                add(connection);
            }
        }
        if (Boolean.TRUE.equals(propertiesMap.get("AvctDeleteUnitsNoConnections")))
        {
            for (Map target : targets)
            {
                if (target != null && getConnectionsOf(target.get("AvctOid")).isEmpty())
                {
                    m_elements.remove(find(target.get("AvctOid")));
                }
            }
        }
    }

    private Map findTarget(Map zEnd, Map propertiesMap)
    {
        Map target = find(zEnd.get("AvctOid"));
        if (target != null)
        {
            return target;
        }
        if (Boolean.TRUE.equals(propertiesMap.get("AvctMergeUnitsByName")) && zEnd.get("AvctName") != null)
        {
            for (Map element : list("avctUnit"))
            {
                if (zEnd.get("AvctName").equals(element.get("AvctName")) && element.get("AvctAddress") == null)
                {
                    return element;
                }
            }
        }
        return null;
    }

    private List<Map> getConnectionsOf(Object oid)
    {
        List<Map> connections = new ArrayList<Map>();
        for (Map element : list("avctConnection"))
        {
            if (oid.equals(((Map) element.get("AvctAEnd")).get("AvctOid"))
                    || element.get("AvctZEnd") != null && oid.equals(((Map) element.get("AvctZEnd")).get("AvctOid")))
            {
                connections.add(element);
            }
        }
        return connections;
    }

    private static Map attributes(Map map)
    {
        Map attributes = new HashMap(map);
        attributes.remove("AvctZConnections");
        return attributes;
    }

    private static Map reference(Map unit)
    {
        Map reference = new HashMap();
        for (String key : new String[] { "AvctClassification", "AvctOid", "AvctName", "AvctType", "AvctAddress" })
        {
            if (unit.get(key) != null)
            {
                reference.put(key, unit.get(key));
            }
        }
        return reference;
    }

    private static void mergeInto(Map element, Map changes)
    {
        for (Object o : changes.entrySet())
        {
            Map.Entry e = (Map.Entry) o;
            if ("AvctExtendedProperties".equals(e.getKey()) && element.get(e.getKey()) instanceof Map && e.getValue() instanceof Map)
            {
                Map merged = new HashMap((Map) element.get(e.getKey()));
                merged.putAll((Map) e.getValue());
                element.put(e.getKey(), merged);
            }
            else if (!"AvctOid".equals(e.getKey()))
            {
                element.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Answers an avctQueryFilter: the elements of AvctQueryClassification whose attributes
     * equal those of AvctQueryAttributes; a map attribute names a unit by AvctOid or AvctAddress.
     * A connection's ends come with the units' current attributes.
     */
    public synchronized List getElements(Map queryMap)
    {
        Map attributes = (Map) queryMap.get("AvctQueryAttributes");
        List result = new ArrayList();
        for (Map element : list((String) queryMap.get("AvctQueryClassification")))
        {
            if (matches(element, attributes))
            {
                Map copy = new HashMap(element);
                for (String end : new String[] { "AvctAEnd", "AvctZEnd" })
                {
                    Map unit = copy.get(end) == null ? null : find(((Map) copy.get(end)).get("AvctOid"));
                    if (unit != null)
                    {
                        copy.put(end, reference(unit));
                    }
                }
                result.add(copy);
            }
        }
        return result;
    }

    private static boolean matches(Map element, Map attributes)
    {
        if (attributes == null)
        {
            return true;
        }
        for (Object o : attributes.entrySet())
        {
            Map.Entry e = (Map.Entry) o;
            Object value = element.get(e.getKey());
            if (e.getValue() instanceof Map)
            {
                Map filter = (Map) e.getValue();
                String key = filter.get("AvctOid") != null ? "AvctOid" : "AvctAddress";
                if (!(value instanceof Map) || filter.get(key) == null || !filter.get(key).equals(((Map) value).get(key)))
                {
                    return false;
                }
            }
            else if (e.getValue() == null ? value != null : !e.getValue().equals(value))
            {
                return false;
            }
        }
        return true;
    }

    public synchronized void updateElement(Map elementMap)
    {
        Map element = find(elementMap.get("AvctOid"));
        if (element == null)
        {
            throw new IllegalArgumentException("no element with oid " + elementMap.get("AvctOid"));
        }
        mergeInto(element, elementMap);
    }

    public synchronized void addElement(Map elementMap)
    {
        add(elementMap);
    }

    /** @return the unit's IP-change token and this server's IP-change settings */
    public synchronized Map getApplianceIPChangeInfo(Map elementMap)
    {
        Map unit = find(elementMap.get("avctUnitOid"));
        Map server = list("avctServerProperties").get(0);
        Map info = new HashMap();
        String token = (String) unit.get("avctUnitIPChangePendingToken");
        if (token == null)
        {
            token = UUID.randomUUID().toString();
            unit.put("avctUnitIPChangePendingToken", token);
        }
        info.put("avctUnitIPChangeToken", token);
        info.put("avctUnitOid", unit.get("AvctOid"));
        info.put("avctIPChangeServerType", "primary");
        info.put("avctIPChangeServerIPList", server.get("AvctAddress"));
        return info;
    }

    /** Records that the unit holds the token. */
    public synchronized void updateApplianceIPchangeToken(Map elementMap)
    {
        find(elementMap.get("avctUnitOid")).put("avctUnitIPChangeToken", elementMap.get("avctUnitIPChangeToken"));
    }
}
