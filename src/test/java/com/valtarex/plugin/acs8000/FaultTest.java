/*
 * Exercises the fault interface on an enrolled unit: status of the unit and its ports, status
 * derived from trap maps, listing and disconnecting sessions, and enabling or disabling traps.
 * Status results are maps keyed by avctRoot or by "|"-joined paths such as
 * avctRoot|4,avctSpc,pdu4|102,avctPower,2. The status and strip helpers build and trim the maps
 * compared in the trap test. trapColumn reads a trap's enabled state straight from the appliance's
 * saved pages.
 */
package com.valtarex.plugin.acs8000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valtarex.dsview.external.nmmapi.FaultManagementInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Status, sessions and trap configuration of the appliance. */
public class FaultTest extends PluginTestBase
{
    /**
     * Builds the two-entry map that stripped status entries are compared with.
     */
    private static Map status(String operational, String power)
    {
        Map status = new HashMap();
        status.put("AvctOperationalStatus", operational);
        status.put("AvctPowerStatus", power);
        return status;
    }

    @Test
    public void statusOfTheUnitAndOfConnections() throws Exception
    {
        Map unit = enrolledUnit();
        FaultManagementInterface fault = s_addOn.getFaultManagementInterface();

        Map status = fault.getStatusInformation(unit);
        assertEquals("avctResponding", ((Map) status.get("avctRoot")).get("AvctOperationalStatus"));
        Map port = (Map) status.get("avctRoot|2,avctSerial,ttyS2");
        assertEquals("avctIdle", ((Map) port.get("avctSessionStatus")).get("avctSerial"));

        // Given port names, the call returns one status string per name instead of nested maps.
        // ttyS7 must come back avctNotAvailable.
        Map connections = fault.getStatusInformation(unit, Arrays.asList("ttyS1", "ttyS2", "ttyS7"));
        assertEquals("avctResponding", connections.get("ttyS1"));
        assertEquals("avctNotResponding", connections.get("ttyS2"));
        assertEquals("avctNotAvailable", connections.get("ttyS7"));
    }

    @Test
    public void statusFromTraps() throws Exception
    {
        Map unit = enrolledUnit();
        startNmm();
        FaultManagementInterface fault = s_addOn.getFaultManagementInterface();
        // outletTrap(unit, 1), marked as a trap, must report the root not responding and off, and
        // its serial port and PDU not available with unknown power.
        Map trap = outletTrap(unit, 1);
        trap.put("AvctClassification", "avctTrap");

        Map rebooting = fault.getStatusInformation(trap);
        assertEquals(status("avctNotResponding", "avctOff"), strip((Map) rebooting.get("avctRoot")));
        assertEquals(status("avctNotAvailable", "avctUnknown"), strip((Map) rebooting.get("avctRoot|1,avctSerial,ttyS1")));
        assertEquals(status("avctNotAvailable", "avctUnknown"), strip((Map) rebooting.get("avctRoot|4,avctSpc,pdu4")));

        // Specific id 50 must mark a serial session active on the root.
        trap.put("AvctSpecificId", Integer.valueOf(50));
        Map login = (Map) fault.getStatusInformation(trap).get("avctRoot");
        assertEquals("avctActive", ((Map) login.get("avctSessionStatus")).get("avctSerial"));

        // Id 101 must turn port 4's serial entry off. Id 354 must turn outlet 2 under pdu4 off
        // while the root stays responding and on.
        trap.put("AvctSpecificId", Integer.valueOf(101));
        assertEquals(status("avctNotResponding", "avctOff"), strip((Map) fault.getStatusInformation(trap).get("avctRoot|4,avctSerial,ttyS4")));

        trap.put("AvctSpecificId", Integer.valueOf(354));
        Map outlet = fault.getStatusInformation(trap);
        assertEquals(status("avctNotResponding", "avctOff"), strip((Map) outlet.get("avctRoot|4,avctSpc,pdu4|102,avctPower,2")));
        assertEquals(status("avctResponding", "avctOn"), strip((Map) outlet.get("avctRoot")));
    }

