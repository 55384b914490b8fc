/*
 * Takes the plug-in's lifecycle interface through start, stop, upgrade and start again. It polls
 * the operational status after each step, because that status reaches its new value only after a
 * delay. A second test starts a plug-in built with a null server interface and expects it to
 * settle inactive.
 */
package com.valtarex.plugin.acs8000;

import static org.junit.Assert.assertEquals;

import com.valtarex.dsview.external.nmmapi.NmmManagementInterface;
import com.valtarex.plugin.common.utils.DSViewHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

public class NmmLifeCycleTest extends PluginTestBase
{
    /**
     * Polls up to 100 times at 50 ms each, about 5 s. The loop always runs at least once because
     * current starts null. A timeout therefore shows the last status read in the assertion message
     * instead of hanging.
     */
    private static String waitFor(NmmManagementInterface nmm, String status) throws InterruptedException
    {
        String current = null;
        for (int i = 0; i < 100 && !status.equals(current); i++)
        {
            Thread.sleep(50);
            current = (String) nmm.getOperationalStatus().get("AvctNmmOperationalStatus");
        }
        return current;
    }

    @Test
    public void startStopAndUpgrade() throws Exception
    {
        NmmManagementInterface nmm = s_addOn.getNmmManagementInterface();
        nmm.start();
        assertEquals("avctNmmActive", waitFor(nmm, "avctNmmActive"));
        Map filters = new HashMap();
        // Keys the registered filters by classification, so the set comparison below checks that
        // start registered exactly these three filters and no others.
        for (Object filter : s_dsview.getNotificationService().getFilters().values())
        {
            filters.put(((Map) filter).get("AvctClassification"), filter);
        }
        assertEquals(new HashSet(Arrays.asList("avctSnmpTrapFilter", "avctSyslogFilter", "avctServerPropertiesFilter")),
                filters.keySet());

        nmm.stop();
        assertEquals("avctNmmInactive", waitFor(nmm, "avctNmmInactive"));

        // An upgrade with an empty map must leave the plug-in inactive, and a later start must
        // still bring it to active.
        nmm.upgrade(new HashMap());
        assertEquals("avctNmmInactive", waitFor(nmm, "avctNmmInactive"));
        nmm.start();
        assertEquals("avctNmmActive", waitFor(nmm, "avctNmmActive"));
    }

    @Test
    public void startWithoutDSViewEndsInactive() throws Exception
    {
        try
        {
            NmmManagementInterface nmm = new AcsAddOn(null).getNmmManagementInterface();
            nmm.start();
            Thread.sleep(200);
            assertEquals("avctNmmInactive", waitFor(nmm, "avctNmmInactive"));
        }
        finally
        {
            // Puts s_dsview back into the shared helper after a plug-in was built with null, so
            // the other tests in this JVM, which share the singletons, still reach the server.
            DSViewHelper.getInstance().setDSViewInterface(s_dsview);
        }
    }
}
