/*
 * Rewrites an appliance's power topology and builds license payloads for PDU ports. updateTopology
 * loads the current topology through TopologyHelper, swaps every connection on one A-end port for
 * the supplied ones, then passes the map to the DSView repository service with fixed update
 * properties. generateLicenseFile acts only for the ServerTech type: it collects the A-end ports
 * of connected avctPmd targets, appends one more port, and encrypts the space-separated list with
 * the appliance's DSView private key.
 */
package com.valtarex.plugin.common.utils;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.RepositoryService;
import com.valtarex.plugin.common.ssl.ApplianceCommunicationFactory;
import com.valtarex.plugin.common.ssl.ApplianceCommunicationInterface;

import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PowerUtil {

    /**
     * The order of steps matters because replacePort edits the loaded map in place, so step 3
     * pushes the same object that step 1 loaded.
     */
    public void updateTopology(Map entityMap, Map newConnections, String port, boolean updateDefaultPowerNamesSettings, boolean mergeUnitsByName) throws DSViewException {
        //1 - get topology from DS2
        TopologyHelper th = new TopologyHelper();
        Map topology = th.loadTopology(entityMap);
        //2 - replace matching port(s) with new Connection(s)
        replacePort(topology, newConnections, port);
        //3 - push to database
        updateTopologyImpl(updateDefaultPowerNamesSettings, mergeUnitsByName, topology);
    }
    
    // removes all connections on the port from 'AvctZConnections' and adds the new connections
    private void replacePort(Map topology, Map newConnections, String portStr) {
        // A non-numeric port string throws NumberFormatException before any connection is touched.
        Integer portNumber = new Integer(portStr);
        List oldConnections = (List) topology.get("AvctZConnections");
        Iterator i = oldConnections.iterator();
        while (i.hasNext()) {
            Map conn = (Map) i.next();
            // Matching uses Integer.equals, so an A-end port stored as any other type, such as the
            // String "3", is never removed.
            if (portNumber.equals(conn.get("AvctAEndPort"))) {
                i.remove();
            }
        }

        List list = (List) newConnections.get("AvctZConnections");
        
        // New links go after the remaining ones: ports 1, 2, 3 with port 2 replaced by two links
        // end as 1, 3 and then the two new links.
        oldConnections.addAll(list);
    }

    private void updateTopologyImpl(boolean updateDefaultPowerNamesSettings, boolean mergeUnitsByName, Map entityMap)throws DSViewException{
        RepositoryService repositoryService;
        try {
            repositoryService = DSViewHelper.getInstance().getDSViewInterface().getRepositoryService();
        } catch (DSViewException ex) {
            // A failure here is rethrown as an unchecked exception rather than as DSViewException.
            throw new RuntimeException("error getting repository service", ex);
        }
            
            Map defaultNamesSettingsMap = new HashMap();
            defaultNamesSettingsMap.put("avctSerial", new Boolean(false));
            // Serial default names are never updated; power default names follow the caller's
            // flag.
            defaultNamesSettingsMap.put("avctPower", updateDefaultPowerNamesSettings);
            
            Map propertiesMap = new HashMap();
            propertiesMap.put("AvctClassification", "avctTopologyUpdateProperties");
            propertiesMap.put("AvctDeleteUnitsNoConnections", new Boolean(true));
            propertiesMap.put("AvctRemoveOfflineConnections", new Boolean(true));
            propertiesMap.put("AvctMergeUnitsByName", mergeUnitsByName);
            propertiesMap.put("AvctDefaultNameSettings", defaultNamesSettingsMap);
            propertiesMap.put("AvctIncludePmdConnections", new Boolean(true));

            // entityMap here is the edited topology, not the entity map that was passed to
            // updateTopology.
            repositoryService.updateTopology(entityMap, propertiesMap);
    }
   
    /* 
     * Encrypts the PMD port numbers of the ServerTech PDU
     * with the DSView private key for the appliance.
     */
    public String generateLicenseFile(Map entityMap, String port, String type)
            throws DSViewException {
        // Any type other than the exact, case-sensitive ServerTech string returns null.
        if (EATON_SERVERTECH.equals(type)) {
            StringBuilder ports = new StringBuilder();

            // Find all PMD's
            List targets = DSViewHelper.getInstance().getConnectedTargets(entityMap);
            Iterator i = targets.iterator();
            while (i.hasNext()) {
                Map map = (Map) i.next();
                String connectionType = (String) map.get("AvctType");
                if ("avctPmd".equals(connectionType)) {
                    String id = map.get("AvctAEndPort").toString();
                    ports.append(id).append(' ');
                }
            }
            
            // PMD ports 4 and 7 with port "9" give "4 7 9"; with a null port the text ends in a
            // space, as in "4 7 ".
            if (port != null) {
                ports.append(port);
            }
            
            // Sign with private key
            ApplianceCommunicationInterface comm = ApplianceCommunicationFactory.getInstance();
            PrivateKey pk = comm.getDSViewPrivateKeyForAppliance(entityMap);
            return CertUtil.encrypt(pk, ports.toString());
        }
        return null;
    }
    
    private final static String EATON_SERVERTECH = "ServerTech";
}
