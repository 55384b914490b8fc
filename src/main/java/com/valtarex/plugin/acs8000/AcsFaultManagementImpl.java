package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.FaultManagementInterface;
import com.valtarex.plugin.common.PlugInEventHandler;
import com.valtarex.plugin.common.dialup.DialUpManager;
import com.valtarex.plugin.common.exception.application.ApplicationException;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.utils.DebugUtils;
import com.valtarex.plugin.utils.parser.AvTransDocument;
import com.valtarex.plugin.utils.parser.AvTransDocumentHelper;
import com.valtarex.plugin.utils.parser.AvTransFacade;
import com.valtarex.plugin.utils.parser.AvTransProcessor;
import com.valtarex.plugin.utils.parser.exception.ParseException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.jdom.Element;

/**
 * AcsFaultManagementImpl retrieves status and session information from
 * AVTransDocuments.
 */
public class AcsFaultManagementImpl implements FaultManagementInterface
{
	/** The logger. */
	private static Logger logger = LoggerUtil.getLogger();

	/**
	 * Instantiates a new acs fault management impl.
	 * 
	 * @param addOn
	 *            the add on
	 */
	@SuppressWarnings("unused")
	public AcsFaultManagementImpl(AcsAddOn addOn)
	{
	}

	/**
	 * get the status of a target or controller.
	 * 
	 * @param map
	 *            a fully populated map representing a controller and target.
	 * 
	 * @return A map of the status fields collected
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map getStatusInformation(Map map) throws DSViewException
	{
		// Trap-driven requests are answered from the trap data alone, with no exchange with the
		// appliance.
		String classification = (String) map.get("AvctClassification");
		if ("avctTrap".equals(classification))
			return getStatusFromEvent(map);

		logger.info("getStatusInformation " + map.get("AvctAddress"));
		
		// When true, responses are read from saved XML files instead of from the appliance.
		boolean readResponseFromAFile = false; // for testing
		Map rspMap;
		if (readResponseFromAFile)
		{
			rspMap = getResponseFromFile("getStatusInformation-rsp.xml");
			Ids.getInstance().fixConnectionPaths(rspMap);
		}
		else
		{
			AvTransFacade avtf = AvTransFacade.getInstance();
			// This call uses the longest timeout in this class: 150000, against 120000 for
			// sessions and 60000 elsewhere.
			Map applianceMap = avtf.exchangeDocument(map, "dsview.statusInformation", "get", 150000);
			rspMap = new HashMap();
			Ids.getInstance().assembleStatusMap(applianceMap, rspMap, null);
		}
		return rspMap;
	}

	/**
	 * TEST ROUTINE - gets an AVTransResponse Map from a file
	 * @return AVTransResponse Map
	 */
	private Map getResponseFromFile(String fileName) throws DSViewException
	{
		AvTransDocumentHelper helper = new AvTransDocumentHelper();
		AvTransDocument avTransDoc;
		try
		{
			// The file is read from a fixed directory; parse failures surface as DSViewException.
			avTransDoc = (AvTransDocument) helper.convert(new File("f:/work/avtrans/" + fileName));
		}
		catch (ParseException ex)
		{
			throw new DSViewException("error reading file " + fileName, ex);
		}
		AvTransProcessor avProcess = AvTransProcessor.getInstance("avtrans");
		try
		{
			Map optionMap = new HashMap(1);
			return avProcess.parseGetResponse(avTransDoc, optionMap);
		}
		catch (ApplicationException ex)
		{
			throw new DSViewException("parse error", ex);
		}
	}

