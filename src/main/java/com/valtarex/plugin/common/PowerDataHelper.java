package com.valtarex.plugin.common;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.plugin.common.controller.StandardController;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.common.utils.Utils;
import com.valtarex.plugin.utils.parser.AvTransFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * This class contains a number of methods related to power management.
 * 
 */
public class PowerDataHelper {
	
	// Logger used to log events
	private static Logger logger = LoggerUtil.getLogger();
	
	/**
	 * This method determines the IP PDU outlet identifier for a target. The PDU ID
	 * (index) is determined and the outlet number is appended to the PDU ID, separated
	 * by a period.  If no PDU is associated with the target, the return value is null.
	 * 
	 * @param controllerMap Controller map containing the connection
	 * @param targetMap Target map for which the identifier is to be constructed.
	 * @return the outlet ID or null if no PDU is associated with the target.
	 */
	public static String getIpduIdentifier(Map controllerMap, Map targetMap)
    {
		String pduId = null;
		ArrayList category = (ArrayList) targetMap.get("AvctCategory");
		
		if(category != null){
			Map conn = null;
			// get all connections from the controller and find the correct one 
			List zConnections = (List) controllerMap.get("AvctZConnections");
    		if (zConnections == null) {
    			Long targetOID = (Long)targetMap.get("AvctOid");
    			if (category.contains("avctCategoryAppliance")) {
    				conn = NmmRepositoryHandler.getTargetSideUnitMapping(targetOID, targetMap);
    			} else if (category.contains("avctCategoryCascadeDevice")) {
    				conn = NmmRepositoryHandler.getUserSideUnitMapping(targetOID, targetMap);
    			} else {
    	    		logger.severe("controllerMap does not contain UNIT_ZCONNECTIONS");		
    			}
    		} else {
    			conn = (Map)zConnections.get(0);
    		}
    		
    		if (conn != null) {
    			pduId = (String) conn.get("AvctIdentifier");
    			// For target devices, the outlet number also needs to be added to the ID.
    			if (category.contains("avctCategoryTargetDevice") && (pduId != null)) {
        			String outletId = getOutletId(targetMap);
        			// For example, PDU "3" and outlet "5" give "3.5". An invalid or missing outlet
        			// makes the whole id null.
        			pduId = (outletId == null) ? null : pduId + "." + outletId;
    			}
    		}
		}
		return pduId;
	}
	
	/**
	 * This method gets the PDU port/outlet ID for an IP PDU PowerStrip unit.
	 * 
	 * @param targetMap Unit map representing the power strip.
	 * @return the outlet ID.
	 */
	private static String getOutletId(Map targetMap) {

		String outletId = null;
		
		List aConnections = (ArrayList)NmmRepositoryHandler.getUserSideUnitMappings(targetMap);

		if (aConnections != null) {
    		for (Iterator iter= aConnections.listIterator(); iter.hasNext();) {
    			Map conn= (Map)iter.next();
    			if("avctPower".equals(conn.get("AvctType"))){
    				outletId = (String) conn.get("AvctIdentifier");
    				int outletNum = Utils.parseInt(outletId);
    				if (outletNum <= 0) {
    		    		logger.severe("Invalid outlet ID " + outletId);
    		    		return null;
    				}
    				break;
    			}
    		}
		}
		
		return outletId;
	}

