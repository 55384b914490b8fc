/*
 * Maps an event id, with a trap map or syslog text, to event arguments.
 */
package com.valtarex.plugin.common;

import java.util.Map;

public interface NmmEventHandlerInterface {
	String[] getArgsFromTraps(Integer eventId, Map trapMap);
	String[] getArgsFromSyslog(Integer eventId, String message);
}
