/*
 * Receives an appliance map, the local address and the server ports to push.
 */
package com.valtarex.plugin.common;

import java.util.Map;

public interface NmmServerHandlerInterface {
	void pushServerPropertiesIfServerMatches(Map applianceMap, String dsviewIp, String sshPort, String syslogPort);
}