    /**
     * Session status is dropped so that only operational and power status are compared. Removing
     * from a copy leaves the returned map unchanged.
     */
    private static Map strip(Map status)
    {
        Map copy = new HashMap(status);
        copy.remove("avctSessionStatus");
        return copy;
    }

    @Test
    public void sessionsAreListedAndDisconnected() throws Exception
    {
        Map unit = enrolledUnit();
        FaultManagementInterface fault = s_addOn.getFaultManagementInterface();
        Map target = unitNamed("db01");
        // The connection is set as the target's A connection so the session on ttyS2 can be found
        // for it.
        Map connection = connectionTo("db01");
        target.put("AvctAConnections", Arrays.asList(connection));

        List sessions = (List) fault.getSessionInformation(unit, target).get("AvctList");
        assertEquals(1, sessions.size());
        Map session = (Map) sessions.get(0);
        assertEquals("avctRoot|2,avctSerial,ttyS2", session.get("avctId"));
        // The start time is a Long in milliseconds, and it must lie within a minute of five
        // seconds before now.
        long started = ((Long) ((Map) session.get("AvctAttributes")).get("AvctStartTime")).longValue();
        assertTrue(Math.abs(System.currentTimeMillis() - 5000 - started) < 60000);

        // After the disconnect the target lists no session, while the unit asked as its own target
        // still lists one.
        fault.disconnectSession(unit, target, session);
        assertEquals(0, ((List) fault.getSessionInformation(unit, target).get("AvctList")).size());
        assertEquals(1, ((List) fault.getSessionInformation(unit, unit).get("AvctList")).size());
    }

    @Test
    public void trapsAreConfigured() throws Exception
    {
        Map unit = enrolledUnit();
        FaultManagementInterface fault = s_addOn.getFaultManagementInterface();
        List traps = fault.getConfigurableTraps(unit);
        assertEquals(3, traps.size());
        Map trap = (Map) traps.get(0);
        assertEquals(".1.3.6.1.4.1.10418.26.2", trap.get("AvctTrapConfigEnterpriseOid"));

        List changes = new ArrayList();
        changes.add(trapState("100", "AvctTrapConfigStateEnabled"));
        changes.add(trapState("150", "AvctTrapConfigStateDisabled"));
        // Only the listed traps change: event 1, which is not in the list, keeps tick.yes.
        fault.configureTraps(unit, changes);
        assertEquals("tick.yes", trapColumn("100"));
        assertEquals("tick.no", trapColumn("150"));
        assertEquals("tick.yes", trapColumn("1"));

        // The second round reverses both states, so each trap is shown going from enabled to
        // disabled and back.
        changes.clear();
        changes.add(trapState("100", "AvctTrapConfigStateDisabled"));
        changes.add(trapState("150", "AvctTrapConfigStateEnabled"));
        fault.configureTraps(unit, changes);
        assertEquals("tick.no", trapColumn("100"));
        assertEquals("tick.yes", trapColumn("150"));
    }

    private static HashMap trapState(String id, String state)
    {
        HashMap config = new HashMap();
        config.put("AvctTrapConfigUniqueId", id);
        config.put("AvctTrapConfigState", state);
        return config;
    }

    private static String trapColumn(String event) throws Exception
    {
        // The pages are saved and searched as UTF-8 text. The row search starts after the
        // eventsTable marker, so a row with the same id earlier in the text is not picked.
        String events = new String(s_appliance.getData().save(), "UTF-8");
        int row = events.indexOf("<array id=\"" + event + "\">", events.indexOf("id=\"eventsTable\""));
        // Splitting on "<value>" leaves the text before the first value in element 0, so element 3
        // is the row's third value, read up to the next "<". For event 100 after the first round,
        // that gives tick.yes.
        String[] values = events.substring(row).split("<value>");
        return values[3].substring(0, values[3].indexOf('<'));
    }
}
