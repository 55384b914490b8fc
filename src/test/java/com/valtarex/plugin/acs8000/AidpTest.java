package com.valtarex.plugin.acs8000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.valtarex.plugin.common.AidpException;
import com.valtarex.plugin.common.AidpHelper;
import com.valtarex.plugin.common.AidpHelper.Mode;
import com.valtarex.protocols.aidp.AidpDiscoverInfo;
import com.valtarex.standin.appliance.AidpResponder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** AIDP between the plug-in and the appliance stand-in. */
public class AidpTest extends PluginTestBase
{
    private static final String MAC = "00:e0:86:12:34:56";

    @Test
    public void applianceIsDiscoveredWithItsModel() throws Exception
    {
        List list = AidpHelper.discover("127.0.0.1", "255.0.0.0", "avctACS8048");
        assertEquals(1, list.size());
        AidpDiscoverInfo info = (AidpDiscoverInfo) list.get(0);
        assertEquals(83, info.getModel());
        assertEquals(MAC, info.getMacAddress().getString());
        assertEquals("127.0.0.1", info.getIpAddress().toString());
    }

    @Test
    public void staticAddressIsTestedAndSet() throws Exception
    {
        AidpResponder aidp = s_appliance.getAidp();
        try
        {
            AidpHelper.testIpConfiguration(null, 83, MAC, "127.0.0.9", "255.0.0.0", "", Mode.STATIC);
            assertNull(AidpHelper.setIpConfiguration(null, 83, MAC, "127.0.0.9", "255.0.0.0", "127.0.0.254", Mode.STATIC));
            assertEquals("127.0.0.9", aidp.get("address"));
            assertEquals("127.0.0.254", aidp.get("gateway"));
        }
        finally
        {
            AidpHelper.setIpConfiguration(null, 83, MAC, "127.0.0.1", "255.0.0.0", "", Mode.STATIC);
        }
        try
        {
            AidpHelper.testIpConfiguration(null, 83, MAC, "127.0.0.5", "255.0.0.0", "", Mode.STATIC);
            fail("an address in use was accepted");
        }
        catch (AidpException ex)
        {
            assertEquals(AidpHelper.IP_ADDRESS_ALREADY_EXISTS, ex.getErrorCode());
        }
        assertEquals("127.0.0.1", aidp.get("address"));
    }

    @Test
    public void rangeDiscoveryReturnsTheUnit() throws Exception
    {
        Map range = new HashMap();
        range.put("AvctClassification", "avctRangeDiscovery");
        range.put("AvctDiscoverIpv6Network", "::");
        range.put("AvctDiscoverIpv6Bits", "0");
        range.put("AvctDiscoverIpv6Level", "AvctDiscoverIpv6LinkLocal");
        List units = s_addOn.getConfigManagementInterface().discoveryByRange(range, new HashMap());
        assertEquals(1, units.size());
        Map unit = (Map) units.get(0);
        assertEquals("avctACS8048", unit.get("AvctType"));
        assertEquals("0:0:0:0:0:0:0:1", unit.get("AvctAddress"));
    }
}
