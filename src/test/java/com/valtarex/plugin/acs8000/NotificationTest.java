/*
 * Delivers notifications through s_dsview's notification service to the filters the started
 * plug-in registered, then reads the resulting events back from the repository. lastEvent takes
 * the most recently listed avctEvent, so each delivery is checked right after it is made. A trap
 * and syslog messages must become events with the expected names and arguments. A
 * server-properties notification must push a changed SSH port to an appliance page.
 */
package com.valtarex.plugin.acs8000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valtarex.plugin.common.PlugInEventHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Notifications DSView hands the plug-in's listeners. */
public class NotificationTest extends PluginTestBase
{
    /**
     * Expects at least one event to be listed; an empty list makes get throw
     * IndexOutOfBoundsException.
     */
    private static Map lastEvent()
    {
        List events = s_dsview.getRepositoryService().list("avctEvent");
        return (Map) events.get(events.size() - 1);
    }

    @Test
    public void trapAndSyslogMessageBecomeEvents() throws Exception
    {
        Map unit = enrolledUnit();
        startNmm();
        PlugInEventHandler handler = PlugInEventHandler.getInstance();

        // outletTrap supplies the serial port, PDU number, PDU id and socket bindings. The added
        // power-status binding "1" becomes the trailing "on" argument below.
        Map trap = outletTrap(unit, 352);
        ((Map) trap.get("AvctSnmpVarBindings")).put(handler.getOID("acsTrapObjectPowerStatus"), "1");
        trap.put("AvctTimeStamp", Long.valueOf(1234));
        trap.put("AvctEnterpriseId", ".1.3.6.1.4.1.10418.26.2");
        trap.put("AvctGenericId", Integer.valueOf(6));
        assertEquals(1, s_dsview.getNotificationService().deliver("avctSnmpTrapFilter", trap));
        Map event = lastEvent();
        assertEquals("Event352", event.get("AvctEventName"));
        assertEquals(unit, event.get("AvctEventUnit"));
        // The arguments follow the order serial port 4, PDU number 1, PDU id pdu4, socket 2, then
        // the status text.
        assertArrayEquals(new String[] { "4", "1", "pdu4", "2", "on" }, (String[]) event.get("AvctEventArgs"));
        assertEquals(Integer.valueOf(352), event.get("AvctSpecificId"));

        Map syslog = new HashMap();
        syslog.put("AvctUnit", unit);
        syslog.put("AvctEventId", Integer.valueOf(150));
        syslog.put("AvctTimeStamp", "Dec 11 05:00:00");
        // The text after "EVT[150]: " is split at the comma into the event arguments admin and 3.
        syslog.put("AvctMessage", "<134>acs8000-lab EVT[150]: admin,3\n");
        s_dsview.getNotificationService().deliver("avctSyslogFilter", syslog);
        event = lastEvent();
        assertEquals("Event150", event.get("AvctEventName"));
        assertArrayEquals(new String[] { "admin", "3" }, (String[]) event.get("AvctEventArgs"));

        for (int id : new int[] { 13, 152 }) // events of no mapping, with fewer fields than they may carry
        {
            // Reuses the same map and overwrites only the id and message, so the unit and
            // timestamp carry over from the first message.
            syslog.put("AvctEventId", Integer.valueOf(id));
            syslog.put("AvctMessage", "<134>acs8000-lab EVT[" + id + "]: admin,3\n");
            s_dsview.getNotificationService().deliver("avctSyslogFilter", syslog);
            assertEquals("Event" + id, lastEvent().get("AvctEventName"));
        }
    }

    @Test
    public void serverPortsArePushedWhenTheyChange() throws Exception
    {
        enrolledUnit();
        startNmm();
        Map server = s_dsview.getServer();
        // Changed from 4122, the value the finally block restores for the other tests.
        server.put("AvctSshPort", "4222");
        try
        {
            Map change = new HashMap();
            change.put("AvctClassification", "avctServerProperties");
            s_dsview.getNotificationService().deliver("avctServerPropertiesFilter", change);
            assertEquals("4222", s_appliance.getData().getValue("dsview.pushSshAndSyslogPort", "sshPort"));
        }
        finally
        {
            server.put("AvctSshPort", "4122");
        }
    }
}