	/**
	 * get the session information of a target.
	 * @param controllerMap controller map
	 * @param targetMap target map
	 * @return Map containing data
	 * @throws DSViewException
	 *             the DS view exception
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map getSessionInformation( Map controllerMap, Map targetMap ) throws DSViewException
	{
		logger.info("getSessionInformation " + controllerMap.get("AvctAddress"));
		
		// write the target map to logger
		List l = DebugUtils.flattenMapToList(targetMap);
		for (int i = 0; i < l.size(); i++)
		{
			String s = (String)l.get(i);
			logger.fine("targetMap contains: [" + s + "]");
		}
		
		   boolean readResponseFromAFile = false;  // for testing
		   Long oid_controller = (Long)controllerMap.get("AvctOid");
		   Long oid_target = (Long)targetMap.get("AvctOid");
		   Map rspMap;
		   
		if (readResponseFromAFile)
		{
				
				// The query targets the controller itself when both maps carry the same AvctOid. A
				// null controller AvctOid throws NullPointerException.
				if (oid_controller.equals(oid_target))
				{
					// query is for a controller
					rspMap = getResponseFromFile("getSessionInformation-2-rsp.xml");
				}
				else
				{
					   // The port id is discarded here, but the call still throws
					   // IllegalArgumentException unless the target has exactly one connection.
					   getPortId(targetMap);
					   rspMap = getResponseFromFile("getSessionInformation-1-rsp.xml");
				}
		}		
		else
		{
			// get the session information from the appliance
			   Map payload = new HashMap(); // create a param hash
			   
			   // Only a target query carries a portId; a controller query sends an empty payload.
			   if (!oid_controller.equals(oid_target))
			   {
					// query is for a target so add the portID to the payload
				   logger.fine("setting portId=[" + getPortId(targetMap) + "]");
				   payload.put("portId", getPortId(targetMap));
			   }
			   else
			   {
				logger.fine("oid_controller = " + oid_controller);
				logger.fine("target_controller = " + oid_target);
				   
			   }
			   
			   AvTransFacade avtf = AvTransFacade.getInstance();
			   
			   rspMap = avtf.exchangeDocument(controllerMap, "dsview.sessionInformation", "get", payload, 120000);
			   // A response without AvctList is returned without start-time conversion.
			   List avctList = (List)rspMap.get("AvctList");
			   if (avctList != null)
			   {
			      for( int i = 0; i < avctList.size(); i++)
			      {
			    	  Map avctAttributes = (Map)avctList.get(i);
			    	  avctAttributes = (Map)avctAttributes.get("AvctAttributes");
			    	  if (avctAttributes != null)
			    	  {
			    		  // the appliance returns the session duration in 'AvctStartTime'
			    		  Long sessTime = (Long)avctAttributes.get("AvctStartTime");
			    	      // replace it with the actual start time
			    	      sessTime = System.currentTimeMillis() - sessTime;
			    	      // The appliance sends the session's duration, not its start, under
			    	      // AvctStartTime, so it is rewritten in place as now minus duration and
			    	      // treated as milliseconds. For example, now = 1,000,000 and duration =
			    	      // 30,000 gives a start time of 970,000. A missing AvctStartTime throws
			    	      // NullPointerException when unboxed.
			    	      avctAttributes.put("AvctStartTime", sessTime);
			    	  }
			      }
			   }
		}
		
		logger.fine("it's going to use: SESSION_LIST = AvctList");
		logger.fine("and ELEM_RE'SHIP_ID = avctId");
		
		// fix the avctIds with correct format
		Ids.getInstance().fixAvctIds(rspMap);
		
		logger.info("getSessionInformation " + controllerMap.get("AvctAddress") + " returning [" + rspMap + "]" );

		return rspMap;
	}

	/**
	 * Disconnect a session.
	 * 
	 * @param controllerMap
	 *            the a fully populated map representing a controller and target & session
	 * 
	 * @throws DSViewException
	 *             the DS view exception
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void disconnectSession(Map controllerMap, Map targetMap, Map sessionMap) throws DSViewException
	{
		// extract session ID
		String sessionId = ((String) sessionMap.get("AvctId"));
		
		// create a param hash
		Map payload = new HashMap();
		// The session id is passed through unchecked; a null AvctId is sent as null.
		payload.put("AvctId", sessionId);
		
		logger.info("disconnectSession " + controllerMap.get("AvctAddress"));
		
		// write the session map to logger
		List l = DebugUtils.flattenMapToList(sessionMap);
		for (int i = 0; i < l.size(); i++)
		{
			String s = (String)l.get(i);
			logger.fine("sessionMap contains: [" + s + "]");
		}

		AvTransFacade avtf = AvTransFacade.getInstance();
		avtf.exchangeDocument(controllerMap, "dsview.disconnectSession", "exec", payload, 60000);
		return;
	}

	/**
	 * this target has one and only one connection, so we will get the port from
	 * there.
	 * 
	 * @param target
	 *            the target map
	 * 
	 * @return String of port
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private String getPortId(Map target)
	{
		List list = (List) target.get("AvctAConnections");
		// Precondition: the target has exactly one A-end connection. A missing list or a missing
		// AvctAEndPort throws NullPointerException instead.
		if (list.size() != 1)
		{
			throw new IllegalArgumentException("expecting only one connection for this target " + target.get("AvctName"));
		}
		Map map = (Map) list.get(0);
		String connection_id = (String) map.get("AvctIdentifier");
		logger.fine("AvctIdentifier=" + connection_id);
		
		// so this is the A-End port
		Integer port = (Integer)map.get("AvctAEndPort");
		logger.fine("AvctAEndPort=" + port.toString());
		return port.toString();
	}

	/**
	 * get status info from an event trap map, this method is invoked for traps
	 * only.
	 * 
	 * @param trapMap
	 *            A map containing the trap data
	 * 
	 * @return A filtered list of the data from the trap map only what we need
	 * @throws DSViewException
	 *             if the unit data is missing or the outlet path can't be built
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map getStatusFromEvent(Map trapMap) throws DSViewException
	{
		Map statusData = new HashMap();
		Integer eventid = (Integer) trapMap.get("AvctSpecificId");
		Map unitMap = (Map) trapMap.get("AvctUnit");
		
		// Checked before the dial-up manager is told the primary network is up, so a trap without
		// unit data changes nothing.
		if (unitMap == null)
			throw new DSViewException("Unable to get data from the unit ");

		//DialUpManager is a singleton and can be shared by all units
		DialUpManager.getInstance().primaryNetworkUp(unitMap);
		
		// A trap without AvctSpecificId throws NullPointerException here.
		logger.info("getStatusInformation returning unit status for event " + eventid.intValue());
		String connectionIDprefix = "ttyS";
		// Events 1, 50 and 51 set the root status themselves. Every other event id, including
		// unknown ones and 300, gets root responding/on at the end of this method.
		boolean unitStatusUpdated = false;
		Map varBindings = (Map) trapMap.get("AvctSnmpVarBindings");

		if (eventid.intValue() == 1) // EVENT=1 indicates appliance is rebooting
		{
			logger.fine("getStatusInformation processing event 1 - Appliance is rebooting");			
			Map mapSessionStatusByType = new HashMap();
			mapSessionStatusByType.put("avctSerial", "avctIdle");
			statusData.put("avctRoot", getStatusMap("avctNotResponding", mapSessionStatusByType, "avctOff"));
			// Only a reboot marks every connected target. Each target is set to not available with
			// unknown power and idle serial sessions.
			prepareStatusForTargets(statusData, trapMap);
			unitStatusUpdated = true;
		}
		else if (eventid.intValue() == 50) // EVENT=50 indicates a user logged onto the appliance
		{
			logger.fine("getStatusInformation processing event 50 - User logged into appliance");
			Map mapSessionStatusByType = new HashMap();
			mapSessionStatusByType.put("avctSerial", "avctActive");
			statusData.put("avctRoot", getStatusMap("avctResponding", mapSessionStatusByType, "avctOn"));
			unitStatusUpdated = true;
		}
		else if (eventid.intValue() == 51) // EVENT=51 indicates a user logged out of the appliance
		{
			logger.fine("getStatusInformation processing event 51 - User logged out from appliance");
			Map mapSessionStatusByType = new HashMap();
			mapSessionStatusByType.put("avctSerial", "avctIdle");
			statusData.put("avctRoot", getStatusMap("avctResponding", mapSessionStatusByType, "avctOn"));
			unitStatusUpdated = true;
		}		
		else if (eventid.intValue() == 150) // EVENT=150 indicates a serial session has started
		{
			logger.fine("getStatusInformation processing event 150 - Appliance serial session started");			
			String portNumber = varBindings.get(PlugInEventHandler.getInstance().getOID("acsTrapObjectSerialPortNumber")).toString();
			Map mapSessionStatusByType = new HashMap();
			mapSessionStatusByType.put("avctSerial", "avctActive");
			// The key is the serial device name built from the trap's port, e.g. port 5 gives
			// "ttyS5", then converted to a connection path. Missing var bindings or a missing port
			// binding throw NullPointerException.
			String key = Ids.getInstance().convertConnectionPath(connectionIDprefix + portNumber);
			statusData.put(key, getStatusMap("avctResponding", mapSessionStatusByType, "avctOn"));
		}
		else if (eventid.intValue() == 151) // EVENT=151 indicates a serial session has stopped
		{
			logger.fine("getStatusInformation processing event 151 - Appliance serial session stopped");			
			String portNumber = varBindings.get(PlugInEventHandler.getInstance().getOID("acsTrapObjectSerialPortNumber")).toString();
			Map mapSessionStatusByType = new HashMap();
			mapSessionStatusByType.put("avctSerial", "avctIdle");
			String key = Ids.getInstance().convertConnectionPath(connectionIDprefix + portNumber);
			statusData.put(key, getStatusMap("avctResponding", mapSessionStatusByType, "avctOn"));
		}
		else if (eventid.intValue() == 100) // EVENT=100 indicates power on detected on a serial port
		{
			logger.fine("getStatusInformation processing event 100 - Power on detected on serial port");			
			String portNumber = varBindings.get(PlugInEventHandler.getInstance().getOID("acsTrapObjectSerialPortNumber")).toString();
			String key = Ids.getInstance().convertConnectionPath(connectionIDprefix + portNumber);
			// A null session map means this entry carries no per-type session status, only
			// operational and power status.
			statusData.put(key, getStatusMap("avctResponding", null, "avctOn"));
		}
		else if (eventid.intValue() == 101) // EVENT=101 indicates power off detected on a serial port
		{
			logger.fine("getStatusInformation processing event 101 - Power off detected on serial port");			
			String portNumber = varBindings.get(PlugInEventHandler.getInstance().getOID("acsTrapObjectSerialPortNumber")).toString();
			String key = Ids.getInstance().convertConnectionPath(connectionIDprefix + portNumber);
			statusData.put(key, getStatusMap("avctNotResponding", null, "avctOff"));
		}
		else if (eventid.intValue() == 300) // EVENT=300 only updates the unit status
		{
		}
		else if (eventid.intValue() == 352) // EVENT=352 indicates an outlet was turned on
		{
			logger.fine("getStatusInformation processing event 352 - Outlet turned on");			
			String portNumber = varBindings.get(PlugInEventHandler.getInstance().getOID("acsTrapObjectSerialPortNumber")).toString();
			String pduNumber =  varBindings.get(PlugInEventHandler.getInstance().getOID("acsTrapObjectPduNumber")).toString();
			String ipduID =  varBindings.get(PlugInEventHandler.getInstance().getOID("acsTrapObjectPduId")).toString();
			String socketNumber =  varBindings.get(PlugInEventHandler.getInstance().getOID("acsTrapObjectSocketNumber")).toString();
			// Finds the iPDUs chained on the trap's serial port of this unit.
			List<Map> connectedIPDUS = DSViewHelper.getInstance().getConnectedIpduAppliances(portNumber, unitMap);
			String outletRelationShip;
			try 
			{
				// ApplicationException is wrapped with the event number and unit address;
				// DSViewException propagates unchanged.
				outletRelationShip = buildConnectionPathBySocket(connectedIPDUS, portNumber, pduNumber, ipduID, socketNumber);
			} 
			catch (ApplicationException e) 
			{
				throw new DSViewException("Event 352 - Unable to get status for unit " + unitMap.get("AvctAddress"), e);
			}
			statusData.put(outletRelationShip, getStatusMap("avctResponding", null, "avctOn"));
		}
		else if (eventid.intValue() == 354) // EVENT=354 indicates an outlet was turned off
		{
			logger.fine("getStatusInformation processing event 354 - Outlet turned off");			
			String portNumber = varBindings.get(PlugInEventHandler.getInstance().getOID("acsTrapObjectSerialPortNumber")).toString();
			String pduNumber =  varBindings.get(PlugInEventHandler.getInstance().getOID("acsTrapObjectPduNumber")).toString();
			String ipduID =  varBindings.get(PlugInEventHandler.getInstance().getOID("acsTrapObjectPduId")).toString();
			String socketNumber =  varBindings.get(PlugInEventHandler.getInstance().getOID("acsTrapObjectSocketNumber")).toString();
			List<Map> connectedIPDUS = DSViewHelper.getInstance().getConnectedIpduAppliances(portNumber, unitMap);
			String outletRelationShip;
			try 
			{
				outletRelationShip = buildConnectionPathBySocket(connectedIPDUS, portNumber, pduNumber, ipduID, socketNumber);
			} 
			catch (ApplicationException e) 
			{
				throw new DSViewException("Event 354 - Unable to get status for unit " + unitMap.get("AvctAddress"), e);
			}
			statusData.put(outletRelationShip, getStatusMap("avctNotResponding", null, "avctOff"));
		}
		
		if (!unitStatusUpdated)
			statusData.put("avctRoot", getStatusMap("avctResponding", null, "avctOn"));
		return statusData;
	}
		
	/**
	 * create a properly formated Map for status fields.
	 * 
	 * @param szOperationalStatus
	 *            operational status
	 * @param mapSessionStatusByType
	 *            a map of session types with their status
	 * @param szPowerStatus
	 *            power status
	 * 
	 * @return a properly formated Map for status fields
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map getStatusMap(String szOperationalStatus, Map mapSessionStatusByType, String szPowerStatus)
	{
		Map map = new HashMap();
		map.put("AvctOperationalStatus", szOperationalStatus);
		map.put("avctSessionStatus", mapSessionStatusByType);
		map.put("AvctPowerStatus", szPowerStatus);

		return (map);
	}

	   /**
	    * Gets the state of list of connections - similar to getStatusInformation
	    * 
	    * @param unit the unit map
	    * 
	    * @param connections the connections to query
	    * 
	    * @return a map of each connection to its status
	    * 
	    * @throws DSViewException if the exchange with the appliance fails
	    */
	    @SuppressWarnings({ "unchecked", "rawtypes" })
		public Map getStatusInformation(Map unit, List connections) throws DSViewException
	    {
	       Map docSend= new HashMap();
	       Map docReceive= new HashMap();
	       Map connectionStatus= new HashMap();

	       // Add the parameters to the document
	       docSend.put("connectionStatusRow", connections);

	       AvTransFacade avtf = AvTransFacade.getInstance();
	
	       docReceive = avtf.exchangeDocument(unit, "dsview.connectionStatusInformation", "exec", docSend, 60000);

	       // The result has one entry per requested connection, with null where the appliance
	       // returned no status. Duplicate connections collapse to one key.
	       for ( Object connection : connections )
	       {
	    	   connectionStatus.put(connection, docReceive.get(connection));
	       }
	       logger.info("getStatusInformation for connections returning " + unit.get("AvctAddress") + " " + connectionStatus);
	       return connectionStatus;
	    }
	