	/**
	 * This method performs an IP PDU action.
	 * @param controllerMap Controller map of the PDU.
	 * @param targetMap Map of the unit the action is performed on.
	 * @param szOperationId Operation to be performed.
	 * @throws DSViewException
	 */
	public static void executeIPDUOperations(Map controllerMap, Map targetMap, String szOperationId) throws DSViewException{
		
		String pduId = null;
		String portId = null;
		ArrayList targetCategories = (ArrayList)targetMap.get("AvctCategory");
		
		// When the target is the controller itself, both PDU and port are ".".
		if(controllerMap.get("AvctOid").equals(targetMap.get("AvctOid"))) {
			pduId = ".";
			portId = ".";
		}
		else if(targetCategories.contains("avctCategoryCascadeDevice")) {
            pduId = getIpduIdentifier(controllerMap, targetMap);
            // A cascade device is addressed as a whole PDU, so its port is ".".
            portId = ".";
		}
		else if(targetCategories.contains("avctCategoryTargetDevice")){

            ArrayList zEnd = (ArrayList)controllerMap.get("AvctZConnections"); 
            ArrayList aEnd = (ArrayList)targetMap.get("AvctAConnections");

            // Only the first z-connection of the controller and the first a-connection of the
            // target are considered.
            if ((zEnd == null) || zEnd.isEmpty() || (aEnd == null) || aEnd.isEmpty()) {
                return;
            }
            
            Long zEndOid = (Long)((Map)zEnd.get(0)).get("AvctOid");
            Long aEndOid = (Long)((Map)aEnd.get(0)).get("AvctOid");
            
            // The PDU is "." when the outlet's PDU is the controller itself; otherwise it is the
            // identifier of the controller's first z-connection.
            if (zEndOid.equals(aEndOid)){
            	pduId = ".";
            }
            else{
                pduId = (String) ((Map)zEnd.get(0)).get("AvctIdentifier");	
            }
            portId = (String) ((Map)aEnd.get(0)).get("AvctIdentifier");
            int outletNum = Utils.parseInt(portId);
            if (outletNum <= 0) {
	    		return;
			}
    	}
        else { // at this point, we know the category, so there must be an illegal category if we got here
        	return;
        }
		
		String outletAction = null;
		
		if("avctPowerOn".equals(szOperationId)) outletAction = "on";
		else if("avctPowerOff".equals(szOperationId)) outletAction = "off";
		else if("avctPowerCycle".equals(szOperationId))outletAction = "cycle";
		else if("avctPowerLock".equals(szOperationId))outletAction = "lock";
		else if("avctPowerUnlock".equals(szOperationId)) outletAction = "unlock";
		
		if(null == outletAction) return;
		
		String pduAction = pduId + "|" + portId + "|" + outletAction;
	
		Map payload = new HashMap();
		payload.put("pduAction", pduAction);
		
		AvTransFacade facade = AvTransFacade.getInstance();
		Map rspMap = facade.exchangeDocument(controllerMap, "units.powermanagement.pdu_management", "dsview", payload, 60000);
		
		String globalErrorMsg = StandardController.getGlobalErrorMessages(rspMap);
		
		// Warnings are not treated as failures; only a non-warning global error is thrown as
		// DSViewException.
		if (null != globalErrorMsg && !StandardController.isWarning(rspMap)) {
			logger.severe("Error from ipduOperation: " + globalErrorMsg);
			throw new DSViewException(globalErrorMsg);
		}
	}
	
	/**
	 * This method determines if a specified operation is supported by a target (power strip or target device).  It 
	 * determines all of the power strip models the target connects to and determines if any of these models support
	 * the operation.
	 * 
	 * @param szOperationId ID of the operation to be checked.
	 * @param entityMap Map containing GUI information for the PDU or target device.
	 * @param supportedOperations Set of operations supported by the power strip models (obtained from config file)
	 * @return true if the operation is supported by the power strip or any power strip connected through a 
	 * target device either inbound or outbound.
	 * @throws DSViewException
	 */
	public static boolean isOperationSupportedByTarget(String szOperationId, Map entityMap, Map supportedOperations) throws DSViewException {
		boolean isSupported = false;
		
		ArrayList unitList = (ArrayList)entityMap.get("AvctAConnections");
		if (unitList == null) {
			unitList = (ArrayList)NmmRepositoryHandler.getUserSideUnitMappings(entityMap);
		}

		if (unitList != null) {
			// loop through units looking for power connections
    		for (Iterator iter= unitList.listIterator(); iter.hasNext();) {
    			Map unit= (Map)iter.next();
    			if(!"avctPower".equals(unit.get("AvctType"))) continue;
    			
    			Map pdu = (Map) unit.get("AvctAEnd");

    			if(pdu != null){
    	    		// check if the connected PDU model supports the operation
    				String pduModel = (String)pdu.get("AvctType");
    				if(pduModel!=null) {
        				isSupported = isOperationSupportedByPdu(szOperationId, pduModel,supportedOperations);
        				if (isSupported) {
        					break;
        				}
    				}

    			}
    		}
		}
		return isSupported;
	}
	
	/**
	 * This method determines if a power strip has power strip outlets.
	 * @param entityMap Map containing power strip information.
	 * @return true if there is at least one power strip outlet associated with the power strip.
	 */
	public static boolean doesPduHavePorts(Map entityMap) {
		Map conn = null;
		ArrayList unitList = (ArrayList)NmmRepositoryHandler.getTargetSideUnitMappings(entityMap);
		// any target side mapping is a power strip port
		if (unitList != null && !unitList.isEmpty()) {
			return true;
		}
		return false;
	}
	
