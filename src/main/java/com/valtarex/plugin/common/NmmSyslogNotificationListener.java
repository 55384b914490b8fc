/*
 * Turns each syslog notification into a repository event, named by the listener's prefix plus the
 * event id and attached to the notifying unit. Arguments are parsed from the message text by the
 * registered event handler. The event is stored even when no arguments could be parsed, and
 * storage failures are only logged.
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

public class NmmSyslogNotificationListener implements DSViewListener
{
	private static Logger logger = LoggerUtil.getLogger();
	private String m_szName;
	private DSViewInterface m_dsviewInterface;
	
	public NmmSyslogNotificationListener(String szName, DSViewInterface dsviewInterface)
	{
		m_szName = szName;
		m_dsviewInterface = dsviewInterface;
	}
	
	public void notification(Map notificationMap)
	{
		logger.log(Level.FINE, "Syslog listener for " + 
				m_szName + " received " + notificationMap);
		Map unitMap = (Map)notificationMap.get("AvctUnit");
		Integer evtId = (Integer)notificationMap.get("AvctEventId");
		String timeStamp = (String)notificationMap.get("AvctTimeStamp");
		String evtMessage = (String)notificationMap.get("AvctMessage");
		String[] args = null;
		// Only the text after the first "]: " is kept, and only when something follows it. For
		// example, "app[12]: disk full" followed by CR LF becomes "disk full". Messages without
		// that marker get no arguments.
		if(evtMessage != null) {
			int i = evtMessage.indexOf("]: ");
			if(i != -1 && evtMessage.length() > i + 3) {
				evtMessage = evtMessage.substring(i + 3);
				// strip trailing line breaks
				i = evtMessage.length() - 1;
				while(i >= 0 && 
						(evtMessage.charAt(i) == '\r' || evtMessage.charAt(i) == '\n'))	{
					i--;
				}
				evtMessage = evtMessage.substring(0, i + 1);
				args = ListenerHelper.getInstance().getNmmEventHandler().getArgsFromSyslog(evtId, evtMessage);	
			}
		}
		Map eventMap = new HashMap();
		eventMap.put("AvctClassification", "avctEvent");
		// The name joins the prefix and the id. For example, prefix X and id 5 give X5, and a null
		// id gives Xnull.
		eventMap.put("AvctEventName", m_szName + evtId);
		eventMap.put("AvctEventUnit", unitMap);
		if(args != null) {
			eventMap.put("AvctEventArgs", args);
		}
		try {
			m_dsviewInterface.getRepositoryService().addElement(eventMap);
		} catch (DSViewException dsviewException) {
			logger.log(Level.SEVERE, "Encountered problem adding event", dsviewException);
		}
		
	}
}
