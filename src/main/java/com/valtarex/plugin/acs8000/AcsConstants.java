/*
 * Holds shared string constants for ACS model code: an event key, a dotted object-identifier
 * string, a plugin version parameter name and three template operation names.
 */
package com.valtarex.plugin.acs8000;

/**
 * @brief
 * 
 * contains constants related to ACS models implementation
 */
public abstract class AcsConstants
{
  public static final String ACS_EVENT                  = "acsEvent";
  public final static String TRAP_CONFIG_ENTERPRISE_ID  = ".1.3.6.1.4.1.10418.26.2";  
  public final static String DSVIEW_PLUGIN_VERSION_PARAM = "Dsview.plugin.version";
  
  public final static String APPLY_TEMPLATE             = "apply_template";
  public final static String REPLACE_TEMPLATE           = "apply_replacement_template";
  public final static String CREATE_TEMPLATE            = "create_template";
  
  
}
