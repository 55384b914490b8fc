package com.valtarex.protocols.aidp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;

import org.junit.Test;

public class AidpDiscoverInfoTest
{
    @Test
    public void addressesAreParsedAndPrinted() throws Exception
    {
        AidpDiscoverInfo info = new AidpDiscoverInfo(78, new MacAddress("00-E0-86-0A-0B-0C"),
                new IpAddress("192.168.1.20"), new IpAddress("255.255.255.0"), new IpAddress("::"),
                "acs", 64, AidpDiscoverInfo.MODE_STATIC_IPV4 | AidpDiscoverInfo.MODE_DYNAMIC_IPV6);

        assertEquals("00:e0:86:0a:0b:0c", info.getMacAddress().getString());
        assertEquals("192.168.1.20", info.getIpAddress().toString());
        assertEquals(new IpAddress("0:0:0:0:0:0:0:0"), info.getGateway());
        assertTrue(info.isStaticIpv4Supported() && info.isDyanmicIpv6Supported());
        assertFalse(info.isDyanmicIpv4Supported());
    }
}
