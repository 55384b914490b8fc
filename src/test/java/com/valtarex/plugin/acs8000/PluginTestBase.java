package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.standin.StandInDSView;
import com.valtarex.plugin.common.PlugInEventHandler;
import com.valtarex.standin.appliance.ApplianceStandIn;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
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
        // One plug-in per JVM: the null check and the class lock keep a second test class from
        // building another.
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

    /** Starts the plug-in (it registers its listeners and reads its event mapping) if it is not active. */
    protected static synchronized void startNmm() throws Exception
    {
        // Does nothing when already active. The poll (100 × 50 ms) does not fail on timeout; the
        // test's own assertions do.
        if (!"avctNmmActive".equals(s_addOn.getNmmManagementInterface().getOperationalStatus().get("AvctNmmOperationalStatus")))
        {
            s_addOn.getNmmManagementInterface().start();
            for (int i = 0; i < 100 && !"avctNmmActive".equals(s_addOn.getNmmManagementInterface()
                    .getOperationalStatus().get("AvctNmmOperationalStatus")); i++)
            {
                Thread.sleep(50);
            }
        }
    }

    /**
     * DSView's part after a discovery: the appliance stand-in's topology in the database.
     * @return a copy of its unit element
     */
    protected static synchronized Map unitInDatabase() throws Exception
    {
        // Discovery and the topology update run only while no unit is in the database.
        if (s_dsview.getRepositoryService().list("avctUnit").isEmpty())
        {
            List units = s_addOn.getConfigManagementInterface().discovery(newUnit(), new HashMap());
            Map properties = new HashMap();
            properties.put("AvctClassification", "avctTopologyUpdateProperties");
            properties.put("AvctMergeUnitsByName", Boolean.TRUE);
            // Only the first unit returned by discovery is stored.
            s_dsview.getRepositoryService().updateTopology((Map) units.get(0), properties);
        }
        // A copy, so a caller's changes never reach the database element.
        return new HashMap(unitElement());
    }

    private static Map unitElement()
    {
        for (Object o : s_dsview.getRepositoryService().list("avctUnit"))
        {
            // The appliance is found by the address newUnit gives it.
            if ("127.0.0.1".equals(((Map) o).get("AvctAddress")))
            {
                return (Map) o;
            }
        }
        throw new IllegalStateException("the appliance is not in the database");
    }

    /** @return the unit, enrolled (DSView keeps the certificate and key enrolment gives it) */
    protected static synchronized Map enrolledUnit() throws Exception
    {
        Map unit = unitInDatabase();
        // Enrols again only if DSView lacks the certificate or holds one that differs from the
        // appliance's current identity, for example after the key size was changed.
        if (unit.get("AvctUnitCertificate") == null
                || !unit.get("AvctUnitCertificate").equals(s_appliance.getState().getIdentity().getCertificate()))
        {
            Map config = new HashMap();
            config.put("enableAllPorts", "on");
            config.put("portAuthentication", "on");
            config.put("authtype", "dsviewlocal");
            Map enrolled = s_addOn.getConfigManagementInterface().enroll(unit, config);
            // Written into the database element itself, not into the copy.
            unitElement().put("AvctUnitCertificate", enrolled.get("AvctUnitCertificate"));
            unitElement().put("AvctUnitCertificatePrivateKey", enrolled.get("AvctUnitCertificatePrivateKey"));
            Thread.sleep(500); // the stand-in's ADSAP2 takes the new identity
        }
        return new HashMap(unitElement());
    }

    /** De-enrols the unit if it is enrolled; DSView keeps the global appliance certificate for it. */
    protected static synchronized Map notEnrolledUnit() throws Exception
    {
        Map unit = unitInDatabase();
        X509Certificate global = (X509Certificate) s_dsview.getServer().get("AvctApplianceCertificate");
        // The appliance's identity equals the global certificate only when it is not enrolled.
        if (!global.equals(s_appliance.getState().getIdentity().getCertificate()))
        {
            // Passes the enrolled unit, enrolling it first if DSView's certificate has gone stale.
            s_addOn.getConfigManagementInterface().deenroll(enrolledUnit());
            Thread.sleep(500);
        }
        // The element then holds the global certificate and no private key.
        unitElement().put("AvctUnitCertificate", global);
        unitElement().remove("AvctUnitCertificatePrivateKey");
        return new HashMap(unitElement());
    }

    /** @return a copy of the unit of the database with that name */
    protected static Map unitNamed(String name)
    {
        for (Object o : s_dsview.getRepositoryService().list("avctUnit"))
        {
            if (name.equals(((Map) o).get("AvctName")))
            {
                return new HashMap((Map) o);
            }
        }
        throw new IllegalStateException("no unit " + name);
    }

    /** @return a copy of the connection of the database that leads to the unit with that name */
    protected static Map connectionTo(String name)
    {
        for (Object o : s_dsview.getRepositoryService().list("avctConnection"))
        {
            // Matched by the name at the connection's Z end; the first match wins.
            if (name.equals(((Map) ((Map) o).get("AvctZEnd")).get("AvctName")))
            {
                return new HashMap((Map) o);
            }
        }
        throw new IllegalStateException("no connection to " + name);
    }

    /** @return a trap of the unit about outlet 2 of the PDU pdu4 (number 1) on serial port 4 */
    protected static Map outletTrap(Map unit, int specificId)
    {
        PlugInEventHandler events = PlugInEventHandler.getInstance();
        Map bindings = new HashMap();
        bindings.put(events.getOID("acsTrapObjectSerialPortNumber"), "4");
        bindings.put(events.getOID("acsTrapObjectPduNumber"), "1");
        bindings.put(events.getOID("acsTrapObjectPduId"), "pdu4");
        bindings.put(events.getOID("acsTrapObjectSocketNumber"), "2");
        Map trap = new HashMap();
        trap.put("AvctUnit", unit);
        trap.put("AvctSpecificId", Integer.valueOf(specificId));
        trap.put("AvctSnmpVarBindings", bindings);
        return trap;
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
