package com.valtarex.plugin.common;

/** Exception indicating that there is already an appliance with the same IP address
 */
public class DuplicateAddressException extends Exception {
	public DuplicateAddressException(String ipAddress){
		super(ipAddress);
	}
}
