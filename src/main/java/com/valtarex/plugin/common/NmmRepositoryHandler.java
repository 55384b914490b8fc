/*
 * Wraps one shared RepositoryService for querying and updating repository elements, and builds
 * connection queries that find the unit mappings attached to an entity. createHandler must run
 * first: it stores the service, and getInstance returns null until then. The static mapping
 * lookups call getInstance().getElements with a filter on a connection's Z end (user side) or A
 * end (target side), then scan the returned list for one entry.
 */
package com.valtarex.plugin.common;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.RepositoryService;
import com.valtarex.plugin.common.utils.LoggerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class NmmRepositoryHandler {

	private static NmmRepositoryHandler m_rHandler = null;
	private static RepositoryService m_repoService = null;
	
	/**
	 * Writes the static service, so any construction, including by a subclass, replaces the
	 * service every caller uses.
	 */
	protected NmmRepositoryHandler(RepositoryService service) {
		m_repoService = service;	
	}

	/**
	 * Only the first call creates the handler; a service passed on later calls is ignored.
	 */
	public static NmmRepositoryHandler createHandler(RepositoryService service) {
		if (m_rHandler == null) {
			m_rHandler = new NmmRepositoryHandler(service);
		}
		return m_rHandler;		
	}

	public static NmmRepositoryHandler getInstance() {
		return m_rHandler;
	}

	public List getElements(Map queryMap) throws DSViewException {
		if (m_repoService == null) {
			throw (new DSViewException("Repository Handler not initizliaed."));
		}

		return m_repoService.getElements(queryMap);
	}

	public static void updateElement(Map queryMap) throws DSViewException {
		if (m_repoService == null)
			throw (new DSViewException("Repository Handler not initizliaed."));
		else {
			m_repoService.updateElement(queryMap);			
		}
	}

	/**
	 * For an entity with AvctOid 42 the query is avctQueryFilter over avctConnection with AvctZEnd
	 * {avctUnit, 42}; a DSViewException is logged and turned into a null result.
	 */
	public static List getUserSideUnitMappings( Map entityMap ){
		Map zend = new HashMap();
		zend.put("AvctClassification", "avctUnit");
		zend.put("AvctOid" , entityMap.get( "AvctOid" ));
				
		Map queryAttributesMap = new HashMap();
		queryAttributesMap.put("AvctZEnd", zend);
		
		
		Map queryMap = new HashMap();
		queryMap.put( "AvctClassification", "avctQueryFilter" );
		queryMap.put( "AvctQueryClassification" ,"avctConnection");
		queryMap.put( "AvctQueryAttributes" , queryAttributesMap );
		
		try {
			return NmmRepositoryHandler.getInstance().getElements( queryMap );
		} catch ( DSViewException dse ){
			LoggerUtil.getLogger().log( Level.SEVERE, "unit mapping query failed", dse );
		}
		return null;
	}
	
	/**
	 * Same as getUserSideUnitMappings but filters on the connection's A end.
	 */
	public static List getTargetSideUnitMappings( Map entityMap ){
		Map aend = new HashMap();
		aend.put("AvctClassification", "avctUnit");
		aend.put("AvctOid" , entityMap.get( "AvctOid" ));
				
		Map queryAttributesMap = new HashMap();
		queryAttributesMap.put("AvctAEnd", aend);
		
		
		Map queryMap = new HashMap();
		queryMap.put( "AvctClassification", "avctQueryFilter" );
		queryMap.put( "AvctQueryClassification" ,"avctConnection");
		queryMap.put( "AvctQueryAttributes" , queryAttributesMap );
		
		try {
			return NmmRepositoryHandler.getInstance().getElements( queryMap );
		} catch ( DSViewException dse ){
			LoggerUtil.getLogger().log( Level.SEVERE, "unit mapping query failed", dse );
		}
		return null;
	}
	
	/**
	 * Returns the first mapping whose AvctIdentifier equals connId, or null when the query failed,
	 * connId is null or nothing matches; the returned list must be an ArrayList for the cast.
	 */
	public static Map getUserSideUnitMapping( String connId, Map entityMap ){
		ArrayList unitList = (ArrayList) NmmRepositoryHandler.getUserSideUnitMappings( entityMap );
		if ( ( unitList != null ) && ( connId != null )){
			for (Iterator iter = unitList.listIterator(); iter.hasNext(); ){
				Map unit = (Map) iter.next();
				if ( unit.get( "AvctIdentifier" ).equals( connId ) ) {
					return unit;
				}
			}
			
		}
		return null;
		
	}
	
	public static Map getUserSideUnitMapping( Long OID, Map entityMap ){
		ArrayList unitList = (ArrayList) NmmRepositoryHandler.getUserSideUnitMappings( entityMap );
		if ( ( unitList != null ) && ( OID != null )){
			for (Iterator iter = unitList.listIterator(); iter.hasNext(); ){
				Map unit = (Map) iter.next();
				Map zEnd = (Map)unit.get( "AvctZEnd" );
				if ( zEnd != null ){
				
					// Entries lacking a Z end are skipped; the first whose Z end AvctOid equals
					// OID is returned.
					if ( zEnd.get( "AvctOid" ).equals( OID ) ) {
						return unit;
					}
				}
			}
			
		}
		return null;
		
	}
	
	public static Map getTargetSideUnitMapping( Long OID, Map entityMap ){
		ArrayList unitList = (ArrayList) NmmRepositoryHandler.getTargetSideUnitMappings( entityMap );
		if ( ( unitList != null ) && ( OID != null )){
			for (Iterator iter = unitList.listIterator(); iter.hasNext(); ){
				Map unit = (Map) iter.next();
				Map aEnd = (Map)unit.get( "AvctAEnd" );
				if ( aEnd != null ){
				
					// Both the A end OID and an AvctAEndLabel of "0" must match; entries without
					// an A end are skipped.
					if ( ( aEnd.get( "AvctOid" ).equals( OID )) && (unit.get("AvctAEndLabel").equals("0")) ) {
						return unit;
					}
				}
			}
			
		}
		return null;
		
	}
	
}
