/* Stand-in for DSView's NMM add-on API (com.valtarex.dsview.external.nmmapi), written from the
 * plug-in's calls; it is not DSView's own code. */
package com.valtarex.dsview.external.nmmapi;

import java.util.List;
import java.util.Map;

public interface DialupManagementInterface
{
    void disconnectModemSession(Map controllerMap, Map targetMap, Map sessionMap) throws DSViewException;

    void dialRequestComplete(Map controllerMap, Map targetMap, Map sessionMap) throws DSViewException;

    void dialbackNumberChanged(Map sessionMap, List controllerList) throws DSViewException;

    boolean isNetworkUp(Map controllerMap) throws DSViewException;
}
