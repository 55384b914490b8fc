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
        Map unit = newUnit();
        unit.put("AvctClassification", "avctConfiguredDiscovery");
        List units = s_addOn.getConfigManagementInterface().discovery(unit, new HashMap());
        assertEquals(1, units.size());
        Map found = (Map) units.get(0);
        assertEquals("avctACS8048", found.get("AvctType"));
    }
}
