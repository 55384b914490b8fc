package com.valtarex.plugin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valtarex.dsview.standin.StandInDSView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The plug-in meets a DSView without licences. */
public class LicenseFacadeTest
{
    @Test
    public void licencesAreRefused() throws Exception
    {
        new StandInDSView().bindToCurrentThread();
        LicenseFacade facade = LicenseFacade.getInstance();

        assertFalse(facade.isLicenseTypeAvailable("avctLicenseTypePower"));

        Map serial = new HashMap();
        serial.put("AvctType", "avctSerial");
        serial.put("AvctIdentifier", "ttyS1");
        Map power = new HashMap();
        power.put("AvctType", "avctPower");
        power.put("AvctIdentifier", "pdu1");
        List connections = new ArrayList();
        connections.add(serial);
        connections.add(power);
        Map status = facade.getConnectionIdToLicensStatusMap(connections,
                LicenseFacade.SERIAL_CONECTION_FILTERING, "avctLicenseTypeDataLogging");
        assertEquals(1, status.size());
        assertEquals(LicenseFacade.LicenseStatus.DISABLED, status.get("ttyS1"));
    }
}
