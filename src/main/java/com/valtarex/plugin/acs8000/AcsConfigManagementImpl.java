/*
 * Manages one appliance type. It discovers a unit and rebuilds its connection tree as entity maps,
 * reports change indicators and firmware versions, pushes port names, and prepares the appliance
 * during certificate enrollment and de-enrollment. It also moves configuration backups, templates
 * and firmware between the server and the appliance. Most remote calls go through
 * AvTransFacade.exchangeDocument with a path and an action, or through getResponse, which can read
 * a canned response file instead. configureAllPorts sets the shared redoDiscovery flag during
 * enrollment; the next getData call clears it and schedules a delayed rediscovery and topology
 * update. discoveryByRange runs discovery for each address found by AIDP on a small thread pool.
 */
package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.RepositoryService;
import com.valtarex.plugin.common.AidpException;
import com.valtarex.plugin.common.AidpHelper;
import com.valtarex.plugin.common.BaseConfigManagement;
import com.valtarex.plugin.common.NMMProperties;
import com.valtarex.plugin.common.NmmServerPropertiesHandler;
import com.valtarex.plugin.common.PowerDataHelper;
import com.valtarex.plugin.common.controller.ParserGateway;
import com.valtarex.plugin.common.controller.StandardController;
import com.valtarex.plugin.common.controller.controllers.SerialPowerController;
import com.valtarex.plugin.common.exception.application.ApplicationException;
import com.valtarex.plugin.common.firmware.PduFirmware;
import com.valtarex.plugin.common.session.ApplianceSession;
import com.valtarex.plugin.common.ssl.ApplianceCommunicationInterface;
import com.valtarex.plugin.common.ssl.TimeoutException;
import com.valtarex.plugin.common.utils.CommonUtil;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.DiscoveryHelper;
import com.valtarex.plugin.common.utils.ExtendedPropertiesHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.common.utils.PMConstants;
import com.valtarex.plugin.common.utils.PropertiesUtil;
import com.valtarex.plugin.common.utils.Utils;
import com.valtarex.plugin.utils.DebugUtils;
import com.valtarex.plugin.utils.parser.AvTransFacade;
import com.valtarex.plugin.utils.parser.AvTransProcessor;
import com.valtarex.protocols.aidp.AidpDiscoverInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the BaseConfigManagement hooks and the public file, data and naming operations for
 * this appliance. The only mutable instance state is the repository references and the
 * redoDiscovery flag, so that flag is shared by every caller of one instance.
 */
public class AcsConfigManagementImpl extends BaseConfigManagement {

    private static Logger logger = LoggerUtil.getLogger();
    /**
     * Fallback ports sent to the appliance by pushEnrollmentConfiguration when the server map has
     * no SSH or syslog port.
     */
    private static final String DSVIEW_SSH_PORT = "4122";
    private static final String DSVIEW_SYSLOG_PORT = "4514";
    private AcsAddOn						m_acsNmmAddOn;

    /**
     * Both repository references are fetched again each time pushConfigurationFile or
     * postEnrollUpdage runs, so they only keep the latest lookup.
     */
    private DSViewInterface dsviewInterface = null;
    private RepositoryService repositoryService = null;
    /**
     * Set to true by configureAllPorts when enableAllPorts is "on", and read and cleared by the
     * next getData call on this instance.
     */
    private boolean redoDiscovery = false;      // for enable all ports
    /**
     * Wraps one call to discovery so that discoveryByRange can submit it to an ExecutorService. It
     * returns the first discovered unit map, or null when nothing was discovered.
     */
    private class DiscoveryCaller implements Callable<Map> {

        private Map map;

        public DiscoveryCaller(Map map) {
            this.map = map;
        }

        @Override
        public Map call() throws DSViewException {
            // Each task gets a fresh, empty info map, so createList takes the unit address from
            // this map's AvctAddress unless preDiscovery adds an appliance IP to info.
            Map info = new HashMap();
            List subDiscovery = discovery(map, info);
            if (subDiscovery != null && !subDiscovery.isEmpty()) {
                Map ret = (Map) subDiscovery.get(0);
                // Only the first map is returned; any further maps are logged and dropped.
                // createList builds a one-element list.
                if (subDiscovery.size()
                        > 1) {
                    logger.warning(
                            "returned discovery map contains more then one element");
                }

                return ret;
            } else {
                // A null result comes from a skipped or empty discovery, and discoveryByRange
                // leaves such results out of its list.
                return null;
            }
        }
    }

    /**
     * The constructor registers this instance with StandardController and points the NMM, metadata
     * and common property helpers at files under the package resource path. Later property lookups
     * such as "models" and "avtrans.fromAppliance" use these helpers.
     */
    public AcsConfigManagementImpl(AcsAddOn acsAddOn) {
		m_acsNmmAddOn 						= acsAddOn;
            
        String resourcePath = "com/valtarex/plugin/acs8000/res/";

        StandardController.setBaseConfiguration(this);
        NMMProperties.setResourceFileName(resourcePath + "acs.properties");
        PropertiesUtil.setResourceFileName(resourcePath
                + "dsviewmetadata.properties");
        CommonUtil.setResourcePath(resourcePath);

    }

    /**
     * Looks up the shared AvTransProcessor registered under the name "avtrans".
     */
    private AvTransProcessor getAvTransProcessor() {
        return AvTransProcessor.getInstance("avtrans");
    }

    /**
     * Discovery of the Cyclades ACS unit.
	 * @param	entityMap, a map containing an AvctAddress (an IP address) for discovery
	 * @return     a list of maps
     */
    @Override
    public List discovery( Map entityMap, Map info)
            throws DSViewException {

        // Discovery has two stages: DiscoveryHelper.preDiscovery decides whether this address
        // should be skipped for the supported models, and createList then queries the appliance.
        logger.fine("AcsConfigManagement: discovery called");
		String[] supportedModels=null;
		try{  
	   		// The "models" property is a comma-separated list. A failed property read becomes a
	   		// DSViewException, so no request reaches the appliance.
	   		supportedModels = NMMProperties.getInstance().getProperty("models").split(",");
		} catch (ApplicationException ex) {
			throw new DSViewException("AIDP request failed", ex);
		}
		
        DiscoveryHelper dh = new DiscoveryHelper();   
		boolean skipDiscovery=dh.preDiscovery(entityMap,supportedModels,info);
		// A skipped address yields an empty list rather than null; DiscoveryCaller turns that into
		// a null result.
		if (skipDiscovery==true) {
			return new LinkedList();
		}

		return createList(entityMap, info);
  
    }
    
    /**
     * Builds the single unit map from the discovery response by copying selected keys. Any other
     * key in the response is not copied.
     */
    private List createList(Map entityMap, Map info) throws DSViewException{
	    List list = new ArrayList();  
		Map  map = new HashMap(); 
		Map returnedMap = new HashMap();
		
		
		// The response comes from the appliance or from Discovery_resp.xml, depending on
		// avtrans.fromAppliance; the remote call is given 60 s.
		returnedMap = getResponse("Discovery_resp.xml", entityMap, "dsview.discovery","get", 60000);
		map.put("AvctClassification", returnedMap.get("AvctClassification"));
		// An appliance IP in the info map takes priority over the address the caller asked for.
		String applianceIp = (String) info.get(DiscoveryHelper.GSP_APPLIANCE_IP);
		if (applianceIp == null) {
			applianceIp = (String) entityMap.get("AvctAddress");
		}
		map.put("AvctAddress", applianceIp);
		map.put("AvctName", returnedMap.get("AvctName"));
		map.put("AvctType", returnedMap.get("AvctType"));
		map.put("AvctPartNumber", returnedMap.get("AvctPartNumber"));
		map.put("AvctSerialNumber", returnedMap.get("AvctSerialNumber"));
		map.put("AvctDescription", returnedMap.get("AvctDescription"));
	
		// AvctMacAddress is left out entirely when it is absent or its string form is empty,
		// rather than being stored as an empty value.
		if (returnedMap.get("AvctMacAddress") != null && returnedMap.get("AvctMacAddress").toString().length() > 0 ) {
			map.put("AvctMacAddress", returnedMap.get("AvctMacAddress"));
		}

        // The connection list is rebuilt recursively through getConnectionInformation and
        // getTargetInformation, so cascaded targets at any depth are reshaped.
        if (returnedMap.get("AvctZConnections") != null) {
			map.put("AvctZConnections", getConnectionInformation((List)returnedMap.get("AvctZConnections")));
		}
		
		map.put("AvctExtendedProperties", returnedMap.get("AvctExtendedProperties"));
		// Adds the unit configuration port 3502 as an in-memory extended property on the unit map
		// after the appliance's own extended properties are copied.
		ExtendedPropertiesHelper.getInstance().addPropertyInMemory( map, ExtendedPropertiesHelper.UNIT_CONFIGURATION_PORT, "3502");
		
		list.add(map);
		
		return list;
	}
	
