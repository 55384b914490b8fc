/*
 * Names each logger after the calling class, read from stack frame one.
 */
package com.valtarex.plugin.common.utils;

import java.util.logging.Logger;

public class LoggerUtil {
	public static Logger getLogger() {
		Throwable t = new Throwable();
		StackTraceElement[] e = t.getStackTrace();
		return Logger.getLogger(e[1].getClassName());		
	}
}
