/* Part of the DSView stand-in (not DSView's code): registers the add-on's listeners and delivers
 * notifications to those whose filter matches. */
package com.valtarex.dsview.standin;

import com.valtarex.dsview.external.nmmapi.DSViewListener;
import com.valtarex.dsview.external.nmmapi.NotificationService;

import java.util.LinkedHashMap;
import java.util.Map;

public class StandInNotificationService implements NotificationService
{
    private final Map<String, Object[]> m_registrations = new LinkedHashMap<String, Object[]>();
    private int m_nextId = 1;

    public synchronized String register(Map filterMap, DSViewListener listener)
    {
        String id = "filter-" + m_nextId++;
        m_registrations.put(id, new Object[] { filterMap, listener });
        return id;
    }

    public synchronized void unregister(String filterId)
    {
        m_registrations.remove(filterId);
    }

    /** @return the filters registered, by id */
    public synchronized Map<String, Map> getFilters()
    {
        Map<String, Map> filters = new LinkedHashMap<String, Map>();
        for (Map.Entry<String, Object[]> e : m_registrations.entrySet())
        {
            filters.put(e.getKey(), (Map) e.getValue()[0]);
        }
        return filters;
    }

    /**
     * Delivers a notification to the listeners registered with a filter of the given
     * classification ("avctSnmpTrapFilter", "avctSyslogFilter", "avctServerPropertiesFilter").
     * @return the number of listeners reached
     */
    public int deliver(String filterClassification, Map notificationMap)
    {
        Object[][] registrations;
        synchronized (this)
        {
            registrations = m_registrations.values().toArray(new Object[0][]);
        }
        int count = 0;
        for (Object[] registration : registrations)
        {
            if (filterClassification.equals(((Map) registration[0]).get("AvctClassification")))
            {
                ((DSViewListener) registration[1]).notification(notificationMap);
                count++;
            }
        }
        return count;
    }
}