	/**
	 * Gives the protocol of a port only when its status is exactly "enabled"; a null map or any
	 * other status gives a single space.
	 */
	private String getPortsProtocol(Map infoMap) {
		if (null != infoMap) {
			// For example, {portStatus=enabled, portProtocol=ssh} gives "ssh",
			// {portStatus=disabled} gives " ", and an enabled map without portProtocol gives null.
			if (infoMap.containsKey("portStatus")
			 && "enabled".equals(infoMap.get("portStatus"))) {
				return ((String)infoMap.get("portProtocol"));
			} else {
				return (" ");
			}
		}
		return (" ");
	}

	/*
	 * 	AEndPortNumber is used for avctAEndPort as the index of the connection from/on ACS
	 * 	For serial ports the port number	
	 *	For power ports the port number is obtained using 
	 *	the following equation 
	 * 	ACTUAL_POWER_PORT_NUMBER = (PDU_NUMBER * 100) + AEndPortNumber
	 */
	 private Integer getAEndPortNumber(Integer pduNumber, Integer outletNumber) {
		// Both values must be present, otherwise the result is null. For example, PDU 2 and outlet
		// 5 give 2*100+5 = 205.
		if (null!=pduNumber && null!=outletNumber) {
			int AEndPortNumber = (pduNumber.intValue() * 100) + outletNumber.intValue();
			logger.fine("Actual AEndPort="+Integer.toString(AEndPortNumber));
			return (new Integer(AEndPortNumber));
		} else 
			return null;
	 }
	
	/**
	 * Maps each raw connection to a new avctConnection map. Its Z end goes through
	 * getTargetInformation, which calls back here for cascaded connections, so the whole tree is
	 * rebuilt depth first.
	 */
	private List getConnectionInformation(List unitConnList) {
		List connList = new ArrayList();
		Iterator iter = unitConnList.iterator();
		while(iter.hasNext()) {
			// Each list entry must be a HashMap and, when present, AvctAEndPort must be an
			// Integer, or the casts fail with ClassCastException.
			Map conn = (HashMap)iter.next();
			Map connMap = new HashMap();
			connMap.put("AvctClassification", "avctConnection");
			Integer aEndPortNumber = (conn.get("AvctAEndPort") != null)?((Integer)conn.get("AvctAEndPort")):null;
			// Labels are stored as their string form, so non-string labels become strings and
			// missing labels stay null.
			String aEndLabel = (conn.get("AvctAEndLabel") != null) ? conn.get("AvctAEndLabel").toString() : null;
			connMap.put("AvctAEndLabel", aEndLabel);
			connMap.put("AvctZEndPort", conn.get("AvctZEndPort"));
			String zEndLabel = (conn.get("AvctZEndLabel") != null) ? conn.get("AvctZEndLabel").toString() : null;
			connMap.put("AvctZEndLabel", zEndLabel);
			connMap.put("AvctIdentifier", conn.get("AvctIdentifier"));
			// AvctType must be present as a String, since equals is called on it.
			String connectionType = (String)conn.get("AvctType"); 
			connMap.put("AvctType", connectionType);
			// Serial connections get a CONNECTION_PROTOCOL extended property taken from the Z-end
			// port's status and protocol, as worked out by getPortsProtocol.
			if(connectionType.equals("avctSerial")) {
				ExtendedPropertiesHelper.getInstance().addPropertyInMemory( connMap, ExtendedPropertiesHelper.CONNECTION_PROTOCOL,
																getPortsProtocol((Map)conn.get("AvctZEnd")));
			}
			// Power connections that carry a PDU number get a combined port number. For example,
			// PDU "1" and outlet 8 give 108; the PDU number string is parsed with
			// Integer.parseInt. Without a PDU number, and for every other type, the original A-end
			// port is kept.
			if (connectionType.equals("avctPower")) {
				if (conn.containsKey(PMConstants.CONNECTION_PDU_NUMBER)) {
					Integer pduNumber = Integer.parseInt( (String)conn.get(PMConstants.CONNECTION_PDU_NUMBER) );
					Integer newOutletNumber = getAEndPortNumber( pduNumber, aEndPortNumber);
					connMap.put("AvctAEndPort", newOutletNumber);
					logger.fine("AENDPort="+aEndPortNumber+" pduNumber="+pduNumber.toString());
					logger.fine("NewOutletNumber="+newOutletNumber.toString());
				} else {
					connMap.put("AvctAEndPort", aEndPortNumber);
				}
			} else {
				connMap.put("AvctAEndPort", aEndPortNumber);
			}
			connMap.put("AvctStatus", conn.get("AvctStatus"));
			// The Z end is rebuilt after the A-end fields. A target without cascaded connections
			// is passed through as the same map object.
			connMap.put("AvctZEnd", getTargetInformation((Map)conn.get("AvctZEnd")));
			connList.add(connMap);
		}
		return connList;
	}
	
	
	/**
	 * Returns the input map itself when it has no AvctZConnections. Otherwise it returns a new map
	 * that keeps only classification, name, power status, the default-name flag and, when
	 * non-empty, type and the rebuilt connections.
	 */
	private Map getTargetInformation(Map conn) {
		HashMap target = new HashMap();
		List cascadeconnList = (List)conn.get("AvctZConnections");
		if (cascadeconnList == null) {
			return conn;
		} else {
			List resultConnList = getConnectionInformation(cascadeconnList);
			target.put("AvctClassification", conn.get("AvctClassification"));
			target.put("AvctName", conn.get("AvctName"));
			target.put("AvctPowerStatus", conn.get("AvctPowerStatus"));

			// AvctIsDefaultName arrives as a String. "yes" becomes Boolean.TRUE, any other string
			// becomes Boolean.FALSE, and a missing value leaves the key out.
			Object isDefaultName = conn.get("AvctIsDefaultName");
			if (isDefaultName != null) {
				String isDefaultNameString = (String) isDefaultName;
				if ("yes".equals(isDefaultNameString)) {
					target.put("AvctIsDefaultName", Boolean.TRUE);
				} else {
					target.put("AvctIsDefaultName", Boolean.FALSE);
				}
			}

			// An empty cascade list leaves the target without AvctType and AvctZConnections, so it
			// looks like a leaf to the caller.
			if (resultConnList.size() > 0) {
				target.put("AvctType", conn.get("AvctType"));
				target.put("AvctZConnections",resultConnList);
			}
		}
		return target;
	}	

