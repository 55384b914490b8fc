package com.valtarex.plugin.acs8000;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** AIDP between the plug-in and the appliance stand-in. */
public class AidpTest extends PluginTestBase
{
    @Test
    public void rangeDiscoveryReturnsTheUnit() throws Exception
    {
        Map range = new HashMap();
        range.put("AvctClassification", "avctRangeDiscovery");
        range.put("AvctDiscoverIpv6Network", "::");
        range.put("AvctDiscoverIpv6Bits", "0");
        range.put("AvctDiscoverIpv6Level", "AvctDiscoverIpv6LinkLocal");
        // The second map is passed empty, so only the range map carries the discovery settings.
        List units = s_addOn.getConfigManagementInterface().discoveryByRange(range, new HashMap());
        assertEquals(1, units.size());
        Map unit = (Map) units.get(0);
        assertEquals("avctACS8048", unit.get("AvctType"));
        assertEquals("0:0:0:0:0:0:0:1", unit.get("AvctAddress"));

        // The served address is saved before it is overwritten so that the finally block can
        // restore it even when the assertion fails, leaving later tests the original value.
        String served = s_appliance.getAidp().get("address6");
        s_appliance.getAidp().set("address6", "0.0.0.0"); // an appliance with no address yet
        try
        {
            assertEquals(0, s_addOn.getConfigManagementInterface().discoveryByRange(range, new HashMap()).size());
        }
        finally
        {
            s_appliance.getAidp().set("address6", served);
        }
    }
}
