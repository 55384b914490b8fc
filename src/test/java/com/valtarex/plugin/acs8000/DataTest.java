/*
 * Reads data of an enrolled unit through the configuration interface: the unit's indicator flags
 * and firmware versions, then extended power data for a PDU and for one of its outlets. Indicators
 * asked for with a trap map must come back empty. Outlet data is asked for through a copy of the
 * unit whose Z connections reach the PDU.
 */
package com.valtarex.plugin.acs8000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valtarex.dsview.external.nmmapi.ConfigManagementInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Indicators, versions and power data of an enrolled appliance. */
public class DataTest extends PluginTestBase
{
    @Test
    public void indicatorsAndVersions() throws Exception
    {
        Map unit = enrolledUnit();
        ConfigManagementInterface config = s_addOn.getConfigManagementInterface();

        Map indicators = (Map) config.getIndicators(unit).get("avctRoot");
        assertEquals("0", indicators.get("AvctNameChange"));
        assertEquals("0", indicators.get("avctTopologyChange"));
        Map trap = new HashMap();
        trap.put("AvctClassification", "avctTrap");
        // A trap with specific id 50 must produce no indicator entries at all, not even avctRoot.
        trap.put("AvctSpecificId", Integer.valueOf(50));
        assertTrue(config.getIndicators(trap).isEmpty());

        Map versions = (Map) config.getData(unit, unit, Arrays.asList("AvctVersions")).get("AvctVersions");
        assertEquals("3.1.0.8", versions.get("AvctVersionApp"));
        assertEquals("2013.07", versions.get("AvctVersionBoot"));
    }

    @Test
    public void powerDataOfAPduAndAnOutlet() throws Exception
    {
        Map unit = enrolledUnit();
        ConfigManagementInterface config = s_addOn.getConfigManagementInterface();
        Map pdu = unitNamed("pdu-rack1");
        // With the cascade-device category, the extended data must hold the PDU model and a phase
        // list whose first entry is L1.
        pdu.put("AvctCategory", new ArrayList(Arrays.asList("avctCategoryCascadeDevice")));

        Map data = config.getExtendedData(unit, pdu, new HashMap());
        assertEquals("PM8-20A", ((Map) data.get("AvctDataPropertyInfo")).get("AvctPduModel"));
        List phases = (List) ((Map) data.get("AvctPowerInfo")).get("AvctPhases");
        assertEquals("L1", ((Map) phases.get(0)).get("AvctPhase"));

        Map outlet = null;
        // Scans every repository connection for the power connection with identifier 1 and copies
        // the object at its Z end, so the outlet map can be changed without touching the stored
        // one. If several match, the last wins; if none matches, outlet stays null and the put
        // below throws.
        for (Map connection : s_dsview.getRepositoryService().list("avctConnection"))
        {
            if ("avctPower".equals(connection.get("AvctType")) && "1".equals(connection.get("AvctIdentifier")))
            {
                outlet = new HashMap(s_dsview.getRepositoryService().find(((Map) connection.get("AvctZEnd")).get("AvctOid")));
            }
        }
        outlet.put("AvctCategory", new ArrayList(Arrays.asList("avctCategoryTargetDevice")));
        // The unit is copied before its Z connections are replaced, so the enrolled unit map stays
        // unchanged.
        Map controller = new HashMap(unit);
        controller.put("AvctZConnections", Arrays.asList(connectionTo("pdu-rack1")));
        data = config.getExtendedData(controller, outlet, new HashMap());
        assertEquals("0.8", ((Map) data.get("AvctPowerInfo")).get("AvctCurrent"));
    }
}
