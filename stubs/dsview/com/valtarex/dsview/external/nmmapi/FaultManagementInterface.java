/* Stand-in for DSView's NMM add-on API (com.valtarex.dsview.external.nmmapi), written from the
 * plug-in's calls; it is not DSView's own code. */
package com.valtarex.dsview.external.nmmapi;

import java.util.List;
import java.util.Map;

public interface FaultManagementInterface
{
    Map getStatusInformation(Map entityMap) throws DSViewException;

    Map getStatusInformation(Map unitMap, List connections) throws DSViewException;

    Map getSessionInformation(Map controllerMap, Map targetMap) throws DSViewException;

    void disconnectSession(Map controllerMap, Map targetMap, Map sessionMap) throws DSViewException;

    List getConfigurableTraps(Map controllerMap) throws DSViewException;

    void configureTraps(Map controllerMap, List trapConfigList) throws DSViewException;
}
