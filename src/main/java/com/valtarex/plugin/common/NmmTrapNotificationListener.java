/*
 * Turns each incoming SNMP trap notification into a DSView event and stores it in the repository.
 * The trap's fields are read from the notification map, the event arguments come from the shared
 * NMM event handler, and the resulting event map is passed to the repository service obtained from
 * the DSView interface given at construction.
 */
package com.valtarex.plugin.common;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.DSViewListener;
import com.valtarex.plugin.common.utils.LoggerUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NmmTrapNotificationListener implements DSViewListener {
	
	// Logger used to log events
	private static Logger logger = LoggerUtil.getLogger();

	/**
	 * Prefix for every event name and label in log messages; stays "Event" unless the two-argument
	 * constructor supplies another.
	 */
	private String m_szName = "Event";
	
	private DSViewInterface m_dsviewInterface = null;

	public NmmTrapNotificationListener(DSViewInterface dsviewInterface) {
		m_dsviewInterface = dsviewInterface;
		init();
	}

	public NmmTrapNotificationListener(String szName, DSViewInterface dsviewInterface) {
		m_szName = szName;
		m_dsviewInterface = dsviewInterface;
		init();
	}

	private void init() {
	}

	/**
	* Notification of a new SNMP trap.  The trap is turned into an event which is added to the repository.
	*/
	
	public void notification(Map notificationMap) {
		logger.log(Level.FINE, "Trap listener for " + m_szName + " received "+ notificationMap);
		
		// Each cast assumes the value's type, so a value of another type throws
		// ClassCastException, while a missing key just yields null.
		Map unitMap = (Map) notificationMap.get("AvctUnit");
		Integer evtId = (Integer) notificationMap.get("AvctSpecificId");
		Map varBindings = (Map)notificationMap.get("AvctSnmpVarBindings");
		Long timeStamp = (Long)notificationMap.get("AvctTimeStamp");
		String enterpriseTrap = (String)notificationMap.get("AvctEnterpriseId");
		Integer genericId = (Integer)notificationMap.get("AvctGenericId");

		// Build event parameter list
		String[] args = ListenerHelper.getInstance().getNmmEventHandler().getArgsFromTraps(evtId, varBindings);
		
		// Add parameters to event map
		Map eventMap = new HashMap();
		eventMap.put("AvctClassification", "avctEvent");
		// The name is the prefix joined to the specific id, so prefix "Event" with id 5 gives
		// "Event5".
		eventMap.put("AvctEventName", m_szName + evtId);
		eventMap.put("AvctEventUnit", unitMap);
		// An empty argument array leaves the args key out of the event entirely.
		if (args.length != 0){
			eventMap.put("AvctEventArgs", args);
		}
		eventMap.put("AvctTimeStamp", timeStamp);
		eventMap.put("AvctEnterpriseId", enterpriseTrap);
		eventMap.put("AvctGenericId", genericId);
		eventMap.put("AvctSpecificId", evtId);

		// Register the event with DSView
		try{
			m_dsviewInterface.getRepositoryService().addElement(eventMap);
		}
		catch(DSViewException dsviewException){
			// The failure is only logged, so the event is lost and the caller is not told.
			logger.log(Level.SEVERE,"Encountered problem adding event",dsviewException);
		}
	}
}