    /**
     * Return indicators for Appliance Unit or Topology.
     */
    public Map getIndicators(Map entityMap)
            throws DSViewException {
        // Trap entities return an empty map at once and never contact the appliance. They must
        // carry an Integer AvctSpecificId, which is read for the log line.
        logger.info("AcsConfigManagementImpl.getIndicators() called");
        Map indicatorsMap = new HashMap();
        String classification = (String) entityMap.get("AvctClassification");
        if ("avctTrap".equals(classification)) {
            Integer eventid = (Integer) entityMap.get("AvctSpecificId");
            logger.info("AcsConfigManagementImpl.getIndicators() returing unit getIndicators for event  " + eventid.intValue());
            return indicatorsMap;
        }
        /**
         * Get online topology changes.
         */
        Map returnedMap = getResponse("GetIndicators_rsp.xml", entityMap, "dsview.getIndicators","get", 60000);
        
        // The response must contain an avctRoot map. Only the name-change and topology-change
        // flags are copied into a fresh avctRoot entry of the result.
        Map indicatorRoot = (Map)returnedMap.get("avctRoot");
        if (indicatorRoot == null) {
            throw new DSViewException("Unable to get indicator of topology changes");
        }

        Map mapSyncInfo = new HashMap();
        mapSyncInfo.put("AvctNameChange", indicatorRoot.get("AvctNameChange"));
        mapSyncInfo.put("avctTopologyChange", indicatorRoot.get("avctTopologyChange"));
        indicatorsMap.put("avctRoot", mapSyncInfo);
        
        return indicatorsMap;  
    }
    /**
     * Turns each names-map key, which is a connection path, and its new name into a
     * comma-separated record "type,connectionId,port,outlet,newName,chainNumber,oldPduName".
     * Unknown fields use DONT_CARE. mangledToOrig maps each record back to its original key, and
     * validateNamesMap uses it to report results per key.
     */
    private List parseNamesMap(Map namesMap, Map mangledToOrig) {
    	// The old PDU name is never read from the key, so every record ends in "x".
    	String oldPduName = DONT_CARE;
    	List namesList = new ArrayList(namesMap.size());
    	Iterator iter = namesMap.keySet().iterator();
    	
    	while (iter.hasNext()) {
    		String outlet = DONT_CARE;
    		String connectionId = DONT_CARE;
    		String chainNumber = DONT_CARE;
    		String nameEntry = (String) iter.next();
    		logger.info("nameEntry = ["+nameEntry+"]");
    		String newName = (String) namesMap.get(nameEntry);
	    	// The pattern is a character class, so the key is split at every '.', '*' or '|'.
	    	// Index 1 is the second such piece, and a key with no separator throws
	    	// ArrayIndexOutOfBoundsException.
	    	String[] splitOnOr = nameEntry.split("[\\.*|\\.*]");	
	    	// This split is again a character class, here of '.', '*' and ','. For key
	    	// "u|3,avctSerial,7" the pieces are ["u", "3,avctSerial,7"], so port is "3", type is
	    	// "avctSerial" and the second piece must have at least two fields.
	    	String[] work = splitOnOr[1].split("[\\.*,\\.*]");
	    	String port = work[0];
	    	String type = work[1];
	    	// With two pieces, power and SPC entries are skipped by the continue, so they are
	    	// neither sent nor put in mangledToOrig. A serial entry takes its connection id from
	    	// the third field; for the example key the record is "avctSerial,7,3,x,<newName>,x,x".
	    	if(splitOnOr.length == 2) {
	    		if ("avctPower".equals(type)) {
	    			type = "avctSpc";
	    		}
	    		if("avctSpc".equals(type)) {
	    			continue;
	    		} else if ("avctSerial".equals(type)) {
	    			connectionId = work[2];
	    		} 
	    	}
	    	// With three pieces, an SPC type is treated as power. The third piece is split the
	    	// same way, with field 2 as the outlet and field 0 as chain plus port.
	    	if (splitOnOr.length == 3) {
	    		if ("avctSpc".equals(type)) {
	    			type = "avctPower";
	    		}
	    		if ("avctPower".equals(type)) {
	    			work = splitOnOr[2].split("[\\.*,\\.*]");
	    			outlet = work[2];
	    			logger.info("outlet="+outlet);
	    			String chainPlusPort = work[0];
	    			logger.info("chainPlusPort = " + chainPlusPort); 
	    			// Only the first character is kept as the chain number, and only when
	    			// chain-plus-port has at least three characters. For example, "105" gives
	    			// chain "1"; "15" leaves "x".
	    			if (chainPlusPort.length() >= 3) {
	    				//first number only
		    			chainNumber = chainPlusPort.substring(0, 1);
		    			logger.info("chainNumber = " + chainNumber);
	    			}
	    			
	    		} 
	    		// For serial entries with three pieces, work still holds the second piece, so the
	    		// connection id comes from its third field.
	    		if ("avctSerial".equals(type)) {
	    			connectionId = work[2];
	    		}
	    	}
	    	// At first connIdentifier which is the old chain name is kept the same
	    	String newEntry = type+","+connectionId+","+port+","+outlet+","+newName+","+chainNumber+
	    		","+oldPduName;
	    	namesList.add(newEntry);
	    	// The full record is the lookup key, so the appliance must echo it back exactly in its
	    	// retList for the result to map back to the caller's key.
	    	mangledToOrig.put(newEntry, nameEntry);
    	}
    	logger.info("namesList = ["+namesList+"]");
    	return (namesList);
    }

    /**
     * Used to push power or serial names. 
     */
    public Map pushNames(Map entityMap, Map namesMap) throws DSViewException {
        // Only avctUnit entities are renamed; for any other classification the result is an empty
        // map and nothing is sent or rediscovered.
        Map retval = new HashMap();
        Map rspMap = new HashMap();
        Map params = new HashMap();
        Map mangledToOrig = new HashMap();
        AvTransFacade facade = AvTransFacade.getInstance();

        logger.info("pushNames entry " + entityMap.get("AvctAddress"));
        String classification = (String) entityMap.get("AvctClassification");
        if (!classification.equals("avctUnit")) {
            logger.info("classification (" + classification + ") is not UNIT");
            return retval;
        }

        // The flattened copies of the names, discovery and result maps are used only for logging.
        List l = DebugUtils.flattenMapToList(namesMap);
        for (int i = 0; i < l.size(); i++) {
            String s = (String) l.get(i);
            logger.info("namesMap contains: [" + s + "]");
        }
        // Records for skipped power entries are missing here, so namesList can be empty even when
        // namesMap is not.
        List namesList = parseNamesMap(namesMap,mangledToOrig);
        if (namesList.size() != 0) {
	    	SerialPowerController controller = new SerialPowerController();
		    // verify if we need to change auto names
	    	List saveList = controller.createPushNameSaveList(namesList);
	    	// The extra save records from SerialPowerController are appended to the same list, so
	    	// one exchange sends both the renames and the saves.
	    	if (saveList.size()!=0) {
	    		namesList.addAll(saveList);
	    	}
	        // The records go under "names" to dsview.pushNames with action "exec" and a 60 s
	        // timeout. When the list is empty, no exchange happens, rspMap stays empty and retList
	        // is null.
	        params.put("names", namesList);
	        rspMap = facade.exchangeDocument(entityMap, "dsview.pushNames", "exec", params, 60000);
		}
		// do discovery and synchronize database
        Map discoveryMap = StandardController.doDiscovery(entityMap);

        // Discovery and the topology update run whether or not any names were sent, so the
        // repository is resynchronised on every call for a unit.
        l = DebugUtils.flattenMapToList(discoveryMap);
        for (int i = 0; i < l.size(); i++) {
            String s = (String) l.get(i);
            logger.info("discoveryMap contains: [" + s + "]");
        }
		StandardController.updateTopology(discoveryMap);

        //
        // Validate response says something about each of the
        // requested names.
        // 
        //
        retval = validateNamesMap((String) rspMap.get("retList"),mangledToOrig);
        // the path didn't complain, we can expect success on all the requested
        // completion status.
        Iterator iter = namesMap.keySet().iterator();

        // Every requested key without a result from validateNamesMap is reported as avctSuccess.
        // This includes power entries that parseNamesMap skipped and keys that the response never
        // mentioned.
        while (iter.hasNext()) {
            String connPath = (String) iter.next();

            if (retval.get(connPath) == null) {
                retval.put(connPath, "avctSuccess");
            }
        }

        l = DebugUtils.flattenMapToList(retval);
        for (int i = 0; i < l.size(); i++) {
            String s = (String) l.get(i);
            logger.info("retval contains: [" + s + "]");
        }

        logger.info("pushNames exit " + entityMap.get("AvctAddress"));
        return retval;
    }
    /**
     * Placeholder used by parseNamesMap for record fields a key does not supply.
     */
    private final static String DONT_CARE = "x";

    /**
     * Parses a response of the form "record=value;record=value" into original key → avctSuccess or
     * avctFailed. A value that starts with "error" marks a failure; for example
     * "avctSerial,7,3,x,Srv,x,x=error" maps that record's original key to avctFailed.
     */
    private Map validateNamesMap(String rspString, Map mangledToOrig) {
        Map pushNameResults = new HashMap();
        // validate the response
        if (rspString!=null) {
	        // A null response gives an empty map, which leaves pushNames to report every key as a
	        // success.
	        String[] rspLines = rspString.split(";");
	        for (int i = 0; i < rspLines.length; i++) {
	            String[] rspLine = rspLines[i].split("=");
	            // The first line that does not split into at least two parts ends parsing, and
	            // earlier results are kept. Because split drops trailing empty strings, "record="
	            // also ends parsing.
	            if (rspLine.length < 2) {
	                return (pushNameResults);
	            }
	            String mangledName = rspLine[0];
	            // A record not found in mangledToOrig gives a null key, which HashMap accepts as a
	            // single entry.
	            String fullName = (String) mangledToOrig.get(mangledName);
	            String retVal = rspLine[1];
	            if (retVal.startsWith("error") || retVal.isEmpty()) {
		            pushNameResults.put(fullName,"avctFailed");
	            } else {
		            pushNameResults.put(fullName,"avctSuccess");
	            }
	        }
        }
        return (pushNameResults);
    }

