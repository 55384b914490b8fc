/* Stand-in for DSView's NMM add-on API (com.valtarex.dsview.external.nmmapi), written from the
 * plug-in's calls; it is not DSView's own code. */
package com.valtarex.dsview.external.nmmapi;

/** Names of DSView's object model, keyed by the appliance's names. */
public interface DSViewConstantsInterface
{
    String UNIT_ZCONNECTIONS = "AvctZConnections";
    String SESSION_LIST = "AvctList";
    String DATA_PROPERTY_INFO = "AvctDataPropertyInfo";
    String DATA_ENVIRONMENT_INFO = "AvctEnvironmentInfo";
    String DATA_POWER_INFO = "AvctPowerInfo";
}
