/*
 * Runs configured discovery for a single address. Where the appliance answers, one ACS8048 unit
 * comes back with configuration port 3502 and three Z connections, the first being serial port 1
 * over SSH and the third leading to a PDU with nested outlets. Where nothing answers, the list is
 * empty.
 */
package com.valtarex.plugin.acs8000;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DiscoveryTest extends PluginTestBase
{
    @Test
    public void applianceIsDiscovered() throws Exception
    {
        // The classification selects configured discovery; the address is whatever newUnit put in
        // the map.
        Map unit = newUnit();
        unit.put("AvctClassification", "avctConfiguredDiscovery");
        List units = s_addOn.getConfigManagementInterface().discovery(unit, new HashMap());
        assertEquals(1, units.size());
        Map found = (Map) units.get(0);
        assertEquals("avctACS8048", found.get("AvctType"));
        assertEquals("3502", ((Map) found.get("AvctExtendedProperties")).get("configurationPort"));
        List connections = (List) found.get("AvctZConnections");
        assertEquals(3, connections.size());
        Map serial = (Map) connections.get(0);
        assertEquals(Integer.valueOf(1), serial.get("AvctAEndPort"));
        assertEquals("ssh", ((Map) serial.get("AvctExtendedProperties")).get("connectionProtocol"));
        // The PDU at the end of the third connection carries its own Z connections, and its first
        // outlet has A-end port 101.
        Map pdu = (Map) ((Map) connections.get(2)).get("AvctZEnd");
        Map outlet = (Map) ((List) pdu.get("AvctZConnections")).get(0);
        assertEquals(Integer.valueOf(101), outlet.get("AvctAEndPort"));
    }

    @Test
    public void nothingIsFoundWhereNoApplianceAnswers() throws Exception
    {
        Map unit = newUnit();
        unit.put("AvctClassification", "avctConfiguredDiscovery");
        unit.put("AvctAddress", "127.0.0.2");
        assertEquals(0, s_addOn.getConfigManagementInterface().discovery(unit, new HashMap()).size());
    }
}