    /**
     * Registers the server's host key on the appliance. It sends the server's local IP as seen
     * from this appliance, a generated known-hosts key and the appliance address to
     * dsview.addToKnownHosts with action "save". The response is not checked; only a thrown
     * DSViewException stops the caller.
     */
    private void addDSViewToKnownHosts(Map applianceMap) throws DSViewException {
        AvTransFacade avtf = AvTransFacade.getInstance();
        ApplianceSession comm = ApplianceSession.getInstance();
        String dsviewIp = comm.getLocalIPAddress(applianceMap);
        Long oid = (Long) applianceMap.get("AvctOid");
        String dsviewKey = DSViewHelper.getInstance().generateKnownHostsKey(applianceMap);
        String applianceIp = (String) applianceMap.get("AvctAddress");
        Map mapToSend = new HashMap();
        mapToSend.put("dsviewIp", dsviewIp);
        mapToSend.put("dsviewKey", dsviewKey);
        mapToSend.put("applianceIp", applianceIp);
        Map rspMap = avtf.exchangeDocument(applianceMap,
                "dsview.addToKnownHosts",
                "save",
                mapToSend,
                60000
        );

    }

    /**
     * Sends only the server IP to dsview.removeFromKnownHosts through ParserGateway. The returned
     * error map is only logged, so errors reported in it do not stop de-enrollment.
     */
    private void removeDSViewFromKnownHosts(String applianceIp, Map entityMap) throws DSViewException {
        String dsviewIp = null;
        String path = "dsview.removeFromKnownHosts";

        List keyValues = new ArrayList();
        Map values = new HashMap();

        ApplianceSession comm = ApplianceSession.getInstance();
        logger.info("comm = [" + comm + "]");

        dsviewIp = comm.getLocalIPAddress(entityMap);
        logger.info("DSView IP is [" + dsviewIp + "]");

        values.put("dsviewIp", dsviewIp);

        // The stub switch is turned off immediately before each ParserGateway.actionOnFields call
        // in this class.
        ParserGateway.enableStub(false);
        Map errorMap = ParserGateway.actionOnFields(entityMap, path, keyValues, values, "save", new HashMap());
        logger.info("errorMap = [" + errorMap + "]");
    }

    /**
     * Applies the enrollment form's port options. Form flags count as set only when they are
     * exactly "on". The port-status save is always sent, and the port-authentication save only
     * when authentication is on and an authtype was given.
     */
    private void configureAllPorts(String ipAddress, Map configMap) throws DSViewException {
        String authenticationTypeField = null;
        logger.info("configureAllPorts()");
        String enableAllPortsField = (String) configMap.get("enableAllPorts");
        String enablePortAuthenticationField = (String) configMap.get("portAuthentication");

        logger.info("enableAllPorts field = [" + enableAllPortsField + "]");
        logger.info("enablePortAuthentication field = [" + enablePortAuthenticationField + "]");
        logger.info("authenticationType field = [" + configMap.get("authtype") + "]");

        boolean enableAllPorts = "on".equals(enableAllPortsField);
        boolean enablePortAuthentication = "on".equals(enablePortAuthenticationField);
        
        // Redo discovery 
        if (enableAllPorts) {
        	// The flag is only ever set here, never cleared, so a rediscovery stays pending until
        	// the next getData call.
        	redoDiscovery = true ;
        }

        if (enablePortAuthentication) {
            authenticationTypeField = (String) configMap.get("authtype");
        }

        logger.info("ipAddress = " + ipAddress);
        logger.info("enableAllPorts = " + enableAllPorts);
        logger.info("enablePortAuthenticationField = " + enablePortAuthenticationField);
        logger.info("authenticationTypeField = " + authenticationTypeField);

        String path = "dsview.enableAllPorts";
        List keyValues = new ArrayList();
        Map values = new HashMap();
        // The appliance is addressed through a synthetic unit map holding the given IP, oid 0 and
        // classification avctUnit.
        Map unitMap = new HashMap();
        unitMap.put("AvctAddress", ipAddress);
        unitMap.put("AvctOid", new Long(0));
        unitMap.put("AvctClassification", "avctUnit");
        // With enableAllPorts on, every port is set to profile "cas" and status "enabled";
        // otherwise the status "doNothing" is sent.
        if (enableAllPorts) {
            values.put("portProfile", "cas");
            values.put("portStatus", "enabled");
        } else {
            values.put("portStatus", "doNothing");
        }

        // As with the first save, the error map of the authentication save is only logged.
        ParserGateway.enableStub(false);
        Map errorMap = ParserGateway.actionOnFields(unitMap, path, keyValues, values, "save", new HashMap());
        logger.info("errorMap = [" + errorMap + "]");

        if (enablePortAuthentication && authenticationTypeField != null) {

            String path1 = "dsview.setAllPortsAuthentication";
            List keyValues1 = new ArrayList();
            Map values1 = new HashMap();
            Map unitMap1 = new HashMap();
            unitMap1.put("AvctAddress", ipAddress);
            unitMap1.put("AvctOid", new Long(0));
            unitMap1.put("AvctClassification", "avctUnit");

            values1.put("portAuthentication", "enabled");
            values1.put("portAuthenticationType", authenticationTypeField);

            ParserGateway.enableStub(false);
            Map errorMap1 = ParserGateway.actionOnFields(unitMap1, path1, keyValues1, values1, "save", new HashMap());
            logger.info("errorMap = [" + errorMap1 + "]");
        }
        return;
	}

     /* (non-Javadoc)
     * @see com.valtarex.plugin.common.BaseConfigManagement#preCertEnroll(java.util.Map, java.util.Map)
     */
    @Override
    protected Object preCertEnroll(Map entityMap, Map configMap)
            throws DSViewException {
        // Runs the enrollment preparation in order: ports, known hosts, then the SSH and syslog
        // settings, all through an oid-0 unit map built from the entity address.
        String ipAddress = (String) entityMap.get("AvctAddress");
        Map unitMap = new HashMap();
        unitMap.put("AvctAddress", ipAddress);
        unitMap.put("AvctOid", new Long(0));
        unitMap.put("AvctClassification", "avctUnit");

        configureAllPorts(ipAddress, configMap);

        // Errors from the known-hosts exchange propagate and abort enrollment, while
        // pushEnrollmentConfiguration only logs its own failures.
        addDSViewToKnownHosts(unitMap);

        pushEnrollmentConfiguration(unitMap);

        // No context object is needed, so postCertEnroll receives null.
        return null;
    }

    /* (non-Javadoc)
     * @see com.valtarex.plugin.common.BaseConfigManagement#postCertEnroll(java.util.Map, java.util.Map, java.lang.Object)
     */
    @Override
    protected Map postCertEnroll(Map entityMap, Map configMap, Object context) throws DSViewException {
        // Nothing is done after enrollment; the caller always receives an empty map.
        Map map = new HashMap();

        return map;
    }

    /* (non-Javadoc)
     * @see com.valtarex.plugin.common.BaseConfigManagement#preCertDeEnroll(java.util.Map)
     */
    @Override
    protected Object preCertDeEnroll(Map entityMap) throws DSViewException {
        // De-enrollment only removes the server from the appliance's known hosts; the address is
        // passed along but only entityMap is used to reach the appliance.
        String ipAddress = (String) entityMap.get("AvctAddress");
		removeDSViewFromKnownHosts(ipAddress, entityMap);
		return null;
    }

    /* (non-Javadoc)
     * @see com.valtarex.plugin.common.BaseConfigManagement#postCertDeEnroll(java.util.Map, java.lang.Object)
     */
    @Override
    protected void postCertDeEnroll(Map entityMap, Object context) throws DSViewException {
    }

