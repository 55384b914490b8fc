/*
 * Drives the dial-up interface for an enrolled unit: network reachability, a dial that DSView
 * completes with success or failure, and passing a dial-back number to the appliance. The dial
 * helper runs establishDialConnection on a worker thread and polls until DSView's dial-request
 * list grows. It then reports the session result through dialRequestComplete, after which the
 * future yields the remote IP or an exception.
 */
package com.valtarex.plugin.acs8000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valtarex.dsview.external.nmmapi.DialupManagementInterface;
import com.valtarex.plugin.common.dialup.DialUpManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/** Dial-up with a DSView that has no modem. */
public class DialUpJobsTest extends PluginTestBase
{
    @Test
    public void networkIsUpUnlessTheApplianceIsSilent() throws Exception
    {
        DialupManagementInterface dialup = s_addOn.getDialupManagementInterface();
        Map unit = enrolledUnit();
        assertTrue(dialup.isNetworkUp(unit));
        Map extended = new HashMap();
        // With the configuration port set to 1, isNetworkUp is expected to report the unit as
        // down.
        extended.put("configurationPort", "1");
        unit.put("AvctExtendedProperties", extended);
        assertFalse(dialup.isNetworkUp(unit));
        // Disconnecting the modem session of this unreachable unit only has to return without
        // throwing.
        dialup.disconnectModemSession(unit, unit, new HashMap());
    }

    /** The plug-in waits for the dial it asked for; DSView tells it how the dial went. */
    @Test
    public void dialRequestIsCompleted() throws Exception
    {
        DialupManagementInterface dialup = s_addOn.getDialupManagementInterface();
        final Map unit = enrolledUnit();
        // One worker thread runs each dial, so this thread stays free to complete the request the
        // dial is waiting on.
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try
        {
            Map success = new HashMap();
            success.put("AvctUnitModemSessionRemoteIp", "10.254.0.2");
            // A session map carrying a remote IP is the success case, and the future yields that
            // IP, 10.254.0.2.
            assertEquals("10.254.0.2", dial(thread, unit, success).get());

            Map failure = new HashMap();
            failure.put("AvctDialupFailReason", "no carrier");
            try
            {
                // With a fail reason instead, the dial throws. Future.get wraps that in an
                // ExecutionException whose cause must be an IOException with the reason text.
                dial(thread, unit, failure).get();
                fail("a failed dial was taken");
            }
            catch (ExecutionException ex)
            {
                assertTrue(ex.getCause() instanceof IOException);
                assertEquals("no carrier", ex.getCause().getMessage());
            }
        }
        finally
        {
            thread.shutdown();
        }
    }

    private Future<String> dial(ExecutorService thread, final Map unit, Map session) throws Exception
    {
        // The count is taken before submitting, so the loop below detects the request this dial
        // adds, however many earlier dials left in the list.
        int requests = s_dsview.getDialupManagerService().getDialRequests().size();
        Future<String> dialled = thread.submit(new Callable<String>()
        {
            public String call() throws Exception
            {
                return DialUpManager.getInstance().establishDialConnection(unit);
            }
        });
        while (s_dsview.getDialupManagerService().getDialRequests().size() == requests)
        {
            Thread.sleep(20);
        }
        // Completion is sent 200 ms after the new request is seen, not at once.
        Thread.sleep(200);
        s_addOn.getDialupManagementInterface().dialRequestComplete(unit, unit, session);
        return dialled;
    }

    @Test
    public void dialbackNumberReachesTheAppliance() throws Exception
    {
        Map unit = enrolledUnit();
        Map config = s_dsview.getDialupManagerService().getDialConfiguration(unit);
        // Dial-back is enabled in DSView's dial configuration first. The change notice is then
        // expected to write the number 5550100 and the unit's OID, as user name, into the
        // appliance's setDialBackNumber page.
        config.put("AvctUnitModemDialbackEnable", Boolean.TRUE);
        s_dsview.getDialupManagerService().setDialConfiguration(unit, config);

        s_addOn.getDialupManagementInterface().dialbackNumberChanged(new HashMap(), Arrays.asList(unit));
        assertEquals("5550100", s_appliance.getData().getValue("dsview.setDialBackNumber", "number"));
        assertEquals(unit.get("AvctOid").toString(), s_appliance.getData().getValue("dsview.setDialBackNumber", "userName"));
    }
}
