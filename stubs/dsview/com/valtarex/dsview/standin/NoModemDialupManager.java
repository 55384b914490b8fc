/* Part of the DSView stand-in (not DSView's code): the dial-up manager of a DSView that has no
 * modem. It keeps the units' dial-up configurations and its pool of PPP addresses; dial-up is
 * never active, a test of a dial-up session fails, and a dial asked for is only queued: nothing
 * dials it, so its outcome comes from the host (the add-on's dialRequestComplete). */
package com.valtarex.dsview.standin;

import com.valtarex.dsview.external.nmmapi.DialupManagerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NoModemDialupManager implements DialupManagerService
{
    private final Map<Object, Map> m_configurations = new HashMap<Object, Map>();
    private final Set<String> m_freeAddresses = new LinkedHashSet<String>();
    private final Map m_serverSettings;
    private final List<Map> m_dialRequests = new ArrayList<Map>();

    /**
     * @param serverSettings AvctServerOid and the server's dial-back numbers
     *        (AvctServerDialbackAnalogNumber, AvctServerDialbackDigitalNumber)
     * @param addresses the pool of PPP addresses
     */
    public NoModemDialupManager(Map serverSettings, String[] addresses)
    {
        m_serverSettings = serverSettings;
        for (String address : addresses)
        {
            m_freeAddresses.add(address);
        }
    }

    /** @return the unit's configuration, with the server's settings and defaults for what was never set */
    public synchronized Map getDialConfiguration(Map unitMap)
    {
        Map config = new HashMap();
        config.put("AvctUnitModemMode", Integer.valueOf(0));
        config.put("AvctUnitModemType", Integer.valueOf(0));
        config.put("AvctUnitModemPPPAuth", Integer.valueOf(0));
        config.put("AvctUnitModemDialbackEnable", Boolean.FALSE);
        config.put("AvctUnitModemOtpEnable", Boolean.FALSE);
        config.put("AvctUnitModemOtpAutoRefresh", Boolean.FALSE);
        Map stored = m_configurations.get(unitMap.get("AvctOid"));
        if (stored != null)
        {
            config.putAll(stored);
        }
        config.putAll(m_serverSettings);
        return config;
    }

    public synchronized void setDialConfiguration(Map unitMap, Map configMap)
    {
        m_configurations.put(unitMap.get("AvctOid"), new HashMap(configMap));
    }

    public synchronized void addIpAddress(String ipAddress)
    {
        m_freeAddresses.add(ipAddress);
    }

    public synchronized boolean isIpAddressAvailable(String ipAddress)
    {
        return m_freeAddresses.contains(ipAddress);
    }

    /** @return a free address taken from the pool, or null */
    public synchronized String getIpAddress()
    {
        if (m_freeAddresses.isEmpty())
        {
            return null;
        }
        String address = m_freeAddresses.iterator().next();
        m_freeAddresses.remove(address);
        return address;
    }

    public Map testDialupSession(Map unitMap)
    {
        Map status = new HashMap();
        status.put("AvctDialupStatus", "avctDialupStatusFailed");
        status.put("AvctDialupFailReason", "no modem");
        return status;
    }

    public synchronized void establishDialConnection(Map unitMap)
    {
        m_dialRequests.add(unitMap);
    }

    /** @return the units whose dial was asked for */
    public synchronized List<Map> getDialRequests()
    {
        return new ArrayList<Map>(m_dialRequests);
    }

    /** @return an empty map: no dial-up session is ever open */
    public Map isDialupSessionAvailable(Map unitMap)
    {
        return new HashMap();
    }

    public boolean isDialupEnabled(Map unitMap)
    {
        return false;
    }

    public void primaryNetworkUp(Map unitMap)
    {
    }

    public synchronized boolean isDialbackEnabled(Map unitMap)
    {
        return Boolean.TRUE.equals(getDialConfiguration(unitMap).get("AvctUnitModemDialbackEnable"));
    }

    public void terminateDialupSession(Map unitMap)
    {
    }
}