	/**
	 * @param controllerMap, the AvctEntity map
	 * @param targetMap, the AvctTarget
	 * @param fileMap, containing category and type of file
	 * @return a fileMap containing the file data as an inputstream
	 */
	public Map pullFile(Map controllerMap, Map targetMap, Map fileMap)
			throws DSViewException {
		
		// Produces a file map whose content depends on AvctFileCategory: a backup stream for
		// avctConfig, the template response for avctConfigTemplate, an exception for
		// avctUserConfig, and a null stream for anything else.
		Map fileData = new HashMap();

        InputStream finputStream = null;
        boolean isConfig = false;
        boolean isUserConfig = false;
		boolean isTemplate = false;

        logger.info("pullFile from " + controllerMap.get("AvctAddress"));

        fileData.put("AvctClassification", "avctFile");

		isConfig = "avctConfig".equals(fileMap.get("AvctFileCategory"));
		isUserConfig = "avctUserConfig".equals(fileMap.get("AvctFileCategory"));
		isTemplate = "avctConfigTemplate".equals(fileMap.get("AvctFileCategory"));

		if (isUserConfig) {
			logger.info("user config - not supported");
			throw new DSViewException ("user config not supported");
		}


		if (isConfig) {
            Map params = new HashMap();
            AvTransFacade facade = AvTransFacade.getInstance();

            // First send request to appliance
            String rndName = Utils.generateRandomFilename(10, 10);
            // A random ten-character part keeps the temporary archive name unique on the
            // appliance. The same name is sent with the save and remove requests and used for the
            // download.
            String filename = "configFile-" + rndName + ".tgz";
            params.put("localFilename", filename);
            logger.info("specifiying [" + filename + "] as the filename");

            // AvctAddress is passed in the doc
            params.put("AvctAddress", controllerMap.get("AvctAddress"));

            // The appliance is first asked to write the backup under that name; the download then
            // gets up to 180 s.
            Map rspMap = facade.exchangeDocument(controllerMap, "dsview.backupRestore_saveconf", "exec", params, 60000);

            // Download failures and timeouts are logged and rethrown as DSViewException, which
            // skips the remove request that follows.
            try {
                ApplianceSession comm = ApplianceSession.getInstance();
                finputStream = comm.downloadFile(controllerMap, filename,
                        ApplianceCommunicationInterface.FileType.CONFIGURATION_BACKUP, 180000);
            } catch (IOException e) {
                logger.log(Level.SEVERE, "error loading appliance config file ", e);
                throw new DSViewException(" error loading appliance config file", e);
            } catch (TimeoutException toe) {
                logger.log(Level.SEVERE, "Timeout error loading appliance config file ", toe);
                throw new DSViewException(" error loading appliance config file", toe);
            }
            
            // Tell appliance that we are done with the file
            rspMap = facade.exchangeDocument(controllerMap, "dsview.backupRestore_removeconf", "exec", params, 60000);

            // The stream is returned open, so the caller is responsible for reading and closing
            // it.
            fileData.put("AvctFileType", isConfig ? "AcsConfig" : "AcsUserConfig");
		} else if (isTemplate) {
			// Templates return the appliance's template response directly, without the avctFile
			// classification or stream keys added below.
			return getConfigurationTemplate(controllerMap, targetMap, fileMap);
		} else {
			// Unknown categories are only logged; the result then holds a null stream with the
			// given category.
			logger.info("unknown case - neither config nor user config!");
        }
				
        fileData.put("AvctFileDataInputstream", finputStream);
        fileData.put("AvctFileCategory", fileMap.get("AvctFileCategory"));
        return fileData;
	}
	
	/**
	 * 
	 * @param controllerMap, a map containing an AvctAddress (an IP address)
	 * @param targetMap, an optional target containing an AvctName of type AvctPortName 
	 * @param fileMap, a map containing a file in the AvctFileDataInputStream
	 * @return   a map containing an AvctReboot flag of type boolean set to true if the appliance reboots as part of the operation 
	 */
	public Map pushFile(Map controllerMap, Map targetMap, Map fileMap)
			throws DSViewException {
		
        // Routes by AvctFileCategory. Templates first set up certificates or known hosts as the
        // push reason requires, configuration files go to pushConfigurationFile, and only
        // avctFirmware reaches the upload below.
        logger.info("pushFile to "+ controllerMap.get("AvctAddress"));
		Map returnMap = new HashMap();
		Boolean is_cyclades_pm = false;
		
		List l = DebugUtils.flattenMapToList(targetMap);
		for (int i=0; i<l.size(); i++) {
			String s = (String)l.get(i);
			logger.info("targetMap contains: ["+s+"]");
		}
		if ("avctConfigTemplate".equals(fileMap.get("AvctFileCategory"))) {
			// For a replacement, the replaced unit is looked up by oid.
			if ("avctFilePushReasonReplacement".equals(fileMap.get("AvctFilePushReason"))) {
				DSViewHelper dsvh = DSViewHelper.getInstance();
				Map replacedUnitMap = dsvh.getDatabaseUnitMapByOid(controllerMap);
				if (replacedUnitMap != null ) {
					X509Certificate cert = (X509Certificate)replacedUnitMap.get("AvctUnitCertificate");
					// If the replaced unit's certificate differs from the appliance global
					// certificate, its certificate and oid are copied to the new controller and
					// the certificate and private key are installed on the appliance.
					if(!dsvh.getApplianceGlobalCertificate().equals(cert)){
						PrivateKey key = (PrivateKey) replacedUnitMap.get("AvctUnitCertificatePrivateKey");
						dsvh.addCertificateAndOid(controllerMap, replacedUnitMap);
						dsvh.setCertificatesInAppliance(controllerMap, cert, key);
						try {
							// A fixed five-second pause follows the certificate install before the
							// appliance is contacted again; an interruption only cuts the wait
							// short and is logged.
							Thread.sleep(5000);
						}catch (InterruptedException iex){
							logger.log(Level.FINEST,"error in sleep",iex);
						}
					}
				}
				// Known hosts and the SSH and syslog settings are pushed for every replacement,
				// even when no certificate was copied.
				addDSViewToKnownHosts(controllerMap);
				pushEnrollmentConfiguration(controllerMap);
			} else if ("avctFilePushReasonProvisioning".equals(fileMap.get("AvctFilePushReason"))
					&& ((Long)controllerMap.get("AvctOid")).longValue() != 0
					&& controllerMap.get("AvctUnitCertificate") == null) {
				// Provisioning of a repository unit (oid not 0) that has no certificate yet gets a
				// certificate and oid added, with no replaced unit.
				DSViewHelper dsvh = DSViewHelper.getInstance();
				dsvh.addCertificateAndOid(controllerMap, null);
				
			}
			// ensure that appliance receives configuration, otherwise push fails
	        AvTransFacade avtf = AvTransFacade.getInstance();
		    // The prepare-to-upload request is used as a reachability check after the certificate
		    // changes; any reply other than "yes" aborts the template push.
		    Map rspMap = avtf.exchangeDocument(controllerMap, "dsview.appliance_firmware_prepareToUpload", "get",60000);

			String response = (String) rspMap.get("response");
			if (!"yes".equals(response)) {
				throw new DSViewException(" Appliance did not respond after setting new certificate.");
			}
			
			
			return pushConfigurationTemplate(controllerMap, targetMap, fileMap);
		} else if ("avctConfig".equals(fileMap.get("AvctFileCategory"))) {
			return pushConfigurationFile(controllerMap, targetMap, fileMap, false);
		} else if ("avctUserConfig".equals(fileMap.get("AvctFileCategory"))) {
			return pushConfigurationFile(controllerMap, targetMap, fileMap, true);
		}

        Map params = new HashMap();
		
		// AvctFileCategory must be present here, and any value other than avctFirmware (case
		// ignored) is rejected.
		String fCategory = fileMap.get("AvctFileCategory").toString();
		if (!"avctFirmware".equalsIgnoreCase(fCategory)) {
			throw new DSViewException ("not firmware and not configuration!");
		}
		
		InputStream is = (InputStream)fileMap.get("AvctFileDataInputstream");
		String prepareToUploadPath, cancelPath, installPath;
		String filename;
		// PDU firmware goes through the pdu_firmware paths. The PDU index is the AvctIdentifier of
		// the first A connection of the target, and the upload name gets a random suffix.
		if ("avctCycladesPM".equals(fileMap.get("AvctFileType"))) {
			prepareToUploadPath = "dsview.pdu_firmware_prepareToUpload";
			cancelPath = "dsview.pdu_firmware_cancel";
			installPath = "dsview.pdu_firmware_install";
			filename = "pduImage-";
            // Each missing piece of PDU information stops the upload before anything is sent to
            // the appliance.
            ArrayList aConnections = (ArrayList)targetMap.get("AvctAConnections");
            if (aConnections == null) {
                throw new DSViewException(" Cannot get list of PDU connections "+
                                          "  Upload request failed. ");
            }
            HashMap unitA = (HashMap)aConnections.get(0);
            if (unitA == null) {
                throw new DSViewException(" Cannot access PDU "+
                                          "  Upload request failed. ");
            }
            String pduIndex = (String)unitA.get("AvctIdentifier");
            if (pduIndex == null) {
                throw new DSViewException(" Cannot get PDU identifier "+
                                          "   Upload request failed. ");
            }
            logger.fine("got pduIndex = [" + pduIndex + "] from the targetMap");
            params.put("pduIndex", pduIndex);
			is_cyclades_pm = true;
		} else {
			prepareToUploadPath = "dsview.appliance_firmware_prepareToUpload";
			cancelPath = "dsview.appliance_firmware_cancel";
			installPath = "dsview.appliance_firmware_install";
			filename = "avoImage";
		}
		String rndName;
		// Appliance firmware always uses the fixed name "avoImage" with no suffix.
		if (is_cyclades_pm) {
			rndName = Utils.generateRandomFilename(10, 10);
        } else {
			rndName = "";
		}
        filename = filename + rndName;
        params.put("localFilename", filename);
        logger.fine("specifiying [" + filename + "] as the filename");


		Map entityMap = controllerMap;
		
		// this is to get the upload semaphore - if all is fine, the appliance
		// will say "yes"; otherwise, an exception will be thrown
		AvTransFacade avtf = AvTransFacade.getInstance();		
		// The appliance only allows one upload at a time; a "yes" reply means it granted the
		// upload lock.
		Map rspMap = avtf.exchangeDocument(entityMap, prepareToUploadPath, "get",60000);
		String response = (String)rspMap.get("response");
        logger.info("response = ["+response+"]");
		if (!"yes".equals(response)) {
            logger.info("couldn't get semaphore to upload file");
            throw new DSViewException(" File locked in appliance. "+
                                      "  Upload request denied. ");
        }

        try {
            ApplianceSession comm = ApplianceSession.getInstance();		
			// PDU packages are converted to a binary image before upload. The upload itself may
			// take up to 600 s.
			if (is_cyclades_pm) {
				is = PduFirmware.convertPkgToBin(is);
			}

	        logger.fine("calling comm.uploadFile()...");
            comm.uploadFile(controllerMap, filename,
                    ApplianceCommunicationInterface.FileType.FIRMWARE, is, 600000);
	        logger.fine("... comm.uploadFile() complete");
        } catch (IOException e) {
            // On an upload failure or timeout, a cancel request is sent to release the upload lock
            // before the error is rethrown. The cancel reply is not checked.
            logger.log(Level.SEVERE, "IO Error uploading file ", e);
			// try to free the upload semaphore
            rspMap = getResponse(null, controllerMap, cancelPath, "exec",60000);
            throw new DSViewException(" Exception in Firmware Upgrade ", e);
        } catch (TimeoutException toe) {
            logger.log(Level.SEVERE, "Timeout while pushing file ", toe);
			// try to free the upload semaphore
            rspMap = getResponse(null, controllerMap, cancelPath, "exec",60000);
            throw new DSViewException(" Exception in Firmware Upgrade ", toe);
        }
		entityMap = controllerMap;
		
		// this is to start the install of the previously uploaded file
        // at this point, the upload semaphore is free and this operation
        // should succeed
		avtf = AvTransFacade.getInstance();		
		logger.fine("about to exchangeDoc -- install");
		// The install reuses params, so the PDU index and local file name go with it; it is
		// allowed 500 s.
		Map rspMap1 = avtf.exchangeDocument(entityMap, installPath, "exec",params,500000);
		logger.fine("exchangeDoc complete -- install");
		String reboot = (String)rspMap1.get("reboot");
		// The reboot flag is set before the error check, but a non-empty upgrade_error throws, so
		// the caller gets no result map in that case.
		if ("yes".equals(reboot)) {
			returnMap.put("AvctReboot", new Boolean(true));
		} else {
			returnMap.put("AvctReboot", new Boolean(false));
		}
		String upgrade_error = (String)rspMap1.get("upgrade_error");
		if (upgrade_error == null) {
			logger.info("upgrade_error is null");
		} else {
			logger.info("upgrade_error = ["+upgrade_error+"]");
		}
		// A missing or empty upgrade_error both count as success.
		if (upgrade_error != null) {
			if (!"".equals(upgrade_error)) {
				throw new DSViewException ("error upgrading firmware");
			}
		}
	
		returnMap.put("AvctClassification", "avctFileOperation");
		return (returnMap);
	}
	
