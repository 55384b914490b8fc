package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.standin.StandInDSView;
import com.valtarex.standin.appliance.ApplianceStandIn;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * The plug-in as DSView joins it (AcsAddOn on the DSView stand-in), with the appliance
 * stand-in on this machine; one of each per test JVM, as the plug-in keeps singletons.
 */
public abstract class PluginTestBase
{
    protected static StandInDSView s_dsview;
    protected static AcsAddOn s_addOn;
    protected static ApplianceStandIn s_appliance;

    @BeforeClass
    public static synchronized void startPlugin() throws Exception
    {
        if (s_addOn == null)
        {
            // AIDP requests go to this machine, not to the groups and broadcasts the code names
            System.setProperty("AidpSession.ADDRESS", "127.0.0.1");
            s_appliance = ApplianceStandIn.shared();
            s_dsview = new StandInDSView();
            s_addOn = new AcsAddOn(s_dsview);
        }
    }

    /** DSView binds its context to the thread of each request. */
    @Before
    public void bindDSView()
    {
        s_dsview.bindToCurrentThread();
    }

    /** @return the unit map DSView passes for the appliance stand-in before it is in the database */
    protected static Map newUnit()
    {
        Map unit = new HashMap();
        unit.put("AvctClassification", "avctUnit");
        unit.put("AvctAddress", "127.0.0.1");
        unit.put("AvctOid", Long.valueOf(0));
        return unit;
    }
}