	    /**
	     * Get all the traps that are configurable for the device, not only
	     * the ones that are currently configured.
	     */
	    @SuppressWarnings({ "unchecked", "rawtypes" })
		public List getConfigurableTraps(Map controllerMap)
	      throws DSViewException
	    {
				logger.fine("dsrPluginFaultManagmentInterface:getConfigurableTraps called");
				
				String szClassification = (String) controllerMap.get("AvctClassification");
				// Error 1001 is raised before any exchange when the controller has no
				// classification.
				if (szClassification == null) { throw new DSViewException(1001); }

				ArrayList ar = new ArrayList();
				Map rspMap = null;
				
				AvTransFacade avtf = AvTransFacade.getInstance();
				
				try
				{
					rspMap = avtf.exchangeDocument(controllerMap, "events", "get", 60000);
					
				    HashMap eventsTable = (HashMap)rspMap.get("eventsTable");
				    				    
				    // eventsTable is a HashMap, so the order of the returned trap list is not
				    // defined.
				    Set<String> set = eventsTable.keySet();
				    Iterator itr = set.iterator();

				    while (itr.hasNext()) 
				    {
				        String row_id = (String)itr.next();
				        
				        // The "com.valtarex.hidden" row, matched ignoring case, holds no event and
				        // is skipped.
				        if (row_id != null && row_id.compareToIgnoreCase("com.valtarex.hidden") != 0)
				        {
							ArrayList eventRow = (ArrayList)eventsTable.get(row_id);
							
							// Row layout: column 0 is the event id, column 1 its display name.
							String event_id = (String)eventRow.get(0);
							String event_name = (String)eventRow.get(1);
							
							HashMap trapConfig = new HashMap();
			    			trapConfig.put("AvctClassification", "avctTrapConfiguration");
							trapConfig.put("AvctTrapConfigEnterpriseOid", AcsConstants.TRAP_CONFIG_ENTERPRISE_ID);			
							trapConfig.put("AvctTrapConfigTrapId", event_id);			
							// The event id serves as both the trap id and the unique id that
							// configureTraps looks up.
							trapConfig.put("AvctTrapConfigUniqueId", event_id);			
							trapConfig.put("AvctTrapConfigLabel", event_name);			
				    
							ar.add(trapConfig);
						}
						
					}
				}
				catch (DSViewException e)
				{
					// DSViewException is rethrown as is; any other failure, such as a missing
					// table or an unexpected row type, is wrapped with the controller address.
					e.printStackTrace();
					throw e;
				}				
				catch (Exception e)
				{
					e.printStackTrace();
					throw new DSViewException("invalid events table from " + controllerMap.get("AvctAddress"), e);
				}				
				
				return ar;
	    }

	    
	    /**
	     * Enables or disables the SNMP trap destination of the given events
	     * on the appliance, sending only the ones whose state changed.
	     */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public void configureTraps(Map controllerMap, List trapConfigList)
	      throws DSViewException
	    {
	    	try 
	    	{
	    		HashMap eventsConfTable = getEventsConfiguration(controllerMap);
				AvTransFacade avtf = AvTransFacade.getInstance();
				Map paths;
				List enableTrapList = new ArrayList();
				List disableTrapList = new ArrayList();
				
	    		for (int i = 0; i < trapConfigList.size(); i++)
	    		{
	    			HashMap trapConfig = (HashMap)trapConfigList.get(i);
	    			String event_id = (String)trapConfig.get("AvctTrapConfigUniqueId");
	    			// The current state is looked up by "<event id>.trap", e.g. "20.trap", as
	    			// built by getEventsConfiguration.
	    			String trap_config_original_state = (String)eventsConfTable.get(event_id+".trap");
	    			String trap_config_state = (String)trapConfig.get("AvctTrapConfigState");
					// An entry is skipped when no state is given, or when the requested state
					// matches the appliance's current "tick.yes"/"tick.no" value, compared
					// ignoring case. An event id absent from the appliance table gives a null
					// original state and a NullPointerException, which is wrapped below.
					if (
								trap_config_state == null 
							|| 
								(  trap_config_state.compareTo("AvctTrapConfigStateEnabled") == 0 && trap_config_original_state.compareToIgnoreCase("tick.yes") == 0 )
							||
								(  trap_config_state.compareTo("AvctTrapConfigStateDisabled") == 0 && trap_config_original_state.compareToIgnoreCase("tick.no") == 0 )	
						) 
					{
	    			// skip, state was not specified or didn't change from original
						}
	    			else
	    			{
	    				// Any state other than AvctTrapConfigStateEnabled that was not skipped
	    				// above is treated as a disable request, including unrecognised values.
	    				if ( trap_config_state.compareTo("AvctTrapConfigStateEnabled") == 0 )
	    					enableTrapList.add(event_id);
	    				else
	    					disableTrapList.add(event_id);
	    			}
	    		}
	    		
    			// path for units > event_notification > events > multievent_edit
    	      	paths = new HashMap();
    	      	// Both saves target the same multi-event edit page.
    	      	paths.put ("path", "units.event_notification.events.multievent_edit");
    	      	
    	      	
	    		// Enables and disables go out as two separate saves, enables first. If the first
	    		// save throws, the second is never sent. A save is only sent for a non-empty list.
	    		if (enableTrapList.size() > 0)
	    		{
	    	      Map payload = generatePayload(true, enableTrapList);
				  avtf.exchangeDocument(controllerMap, paths, "save", payload, 60000, new HashMap());
	    		}
	    		
	    		if (disableTrapList.size() > 0)
	    		{
	    	      Map payload = generatePayload(false, disableTrapList);
				  avtf.exchangeDocument(controllerMap, paths, "save", payload, 60000, new HashMap());
	    		}
	    	}
	    	catch (DSViewException e)
	    	{
	    		e.printStackTrace();
	    		throw e;
	    	}				
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    		throw new DSViewException("unable to configure traps on " + controllerMap.get("AvctAddress"), e);
	    	}				
	    }

	    /**
	     * Derives an outlet's connection path / relationship ID given the input properties
	     * 
	     * @param connectedIPDUS 
	     * @param portNumber
	     * @param pduNumber
	     * @return the outlet's composite connection path
	     * @throws ApplicationException
	     * @throws DSViewException 
	     */
	    private String buildConnectionPathBySocket(List connectedIPDUS, String portNumber, String pduNumber, String pduID, String socket) throws ApplicationException, DSViewException 
	    {
			// The outlet path depends on the iPDUs chained on the serial port as well as the PDU
			// number, PDU id and socket.
			return Ids.getInstance().buildOutletConnectionPath(connectedIPDUS, portNumber, pduNumber, pduID, socket);
		}
	    
	    /**
	     * prepare the status for all connected TARGET connections.
	     * @param statusData map containing status
	     * @param trapMap existing map data
	     * @throws DSViewException
	     */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		private void prepareStatusForTargets(Map statusData, Map trapMap) throws DSViewException
		{
			Map entityMap = (Map)trapMap.get("AvctUnit");
			List connList = (List)entityMap.get("AvctZConnections");
			// Falls back to looking up the connected targets when the unit map carries no
			// AvctZConnections list.
			if (connList == null)
				connList = DSViewHelper.getInstance().getConnectedTargets(entityMap);

			String connOperationalStatus = "avctNotAvailable";
			String connPowerStatus = "avctUnknown";

			Map mapSessionStatusByType = new HashMap();
			// A single session-type map instance is shared by all target entries, so changing one
			// entry's session map changes them all.
			mapSessionStatusByType.put("avctSerial","avctIdle");

			for (int i = 0; i < connList.size(); i++)
			{
				Map connMap = (Map)connList.get(i);
				String connId = (String)connMap.get("AvctIdentifier");
				// AvctAEndPort must be an Integer; a missing value throws NullPointerException.
				String connPort = Integer.toString(((Integer)connMap.get("AvctAEndPort")).intValue());
				String relationShipId = Ids.getInstance().connectionPath(connPort, connMap.get("AvctType"), connId);

				logger.fine("**>status info from EVENT 1=>"
							+ relationShipId + " - "
							+ connPowerStatus + " - "
							+ connOperationalStatus +" - "
							+ mapSessionStatusByType.values().toString());


				statusData.put(relationShipId, getStatusMap(connOperationalStatus, mapSessionStatusByType, connPowerStatus));

			}
		}
		
		/**
		 * Builds the save payload that switches the SNMP trap destination for all listed events at
		 * once, through hidden multi-event parameters.
		 */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		    private Map generatePayload(boolean enableTrapSetting, List eventsList)
		    {
				Map payload = new HashMap();
				List hiddenList = new ArrayList();
		    	
		        Element parameter = new Element("parameter");
		        parameter.setAttribute("structure", "hidden");
		        
		        Element value = new Element("value");
		        
		        // state_var and state_val are parallel lists: the i-th value of state_val belongs
		        // to the i-th name here. The order is syslog, SNMP trap, SMS, email, DSView, and
		        // both lists must keep it.
		        Element param_state_var = new Element("parameter");
		        param_state_var.setAttribute("structure", "hidden");
		        param_state_var.setAttribute("id", "state_var");
		        
		        value = new Element("value");
		        value.addContent("multisendSyslog");
		        param_state_var.addContent(value);

		        value = new Element("value");
		        value.addContent("multisendSnmpTrap");
		        param_state_var.addContent(value);
		        
		        value = new Element("value");
		        value.addContent("multisendSms");
		        param_state_var.addContent(value);
		        
		        value = new Element("value");
		        value.addContent("multisendEmail");
		        param_state_var.addContent(value);

		        value = new Element("value");
		        value.addContent("multisendToDSView");
		        param_state_var.addContent(value);

		        Element param_state_val = new Element("parameter");
		        param_state_val.setAttribute("structure", "hidden");
		        param_state_val.setAttribute("id", "state_val");

		        
		        value = new Element("value");
		        value.addContent("false");
		        param_state_val.addContent(value);

		        // Only the SNMP-trap slot varies. It holds "false" when enabling and "true" when
		        // disabling, the opposite of the requested setting. The other four slots are
		        // always "false".
		        value = new Element("value");
		        if (enableTrapSetting)
		            value.addContent("false");
		        else
		        	value.addContent("true");
		        param_state_val.addContent(value);

		        value = new Element("value");
		        value.addContent("false");
		        param_state_val.addContent(value);

		        value = new Element("value");
		        value.addContent("false");
		        param_state_val.addContent(value);

		        value = new Element("value");
		        value.addContent("false");
		        param_state_val.addContent(value);

		        Element param_multievents = new Element("parameter");
		        param_multievents.setAttribute("structure", "hidden");
		        param_multievents.setAttribute("id", "multi_event");

		        
		        // An empty event list yields an empty payload map with no hidden parameters.
		        // configureTraps only calls this with a non-empty list.
		        if (eventsList.size() > 0)
		        {
		        	for (int i = 0; i < eventsList.size(); i++)
		        	{
		        		value = new Element("value");
		        		value.addContent((String)eventsList.get(i));
		        		param_multievents.addContent(value);
		        	}
		        	
			        hiddenList.add(param_state_var);
			        hiddenList.add(param_state_val);
			        hiddenList.add(param_multievents);
			        
			        // The hidden parameters go under the same "com.valtarex.hidden" key that is
			        // skipped when events are read.
			        payload.put("com.valtarex.hidden", hiddenList);
		        	
		        	if (enableTrapSetting)
		        		payload.put("multisendSnmpTrap", "true");
		        	else
		        		payload.put("multisendSnmpTrap", "false");
		        	payload.put("multisendSyslog", "false");
		        	payload.put("multisendToDsview", "false");
		        	payload.put("multisendEmail", "false");
		        	payload.put("multisendSms", "false");
		        }
		        return payload;
		    }
		    
		    /**
		     * Reads the appliance's per-event destination settings into a flat map. Exchange and
		     * cast failures propagate unwrapped; configureTraps wraps them.
		     */
		    @SuppressWarnings({ "unchecked" })
		    private HashMap getEventsConfiguration(Map controllerMap) throws DSViewException
		    {
		    	
		    HashMap eventsConfTable = new HashMap();
				Map rspMap = null;
				
				AvTransFacade avtf = AvTransFacade.getInstance();
				rspMap = avtf.exchangeDocument(controllerMap, "events", "get", 60000);
				
			    HashMap eventsTable = (HashMap)rspMap.get("eventsTable");
			    				    
			    Set<String> set = eventsTable.keySet();
			    Iterator itr = set.iterator();

			    while (itr.hasNext()) 
			    {
			        String row_id = (String)itr.next();
			        
			        if (row_id != null && row_id.compareToIgnoreCase("com.valtarex.hidden") != 0)
			        {
						ArrayList eventRow = (ArrayList)eventsTable.get(row_id);
			        
						String event_id = (String)eventRow.get(0);
						// Row layout: column 2 trap, 3 syslog, 4 DSView, 5 email, 6 SMS.
						String destination_trap = (String)eventRow.get(2);			
						String destination_syslog = (String)eventRow.get(3);			
						String destination_dsview = (String)eventRow.get(4);			
						String destination_email = (String)eventRow.get(5);			
						String destination_sms = (String)eventRow.get(6);					
			    
						// Keys are the event id plus a destination suffix, e.g. event "20" gives
						// "20.syslog", "20.trap", "20.sms", "20.email" and "20.dsview".
						eventsConfTable.put(event_id+".syslog", destination_syslog);
						eventsConfTable.put(event_id+".trap", destination_trap);
						eventsConfTable.put(event_id+".sms", destination_sms);
						eventsConfTable.put(event_id+".email", destination_email);
						eventsConfTable.put(event_id+".dsview", destination_dsview);
					}
					
				}		    	
		    	return eventsConfTable;
		    }		    	
	
}