	/**
	 * Uploads the backup archive under a random name with a 60 s timeout, asks the appliance to
	 * restore it, then asks it to remove the file. Replies to both requests are ignored.
	 */
	private void uploadAndRestoreConfig(Map controllerMap,
								 Map targetMap, 
								 Map fileMap, 
								 boolean userOnly)
        throws DSViewException {
        AvTransFacade avtf = AvTransFacade.getInstance();
        Map params = new HashMap();
        
        logger.info("restoreConfiguration()");

		// User-only restores are rejected before anything is uploaded.
		if (userOnly) {
			logger.info("user configuration not supported");
			throw new DSViewException ("user config not supported");
		}
        // First upload the file to the appliance
        InputStream is = (InputStream) fileMap.get("AvctFileDataInputstream");
        String rndName = Utils.generateRandomFilename(10, 10);
        String filename = "configFile-" + rndName + ".tgz";
        logger.info("specifiying [" + filename + "] as the filename");
        try {
            ApplianceSession comm = ApplianceSession.getInstance();
            comm.uploadFile(controllerMap, filename,
                    ApplianceCommunicationInterface.FileType.CONFIGURATION_BACKUP, is, 60000);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "IO Error uploading file ", e);
            throw new DSViewException("IO Error uploading file", e);
        } catch (TimeoutException e) {
            logger.log(Level.SEVERE, "Timeout while uploading file ", e);
            throw new DSViewException("Timeout uploading file ", e);

        }

        // The restore and remove requests identify the uploaded archive by the same localFilename.
        params.put("localFilename", filename);
        // AvctAddress is passed in the doc
        params.put("AvctAddress", controllerMap.get("AvctAddress"));

        logger.info("about to exchangeDoc");
        Map rspMap = avtf.exchangeDocument(controllerMap, "dsview.backupRestore_restoreconf", "exec", params, 60000);
        logger.info("exchangeDoc complete");

