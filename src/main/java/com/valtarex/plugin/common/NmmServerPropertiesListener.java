/*
 * Reacts to DSView notifications by sending the server's SSH and syslog ports, together with the
 * local address for each appliance, to the registered server handler. Notifications classed as
 * AvctServerProperties are ignored. Any other notification triggers a lookup of the server map,
 * then one repository query per configured unit type, restricted to units that belong to that
 * server. Each unit with an address is passed to the handler held by ListenerHelper, which must be
 * set beforehand.
 */
package com.valtarex.plugin.common;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.DSViewListener;
import com.valtarex.plugin.common.ssl.ApplianceCommunicationFactory;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NmmServerPropertiesListener implements DSViewListener
{
	private static Logger logger = LoggerUtil.getLogger();

	
	private DSViewInterface m_dsviewInterface;
	private String[] m_unitType;
	
	public NmmServerPropertiesListener(String[] unitType, DSViewInterface dsviewInterface)
	{
		m_dsviewInterface = dsviewInterface;
		m_unitType = unitType;
	}
	
	/**
	 * A failed lookup, or a missing server map or OID, is logged and the method returns. A failing
	 * unit query also returns, so the remaining unit types are skipped.
	 */
	public void notification(Map notificationMap) {
		String sshPort;
		String syslogPort;
		Long   serverOID;
		Map    dsviewServer;
		
		logger.log(Level.FINE,  "Server Properties listener received " + notificationMap);
		
		if ( "AvctServerProperties".equals( notificationMap.get("AvctClassification") ) ) {
			// server properties change
		}else{
		
			DSViewHelper dsviewHelper = DSViewHelper.getInstance(); 
			try{
				dsviewServer = dsviewHelper.getDSViewServerMap();
			} catch(DSViewException dsviewException){
				logger.severe( "Unable to retrieve Server Properties. " + dsviewException);
				return;
			}
			if(dsviewServer == null){
				logger.severe("Repository returned null Server Properties.");
				return;
			}
			
			sshPort = (String)dsviewServer.get("AvctSshPort");
			syslogPort = (String)dsviewServer.get("AvctSyslogPort");
			serverOID = (Long)dsviewServer.get("AvctOid");
			
			if(serverOID == null){
				logger.severe("Repository returned null SERVER OID.");
				return;
			}
			
			// The AvctType and AvctServerOid filter keys narrow each query to units of one type
			// that belong to this server. For example, two configured unit types mean two queries.
			int n = m_unitType.length;
			for(int j=0; j<n; j++){
				Map filterMap = new HashMap();
				filterMap.put( 	"AvctType", m_unitType[j]);
				filterMap.put(	"AvctServerOid", serverOID);
				
				Map queryMap = new HashMap();
	        	queryMap.put( "AvctClassification", "avctQueryFilter" );
	        	queryMap.put( "AvctQueryClassification" ,"avctUnit");
	        	queryMap.put( "AvctQueryAttributes" , filterMap );
	        	
	        	List unitList;
	        	try {
	        		unitList=m_dsviewInterface.getRepositoryService().getElements(queryMap);
	        	} catch (DSViewException dsviewException) {
	        		logger.severe( "Unable to retrieve appliances managed by this plug-in. " + dsviewException);
	        		return;
	    		}
	        	
	        	for ( Iterator i = unitList.iterator(); i.hasNext(); ) {
					Map applianceMap = (Map)i.next();
					String address = (String)applianceMap.get("AvctAddress");
					// Units with no address are skipped and receive no push.
					if ( address != null ) 
					{
						String dsViewIP = ApplianceCommunicationFactory.getInstance().getLocalIPAddress( applianceMap );
						ListenerHelper.getInstance().getNmmServerHandler().pushServerPropertiesIfServerMatches( applianceMap, dsViewIP, sshPort, syslogPort );
					}
				}
			}
		}
	}
}
