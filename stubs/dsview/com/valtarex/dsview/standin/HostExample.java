/* The host example (not DSView's code): does DSView's part, and no more, to start the ACS8000
 * plug-in and manage one appliance with it, on the DSView stand-in. */
package com.valtarex.dsview.standin;

import com.valtarex.plugin.acs8000.AcsAddOn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Usage: HostExample [appliance address, default 127.0.0.1]. Starts the plug-in, waits for
 * avctNmmActive, discovers and enrols the appliance, and prints its status information.
 */
public class HostExample
{
    public static void main(String[] args) throws Exception
    {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        StandInDSView dsview = new StandInDSView();
        dsview.bindToCurrentThread();

        AcsAddOn addOn = new AcsAddOn(dsview);
        addOn.getNmmManagementInterface().start();
        String status = null;
        for (int i = 0; i < 100 && !"avctNmmActive".equals(status); i++)
        {
            Thread.sleep(100);
            status = (String) addOn.getNmmManagementInterface().getOperationalStatus().get("AvctNmmOperationalStatus");
        }
        System.out.println("plug-in: " + status);
        if (!"avctNmmActive".equals(status))
        {
            System.exit(1);
        }

        Map discovery = new HashMap();
        discovery.put("AvctClassification", "avctConfiguredDiscovery");
        discovery.put("AvctAddress", address);
        List units = addOn.getConfigManagementInterface().discovery(discovery, new HashMap());
        if (units.isEmpty())
        {
            System.out.println("no ACS8000 appliance at " + address);
            System.exit(1);
        }
        Map topology = new HashMap();
        topology.put("AvctClassification", "avctTopologyUpdateProperties");
        topology.put("AvctMergeUnitsByName", Boolean.TRUE);
        dsview.getRepositoryService().updateTopology((Map) units.get(0), topology);
        Map unit = (Map) dsview.getRepositoryService().list("avctUnit").get(0);
        System.out.println("discovered: " + unit.get("AvctName") + " (" + unit.get("AvctType") + ") at " + address);

        Map config = new HashMap();
        config.put("enableAllPorts", "on");
        config.put("portAuthentication", "on");
        config.put("authtype", "dsviewlocal");
        Map enrolled = addOn.getConfigManagementInterface().enroll(new HashMap(unit), config);
        unit.put("AvctUnitCertificate", enrolled.get("AvctUnitCertificate"));
        unit.put("AvctUnitCertificatePrivateKey", enrolled.get("AvctUnitCertificatePrivateKey"));
        System.out.println("enrolled, unit certificate: "
                + ((java.security.cert.X509Certificate) unit.get("AvctUnitCertificate")).getSubjectX500Principal());

        System.out.println("status information: " + addOn.getFaultManagementInterface().getStatusInformation(new HashMap(unit)));
        addOn.getNmmManagementInterface().stop();
        System.exit(0);
    }
}