	/**
	 * This method determines if a specific operation is supported by a specified power strip model.
	 * @param szOperationId ID of the operation to be checked.
	 * @param pduModel PDU model name.
	 * @param supportedOperations Set of operations supported by the power strip models (obtained from config file)
	 * @return true if the operation is supported by the power strip model.
	 */
	public static boolean isOperationSupportedByPdu(String szOperationId, String pduModel, Map supportedOperations) {
		// supportedOperations maps a model name to a Set of operation ids. An unknown model gives
		// false.
		Set operations = (Set) supportedOperations.get(pduModel);
		if (operations != null && operations.contains(szOperationId)) {
			return true;
		}
		return false;
	}

	/**
	 * This method translates a Map obtained from the device object model into a Map that follows
	 * the DSView object model.
	 * 
	 * @param rawDataMap This parameter contains the Map that is to be translated.
	 * @param infoMap This parameter is used to assist in the decoding the rawDataMap.  If it is not used, it must
	 * contain a Map with entries that are the same as in rawDataMap .
	 * 
	 * @return the translated Map.
	 */
	public static Map translateDataMap(Map rawDataMap, Object infoMap) {
		Map translatedMap = null;
		
		if (!DSViewConstantsHelper.isDsviewConstantsMapPopulated()) {
			return null;
		}

		if (rawDataMap != null) {	
			String infoClassName = infoMap.getClass().toString();
			String valueClassName = null;
			translatedMap = new HashMap();		
			for (Iterator<Map.Entry<Object, Object>> entry = rawDataMap.entrySet().iterator(); entry.hasNext();) {
				Map.Entry<Object,Object> pair = entry.next();
				Object key = pair.getKey();
				Object value = pair.getValue();
		    	// convert the raw data Map key to the DSView key
		    	String transKey = (String)DSViewConstantsHelper.getDSViewConstantValue(key);
		    	// Keys with no DSView translation are dropped along with their values.
		    	if (value != null && transKey != null) {
			        valueClassName = value.getClass().toString();
			        if (valueClassName.endsWith(".String")) {
			        	// convert the raw data map value to the DSView value
			        	if(((String)value).trim().length() ==0){
			        		value = null;	
			        	}
			        	else{
			        		Object transValue = DSViewConstantsHelper.getDSViewConstantValue(value);
			        		if (transValue != null) {
			        			value = transValue;
			        		}
			        	}
			        } else {
			        	Object nextInfo = infoMap;
			        	  // When both the value and infoMap are Maps and infoMap has the
			        	  // translated key, that entry is passed down. Otherwise the same infoMap
			        	  // is passed down.
			        	  if (valueClassName.endsWith("Map") && infoClassName.endsWith("Map")) {
			        		  if (((Map)infoMap).containsKey(transKey)) {
			        		  nextInfo = ((Map)infoMap).get(transKey);
			        		  }
			      		}
			        	// The type check uses the class name, so only HashMap values recurse.
			        	// Other Map types fall through to the last branch and are dropped.
			        	if (valueClassName.endsWith(".HashMap")) {
				        		Map mapValue = (Map)value;
				        		if(mapValue.isEmpty()){
				        			value = null;
				        		}else{
				        			value = translateDataMap((Map)value, nextInfo);
				        		}
			        	} else if (value instanceof List) {
			        		LinkedList aLinkedList = new LinkedList();
			        		for (Iterator i1= ((List)value).iterator(); i1.hasNext();) {
			        			// List elements are cast to Map, so a non-Map element throws
			        			// ClassCastException. Empty maps, and maps that translate to null,
			        			// are left out.
			        			Map mapValue = (Map)i1.next();
			        			if (!mapValue.isEmpty()) { // skip if this Map is empty
			        				Object nextMap = translateDataMap(mapValue, nextInfo);
			        				if (nextMap != null) {
				        				aLinkedList.add(nextMap);		        				
			        				} 
				        		}
			        		}
			        		value = aLinkedList.isEmpty()?null:aLinkedList;
			        	} else {
	    					System.out.println("Unexpected class: " + valueClassName);
			        		value = null;
			        	}
			        }
		    	}
		    	// save the pair if it has a value
				if(value != null && transKey != null) {		
					translatedMap.put(transKey, value);
				}
			}
		}
		// convert empty map and return
		if (translatedMap==null) {
			return null;
		}
		return translatedMap.isEmpty()?null:translatedMap;
	}
}
