/*
 * Queries the DSView repository for connection elements whose A end or Z end is a given entity,
 * wrapping the entity map in an avctQueryFilter map. getPortsToDsViewConnectionMap runs the A-end
 * query and indexes the results by port.
 */
package com.valtarex.plugin.common;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DsViewDBLookUp {
	
	public static List getConnections(Map entityMap, DSViewInterface dsview) throws DSViewException {
		Map filterMap= new HashMap();
		filterMap.put("AvctAEnd",entityMap);
		
		Map queryMap = new HashMap();
		queryMap.put("AvctClassification", "avctQueryFilter");
		queryMap.put("AvctQueryClassification", "avctConnection");
		queryMap.put("AvctQueryAttributes", filterMap);
		return dsview.getRepositoryService().getElements(queryMap);
	}
	
	public static List getTargetConnections(Map targetMap, DSViewInterface dsview) throws DSViewException {
		Map filterMap= new HashMap();
		filterMap.put("AvctZEnd",targetMap);
		
		Map queryMap = new HashMap();
		queryMap.put("AvctClassification", "avctQueryFilter");
		queryMap.put("AvctQueryClassification", "avctConnection");
		queryMap.put("AvctQueryAttributes", filterMap);
		return dsview.getRepositoryService().getElements(queryMap);
	}
	
	/**
	 * Keys are the string form of each connection's AvctAEndPort, so port 3 gives "3"; a later
	 * connection on the same port replaces an earlier one, and every connection must carry a port
	 * value because toString is called on it.
	 */
	public static Map<String, Map> getPortsToDsViewConnectionMap(Map entityMap,DSViewInterface dsview) throws DSViewException{
		List listGetConnections = getConnections(entityMap, dsview);
		
		//build map of ports to DSView connection map
		Map<String, Map> map= new HashMap<String, Map>();
		Iterator iter = listGetConnections.iterator();
		while(iter.hasNext()){
			Map connMap = (Map)iter.next();
			// the port value is converted to a string to use as key
			String key = connMap.get("AvctAEndPort").toString();
			map.put(key, connMap);
		}
		return map;
	}

}
