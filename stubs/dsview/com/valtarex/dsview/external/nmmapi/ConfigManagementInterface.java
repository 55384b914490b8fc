/* Stand-in for DSView's NMM add-on API (com.valtarex.dsview.external.nmmapi), written from the
 * plug-in's calls; it is not DSView's own code. */
package com.valtarex.dsview.external.nmmapi;

import java.util.List;
import java.util.Map;

public interface ConfigManagementInterface
{
    List discovery(Map entityMap, Map discoveryInfoMap) throws DSViewException;

    List discoveryByRange(Map entityMap, Map discoveryInfoMap) throws DSViewException;

    Map enroll(Map entityMap, Map configMap) throws DSViewException;

    void deenroll(Map entityMap) throws DSViewException;

    Map getIndicators(Map entityMap) throws DSViewException;

    Map pushNames(Map entityMap, Map namesMap) throws DSViewException;

    Map pullFile(Map controllerMap, Map targetMap, Map fileMap) throws DSViewException;

    Map pushFile(Map controllerMap, Map targetMap, Map fileMap) throws DSViewException;

    void configureAddress(Map entityMap) throws DSViewException;

    void migrate(Map fromMap, Map toMap) throws DSViewException;

    Map getData(Map controllerMap, Map targetMap, List dataKeys) throws DSViewException;

    Map getExtendedData(Map controllerMap, Map targetMap, Map infoMap) throws DSViewException;
}
