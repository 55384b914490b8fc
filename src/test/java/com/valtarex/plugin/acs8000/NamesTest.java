/*
 * Pushes new names for a serial port, a PDU outlet and a port the appliance lacks through
 * pushNames on the enrolled unit. It checks the result for each path, the appliance's saved pages
 * and the unit name in the database. The finally block pushes the old names back, so later tests
 * that share the one appliance find them unchanged.
 */
package com.valtarex.plugin.acs8000;

import static org.junit.Assert.assertEquals;


import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Names of serial ports and outlets pushed from DSView to the appliance. */
public class NamesTest extends PluginTestBase
{
    private static final String SERIAL = "avctRoot|2,avctSerial,ttyS2";
    private static final String OUTLET = "avctRoot|4,avctSpc,pdu4|102,avctPower,2";
    /**
     * The appliance has no ttyS9, so the push of this path reports avctFailed while the other two
     * succeed.
     */
    private static final String MISSING = "avctRoot|9,avctSerial,ttyS9";

    @Test
    public void namesArePushedWithTheirResults() throws Exception
    {
        Map unit = enrolledUnit();
        Map names = new HashMap();
        names.put(SERIAL, "db01-new");
        names.put(OUTLET, "lamp");
        names.put(MISSING, "nobody");
        try
        {
            Map results = s_addOn.getConfigManagementInterface().pushNames(unit, names);
            assertEquals("avctSuccess", results.get(SERIAL));
            assertEquals("avctSuccess", results.get(OUTLET));
            assertEquals("avctFailed", results.get(MISSING));

            String discovery = new String(s_appliance.getData().save(), "UTF-8");
            assertEquals(true, discovery.contains("<value>db01-new</value>") && discovery.contains("<value>lamp</value>"));
            assertEquals("db01-new", unitNamed("db01-new").get("AvctName"));
        }
        finally
        {
            // The restore runs even when an assertion fails; MISSING is left out because it never
            // took a name.
            names.clear();
            names.put(SERIAL, "db01");
            names.put(OUTLET, "outlet2");
            s_addOn.getConfigManagementInterface().pushNames(unit, names);
        }
    }
}
