/* Stand-in for DSView's NMM add-on API (com.valtarex.dsview.external.nmmapi), written from the
 * plug-in's calls; it is not DSView's own code. */
package com.valtarex.dsview.external.nmmapi;

import java.util.Map;

/** DSView's modems and dial-up configurations. */
public interface DialupManagerService
{
    Map getDialConfiguration(Map unitMap) throws DSViewException;

    void setDialConfiguration(Map unitMap, Map configMap) throws DSViewException;

    void addIpAddress(String ipAddress) throws DSViewException;

    boolean isIpAddressAvailable(String ipAddress) throws DSViewException;

    String getIpAddress() throws DSViewException;

    Map testDialupSession(Map unitMap) throws DSViewException;

    void establishDialConnection(Map unitMap) throws DSViewException;

    Map isDialupSessionAvailable(Map unitMap) throws DSViewException;

    boolean isDialupEnabled(Map unitMap) throws DSViewException;

    void primaryNetworkUp(Map unitMap) throws DSViewException;

    boolean isDialbackEnabled(Map unitMap) throws DSViewException;

    void terminateDialupSession(Map unitMap) throws DSViewException;
}