        logger.info("about to exchangeDoc");
        rspMap = avtf.exchangeDocument(controllerMap, "dsview.backupRestore_removeconf", "exec", params, 60000);
        logger.info("exchangeDoc complete");
    }

	/**
	 * Asks the appliance to build a template with the CREATE_TEMPLATE action, with no payload and
	 * a 300 s timeout. The category is added to the reply map, so it must be mutable.
	 */
	private Map getConfigurationTemplate(Map controllerMap,
								   Map targetMap, 
								   Map fileMap) 
				throws DSViewException {

		Map rspMap = new HashMap();
		
		AvTransFacade avtf = AvTransFacade.getInstance();

	    rspMap = avtf.exchangeDocument(controllerMap, "dsview.pushPullTemplate", AcsConstants.CREATE_TEMPLATE,300000);
		rspMap.put("AvctFileCategory", fileMap.get("AvctFileCategory"));
		return rspMap;
	}

	/**
	 * Chooses the template action from AvctFilePushReason: provisioning applies the template and
	 * replacement replaces it. The template stream is sent as the "template" payload, with up to
	 * 900 s.
	 */
	private Map pushConfigurationTemplate(Map controllerMap,
									Map targetMap, 
									Map fileMap) 
				 throws DSViewException {

		Map payload = new HashMap();
		String action = null;
		String ipAddress = (String)targetMap.get("AvctAddress");
		InputStream templateStream = (InputStream)fileMap.get("AvctFileDataInputstream");
		payload.put("template", templateStream);

		AvTransFacade avtf = AvTransFacade.getInstance();
		Map returnMap = new HashMap();

		//
		// Agreement between DSView and Appliance plugin is to set this value
		// as avctFilePushReason with values: avctFilePushReasonReplacement or
		// avctFilePushReasonProvisioning
		//
		String dsviewPushReason = (String)fileMap.get("AvctFilePushReason");
		if (dsviewPushReason != null) {
			if (dsviewPushReason.equals("avctFilePushReasonProvisioning")) {
				action = AcsConstants.APPLY_TEMPLATE;
			} else if (dsviewPushReason.equals("avctFilePushReasonReplacement")) {
				action = AcsConstants.REPLACE_TEMPLATE;
			}
		}

		// When the reason is missing or unrecognised, nothing is sent and the caller still gets an
		// avctFileOperation map.
		if(action != null){
			returnMap = avtf.exchangeDocument(controllerMap,
				"dsview.pushPullTemplate", action, payload,900000);
		}
		
		returnMap.put("AvctClassification", "avctFileOperation");
		return returnMap;
	}
	
	
	/**
	 * Restores a configuration archive and then resynchronises the repository; the result always
	 * reports that no reboot is needed.
	 */
	private Map pushConfigurationFile(Map controllerMap,
								Map targetMap, 
								Map fileMap,
								boolean userOnly) 
				 throws DSViewException {

		String ipAddress = (String)targetMap.get("AvctAddress");
		uploadAndRestoreConfig(controllerMap, targetMap, fileMap, userOnly);
		Map returnMap = new HashMap();
		boolean rebootRequired = false;
		
		returnMap.put("AvctClassification", "avctFileOperation");
		returnMap.put("AvctReboot", new Boolean(rebootRequired));
		
        // The update properties ask the repository to delete units with no connections, drop
        // offline connections and merge units by name.
        Map propertiesMap = new HashMap();
        propertiesMap.put("AvctClassification", "avctTopologyUpdateProperties");
        propertiesMap.put("AvctDeleteUnitsNoConnections", new Boolean(true));
        propertiesMap.put("AvctRemoveOfflineConnections", new Boolean(true));
        propertiesMap.put("AvctMergeUnitsByName", new Boolean(true));

        List discoveryData = new ArrayList();
        Map entityMap = new HashMap();
        Map info = new HashMap();
        // The target is rediscovered after the restore, and the first discovered unit replaces the
        // repository topology; this needs discovery to return at least one map.
        discoveryData = discovery(targetMap, info);
        entityMap = (Map) discoveryData.get(0);
        dsviewInterface = NmmAddonContextFactory.getNmmAddonContextFactory()
                .getNmmAddonContext().getDSView();
        repositoryService = dsviewInterface.getRepositoryService();
        repositoryService.updateTopology(entityMap, propertiesMap);
		
		return returnMap;
	}
	
    /**
     *
     * @param controllerMap
     * @param targetMap
     * @throws DSViewException
     */
    private void postEnrollUpdage(Map controllerMap,
            Map targetMap) throws DSViewException {
        // Performs the same discovery and topology update as pushConfigurationFile. It is run from
        // getData's timer after all ports were enabled.
        logger.fine("AcsConfigManagement: postEnrollUpdage() called");
        Map propertiesMap = new HashMap();
        propertiesMap.put("AvctClassification", "avctTopologyUpdateProperties");
        propertiesMap.put("AvctDeleteUnitsNoConnections", new Boolean(true));
        propertiesMap.put("AvctRemoveOfflineConnections", new Boolean(true));
        propertiesMap.put("AvctMergeUnitsByName", new Boolean(true));


        List discoveryData = new ArrayList();
        Map entityMap = new HashMap();
        Map info = new HashMap();
        discoveryData = discovery(targetMap, info);
        entityMap = (Map) discoveryData.get(0);
        dsviewInterface =
                NmmAddonContextFactory.getNmmAddonContextFactory().
                getNmmAddonContext().
                getDSView();
        repositoryService =
                dsviewInterface.getRepositoryService();
        repositoryService.updateTopology(entityMap, propertiesMap);
    }

	/**
	 * @param entityMap
	 * @throws DSViewException
	 * @see com.valtarex.plugin.common.ConfigManagement#configureAddress(java.util.Map)
	 */
	public void configureAddress(Map entityMap) throws DSViewException {
		// Address configuration needs no action for this appliance.
		return;
	}

	/**
	 * @param fromMap
	 * @param toMap
	 * @throws DSViewException
	 * @see com.valtarex.plugin.common.ConfigManagement#migrate(java.util.Map, java.util.Map)
	 */
	public void migrate(Map fromMap, Map toMap) throws DSViewException {
		// Migration needs no action for this appliance.
		return;
	}

    /**
     * Get data about an appliance.
     * @param controllerMap Map payload of the DSView AvctController entity.
     * This includes fields for the Credentials entity
     * @param targetMap AvctAddress is required
     * @param lDataKeys List of data values to read
     * @return Map with base data
     **/
    public Map getData(Map controllerMap, Map targetMap, List lDataKeys)
      throws DSViewException {
      // Only the AvctVersions key is served; other requested keys are ignored, and the result
      // always carries classification avctData.
      logger.info("getData " + controllerMap.get("AvctAddress"));
        Map dataMap = new HashMap();
        dataMap.put("AvctClassification", "avctData");
        Iterator iter = lDataKeys.iterator();

        while(iter.hasNext()) {
            String szDataKey = (String)iter.next();
            // Each occurrence of AvctVersions in the key list triggers its own request; a missing
            // versions map throws.
            if ("AvctVersions".equals(szDataKey)) {
                Map returnedMap = getResponse("GetData_rsp.xml", controllerMap, "dsview.getData","get", 60000);
                Map dataVersions = (Map)returnedMap.get("AvctVersions");
                if (dataVersions == null) {
                    throw new DSViewException("Unable to get firmware and boot code versions");
                } 
                
                Map versionMap = new HashMap();
                versionMap.put("AvctVersionApp", dataVersions.get("AvctVersionApp"));
                versionMap.put("AvctVersionBoot", dataVersions.get("AvctVersionBoot"));
                
                dataMap.put(szDataKey, versionMap);
            }
        }
	// After all ports were enabled, re-discover the unit after a short delay.
        if (redoDiscovery) {
            // Clearing the flag before scheduling means one enable-all-ports enrollment leads to
            // exactly one rediscovery.
            logger.info("Redo discovery as enable all ports are true");
            redoDiscovery = false;
            // A dedicated Timer runs the task once after 10 s; the task cancels the timer
            // afterwards so its thread ends. A failed resync is only logged.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    logger.info("timer task called, total thread: " + Thread.activeCount());
                    try {
                        postEnrollUpdage(controllerMap, targetMap);
                    } catch (DSViewException e) {
                        logger.log(Level.SEVERE, "Fail to start resync", e);
                    }
                    timer.cancel();
                }
            }, 10000);


        }
        return dataMap;
    }
	/**
	 * Queries power information of a PDU or one of its outlets.
	 */
	public Map getExtendedData(Map controllerMap, Map targetMap, Map infoMap)
	throws DSViewException {
		// Uses the power identifier of the target. An identifier of the form "pdu.outlet" requests
		// outlet data, a plain identifier requests PDU data, and no identifier returns an empty
		// map without contacting the appliance.
		Map payLoad = new HashMap();
		Map outMap = new HashMap();
		Map retMap = new HashMap();

		AvTransFacade facade = null;
		String avrelPath = null;
		String outletNum = null;
		logger.info("getExtendedData "+controllerMap.get("AvctAddress")+" target "+targetMap.get("AvctName")+" infoMap="+infoMap);
		
		// filter out power domain.
		String ipduIdentifier = PowerDataHelper.getIpduIdentifier(controllerMap, targetMap);
		if (ipduIdentifier != null) {
			int i = ipduIdentifier.indexOf(".");
			//checking whether using PDU/chain info for outlet
			if (i >= 0) {
				// Splits at the first dot; for example, "3.7" sends pduId "3" and outletNum "7" to
				// getOutletPowerData, while "3" sends only pduId to getPowerData.
				outletNum = ipduIdentifier.substring(i+1);
				ipduIdentifier = ipduIdentifier.substring(0,i);
				payLoad.put("outletNum", outletNum);
				avrelPath = "dsview.getOutletPowerData";
			} else {
				// some normal pdu 
				avrelPath = "dsview.getPowerData";
			}
			payLoad.put("pduId", ipduIdentifier);
			facade = AvTransFacade.getInstance();
			// The power query is given up to 120 s.
			outMap = facade.exchangeDocument(controllerMap, avrelPath, "get", payLoad, 120000);
		
			// The three reply sections are renamed to their Avct keys and then converted by
			// PowerDataHelper according to the requested infoMap.
			retMap.put("AvctDataPropertyInfo", outMap.get("DATA_PROPERTY_INFO"));
			retMap.put("AvctEnvironmentInfo", outMap.get("DATA_ENVIRONMENT_INFO"));
			retMap.put("AvctPowerInfo", outMap.get("DATA_POWER_INFO"));
			retMap = PowerDataHelper.translateDataMap(retMap, infoMap);
		
		} 
		logger.info("getExtendedData returning "+controllerMap.get("AvctAddress")+" target "+targetMap.get("AvctName")+" retMap="+retMap);
		return retMap;
	}
	private Map getResponseFromFile(String fileName) throws DSViewException {
		AvTransFacade facade = AvTransFacade.getInstance();
		return facade.getResponseFromFile(fileName);
	}

	/**
	 * Reports whether the avtrans.fromAppliance property is "true" after trimming. An IOException
	 * becomes a RuntimeException, and any other failure, such as a null value at trim, is logged
	 * and treated as true.
	 */
	private boolean getAvtransFromAppliance (){
		try {
			return CommonUtil.getInstance("commonutil").getProperty("avtrans.fromAppliance").trim().equals("true") ;
		} catch (IOException ioe) {
			throw new RuntimeException("Could not load property file", ioe);
		} catch(Exception e){
			logger.log(Level.SEVERE,"Fail to get the avtrans.fromAppliance",e);
			return true;
		}
	}
	/**
	 * Either reads the named canned response or exchanges a document with the appliance, depending
	 * on the property. The appliance payload holds only AvctAddress.
	 */
	private Map getResponse(String fromFile,Map entityMap, String path, String action, int timeout)throws DSViewException{
		Map returnedMap = new HashMap();
		// In file mode a file name is required, and in appliance mode path, action and entity are
		// required; a missing argument throws IllegalArgumentException.
		if(getAvtransFromAppliance() != true){
			if(fromFile == null){
				throw new IllegalArgumentException("Avtrans file name must be provided");
			}
			returnedMap = getResponseFromFile(fromFile);
		}
		else {
			if(path == null || action==null || entityMap==null){
				throw new IllegalArgumentException("EntityMap,action and path must be provided");
			}
			AvTransFacade facade = AvTransFacade.getInstance();
			Map payload = new HashMap();
		    payload.put("AvctAddress", entityMap.get("AvctAddress"));
			returnedMap = facade.exchangeDocument(entityMap, path, action, payload, timeout);	
	
		}
		return returnedMap;
	}


	/**
	 * set appliance server's ip:port for ssh and syslog
	 * @param unitMap is the map of current unit
	 */
	private void pushEnrollmentConfiguration(Map unitMap) {
		// Sends the server's SSH and syslog ports to the appliance. Any DSViewException is logged
		// and not rethrown, so enrollment and replacement continue.
		DSViewHelper dh = DSViewHelper.getInstance();
        try {
			if (logger.isLoggable(Level.INFO)) {
				logger.info("pushEnrollmentConfiguration.enroll() called");
			}

			String dsiewServerIp = ApplianceSession.getInstance().getLocalIPAddress(unitMap);

            // Without a local IP for this appliance, nothing is pushed.
            if (dsiewServerIp != null) {
				Map dsviewServer = dh.getDSViewServerMap();
                String dsviewSshDPort = (String) dsviewServer.get("AvctSshPort");
                String dsviewSyslogPort = (String) dsviewServer.get("AvctSyslogPort");

                // Configured port values are trimmed, and a missing value falls back to 4122 or
                // 4514.
                dsviewSshDPort = dsviewSshDPort == null ? DSVIEW_SSH_PORT : dsviewSshDPort.trim();
                dsviewSyslogPort = dsviewSyslogPort == null ? DSVIEW_SYSLOG_PORT : dsviewSyslogPort.trim();
                NmmServerPropertiesHandler nmmServerPropHelper = new NmmServerPropertiesHandler();
                // The address and ports go to NmmServerPropertiesHandler, which decides from the
                // unit map and address whether to push them.
                nmmServerPropHelper.pushServerPropertiesIfServerMatches(unitMap, dsiewServerIp,
                        dsviewSshDPort, dsviewSyslogPort);
            }
        } catch (DSViewException e) {
            logger.log(Level.SEVERE, "Fail to get DSVIew ssh/syslog Server Ports ", e);
        }

    }

    /**
     * Discovers the appliances found by an AIDP IPv6 range request.
     *
     * @param entityMap is the AvctEntity map
     * @param discoveryInfoMap is a map carrying some addittional information for discovery
     * @return list of units discovered
     * @throws DSViewException
     */
    public List discoveryByRange(Map entityMap, Map discoveryInfoMap) throws DSViewException {

        // Only avctRangeDiscovery entities are handled; any other classification returns an empty
        // list.
        List discoverList = new LinkedList();

        if ( "avctRangeDiscovery".equals(entityMap.get("AvctClassification")) ) {
			String bits = (String)entityMap.get("AvctDiscoverIpv6Bits");
			String subnet = (String)entityMap.get("AvctDiscoverIpv6Network");
            String scope = (String)entityMap.get("AvctDiscoverIpv6Level");
			String[] models = null;
			try{  
			   String[] modelProp = NMMProperties.getInstance().getProperty("models.codes").split(",");
			// get the model code only
			   int n = modelProp.length;
			   // models.codes holds pairs, and only the entry at each even position is kept. For
			   // example, "A,x,B,y" gives {"A", "B"}.
			   models = new String[n >> 1];  // divide by 2
			   int j = 0;
			   for (int i = 0; i < n; i += 2) {
				   models[j++] = modelProp[i];
			   }
			} catch (ApplicationException ex) {
				throw new DSViewException("AIDP request failed", ex);
			}			
			List<AidpDiscoverInfo> list;
			  try  {
                              // The scope selects the AIDP multicast address, and the prefix
                              // length is parsed from the bits string; AIDP failures become
                              // DSViewException.
                              list = AidpHelper.discoverConfiguredIPv6(AidpHelper.getAIDPMulticastAddress(scope), subnet, Integer.parseInt(bits), models);	
			  } catch (AidpException ex) {
				throw new DSViewException("AIDP request failed", ex);
			  }
			  
			List<Callable<Map>> appliancesList = new LinkedList<Callable<Map>>();
			// Each address found becomes a minimal unit map with oid 0, which is discovered later
			// on a pool thread.
			for (AidpDiscoverInfo di : list) {
                Map map = new HashMap();
                map.put("AvctClassification", "avctUnit");
                map.put("AvctAddress", di.getIpAddress().toString());
                map.put("AvctOid", 0L);
                Callable<Map> cm = new DiscoveryCaller(map);
                appliancesList.add(cm);
            }
            DSViewException lastException = null;
			// The pool size defaults to 4 and can be overridden with the
			// DiscoverSearchPage.MAX_DISCOVER_THREADS system property, which must be an integer.
			int numberOfThreads = 4;
			String str = System.getProperty("DiscoverSearchPage.MAX_DISCOVER_THREADS");
			if (str != null) {
				numberOfThreads =  Integer.parseInt(str);
			}
			
			// Pool threads are daemons, so they do not keep the JVM alive.
			ExecutorService es = Executors.newFixedThreadPool(numberOfThreads, new ThreadFactory() {
				@Override
				public Thread newThread(Runnable runnable) {
					Thread t = new Thread(runnable);
					t.setName("ACS 8000 plug-in discovery thread");
					t.setDaemon(true);
					return t;
				}
			});
			try {
				// invokeAll waits up to 900 s for all tasks together and cancels tasks still
				// running at that point.
				List<Future<Map>> listResult = es.invokeAll(appliancesList, 900000L, TimeUnit.MILLISECONDS);
				for (Future<Map> f : listResult) {
					Map map = null;
					try {
						// A failed task is skipped. If its cause is a DSViewException it is
						// remembered, so only the last such failure is kept.
						map = f.get();
					} catch (ExecutionException ex) {
						// check the cause
						if (ex.getCause() instanceof DSViewException) {
							lastException = (DSViewException) ex.getCause();
						}
						logger.log(Level.SEVERE,"error in discoveryByRange",ex);
						continue;
					} catch (InterruptedException ex) {
						logger.log(Level.SEVERE,"discoveryByRange interrupted",ex);
						throw new DSViewException("discoveryByRange interrupted", ex);
					}
					if (map != null) {
						discoverList.add(map);
					}
				}
			} catch (InterruptedException ex) {
				logger.log(Level.SEVERE,"discoveryByRange interrupted",ex);
				throw new DSViewException("discoveryByRange interrupted", ex);
			}finally{
				// clear the executorService
				es.shutdown();
			}

			// The remembered failure is thrown only when no unit was discovered; partial success
			// returns the units found and drops the errors.
			if (discoverList.isEmpty() && lastException != null) {
				throw lastException;
			}
		}
        return discoverList;
    }
}
