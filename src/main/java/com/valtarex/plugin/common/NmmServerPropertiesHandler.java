/*
 * Sends the DSView IP and SSH and syslog ports to an appliance as an exec document through
 * AvTransFacade, using one lazily created shared handler.
 */
package com.valtarex.plugin.common;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.utils.parser.AvTransFacade;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NmmServerPropertiesHandler implements NmmServerHandlerInterface {
	
	private static NmmServerPropertiesHandler instance;

	private static Logger logger = LoggerUtil.getLogger();

	public static NmmServerPropertiesHandler getInstance(){
		if(instance == null){
			instance = new NmmServerPropertiesHandler();
		}
		return instance;
	}
	
	public void pushServerPropertiesIfServerMatches(Map applianceMap, String dsviewIP, String sshPort, String syslogPort) {
		Map payload = new HashMap();
	
		logger.info("****  pushServerPropertiesIfServerMatches()  ****");
		payload.put("dsviewIp", dsviewIP);
		payload.put("sshPort", sshPort);
		payload.put("syslogPort", syslogPort);
		
		// The payload is already built, but nothing is sent without a DSView IP; null and "" both
		// stop here.
		if ( dsviewIP == null || "".equals( dsviewIP ) ) {
			logger.info( "dsviewIP is not defined" );
			return;
		}
		
		AvTransFacade avtf = AvTransFacade.getInstance();
		try {
			// A DSViewException is logged with the appliance's AvctAddress and swallowed, so
			// callers get no sign that the push failed.
			avtf.exchangeDocument(applianceMap, "dsview.pushSshAndSyslogPort", "exec", payload, 60000);
		} catch (DSViewException ex) {
			logger.log(Level.SEVERE, "Fail to push the ssh/syslog ports to " + applianceMap.get("AvctAddress"), ex);
			return;
		}
	}

}
