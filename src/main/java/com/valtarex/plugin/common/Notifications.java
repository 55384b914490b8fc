/*
 * Manages three registrations with the DSView notification service: SNMP traps, syslog messages
 * and server property changes. Each registration is selected by an AvctClassification filter map
 * and handled by its own listener. The filter id returned by each register call is kept in a
 * field, and a null id means not registered, so each register or unregister step does nothing when
 * already in that state. The event name and unit types must be set before registering, because the
 * listeners are built from them at registration time.
 */
package com.valtarex.plugin.common;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.DSViewListener;
import com.valtarex.plugin.common.utils.LoggerUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Notifications - Encapsulate the management of external interface notifications that the plugin
 * wants to receive.
 * 
 */
public class Notifications {

	// Logger used to log events
	private static Logger logger = LoggerUtil.getLogger();
	
	/**
	 * A registration's filter id. It is non-null only between a successful register and the
	 * matching unregister, and it is the handle that unregister needs.
	 */
	private String m_szSnmpTrapsFilterId = null;
	private String m_szSyslogFilterId = null;
	private String m_szServerPropertiesFilterId = null;
	private DSViewInterface m_dsviewInterface = null;

	/**
	 * Event name given to the trap and syslog listeners; it keeps its last value whenever
	 * registerListeners receives null.
	 */
	private String m_szEvent = "Event";
	private String [] m_szUnitType;
	
	public Notifications(DSViewInterface dsviewInterface)
	{
		m_dsviewInterface = dsviewInterface;
	}

	/**
	 * A listener that is already registered keeps the event name and unit types it was built with,
	 * because its register step is skipped while its id is set; unregister first to apply new
	 * values. If one register call throws, earlier registrations stay in place.
	 */
	public void registerListeners(String szEvent, String [] szUnitType) throws DSViewException {
		if (szEvent != null){
			m_szEvent = szEvent;
		}
		m_szUnitType = szUnitType;
		logger.info("registerListeners for " + szEvent+ " " + szUnitType);
		registerNotificationsSnmpTraps();
		registerNotificationsSyslog();
		registerNotificationsServerProperties();
	}
	
	public void registerListeners(String [] szUnitType) throws DSViewException {
		registerListeners(null,szUnitType);
	}
	
	/**
	 * Each step is skipped when its id is null, so calling this twice, or before registering, does
	 * nothing; an exception stops the remaining steps.
	 */
	public void unregisterListeners() throws DSViewException {
		unregisterNotificationsSnmpTraps();
		unregisterNotificationsSyslog();
		unregisterNotificationsServerChanges();
	}

	private void registerNotificationsSnmpTraps() throws DSViewException {
		if (m_szSnmpTrapsFilterId == null) {
			DSViewListener listener = new NmmTrapNotificationListener(m_szEvent, m_dsviewInterface);
			Map registrationMap = new HashMap();
			registrationMap.put("AvctClassification", "avctSnmpTrapFilter");
			m_szSnmpTrapsFilterId = m_dsviewInterface.getNotificationService().register(registrationMap, listener);
		}
	}
	
	private void unregisterNotificationsSnmpTraps() throws DSViewException {
		if (m_szSnmpTrapsFilterId != null) {
			m_dsviewInterface.getNotificationService().unregister(m_szSnmpTrapsFilterId);
			// Clearing the id lets a later register call build a new listener.
			m_szSnmpTrapsFilterId = null;
		}
	}

	public void registerNotificationsSyslog() throws DSViewException {
		if (m_szSyslogFilterId == null) {
			DSViewListener listener = new NmmSyslogNotificationListener(m_szEvent,m_dsviewInterface);
			Map registrationMap = new HashMap();
			registrationMap.put("AvctClassification", "avctSyslogFilter");
			m_szSyslogFilterId = m_dsviewInterface.getNotificationService().register(registrationMap, listener);
		}
	}
	
	public void unregisterNotificationsSyslog() throws DSViewException {
		if (m_szSyslogFilterId != null) {
			m_dsviewInterface.getNotificationService().unregister(m_szSyslogFilterId);
			m_szSyslogFilterId = null;
		}
	}

	public void registerNotificationsServerProperties() throws DSViewException {
		if (m_szServerPropertiesFilterId == null) {
			DSViewListener listener = new NmmServerPropertiesListener(m_szUnitType,m_dsviewInterface);
			Map registrationMap = new HashMap();
			registrationMap.put("AvctClassification", "avctServerPropertiesFilter");
			Map serverFilterMap = new HashMap();
			serverFilterMap.put("AvctClassification", "avctServerProperties");
			// This filter nests a second classification map, limited to address localhost, under
			// the AvctServerProperties key.
			serverFilterMap.put("AvctAddress", "localhost");
			registrationMap.put("AvctServerProperties", serverFilterMap);
			m_szServerPropertiesFilterId = m_dsviewInterface.getNotificationService().register(registrationMap, listener);
		}
	}
	
	public void unregisterNotificationsServerChanges() throws DSViewException {
		if (m_szServerPropertiesFilterId != null) {
			m_dsviewInterface.getNotificationService().unregister(m_szServerPropertiesFilterId);
			m_szServerPropertiesFilterId = null;
		}
	}

}
