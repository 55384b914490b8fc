/*
 * Holds string constants shared by power-management code: type labels for the supported PDU kinds,
 * a matching set carrying a Net- prefix, and the connection-map key for a PDU number. Keeping them
 * here lets callers compare type strings without repeating the literals.
 */
package com.valtarex.plugin.common.utils;

public class PMConstants {
	
	public static final String IPDU_TYPE_PM = "Cyclades";
	public static final String IPDU_TYPE_SPC = "SPC";
	public static final String IPDU_TYPE_SENTRY = "ServerTech";
	public static final String IPDU_TYPE_RARITAN = "Raritan";
	public static final String IPDU_TYPE_EATON = "Eaton";
	public static final String IPDU_TYPE_APC = "APC";
	
	public static final String IPDU_TYPE_ENP = "ENP";
	
	public static final String IPDU_TYPE_NET_SERVERTECH = "Net-ServerTech";
	public static final String IPDU_TYPE_NET_MPH = "Net-ENP";
	public static final String IPDU_TYPE_NET_PMHD = "Net-Valtarex";
	public static final String IPDU_TYPE_NET_EATON = "Net-Eaton";
	public static final String IPDU_TYPE_NET_RARITAN = "Net-Raritan";
	public static final String IPDU_TYPE_NET_APC = "Net-APC";
	
	// Power Manager Constants 
	public static final String CONNECTION_PDU_NUMBER = "AvctPduNumber";
	
}
