/* Stand-in for DSView's NMM add-on API (com.valtarex.dsview.external.nmmapi), written from the
 * plug-in's calls; it is not DSView's own code. */
package com.valtarex.dsview.external.nmmapi;

import java.util.List;
import java.util.Map;

/** DSView's database of units, connections and events. */
public interface RepositoryService
{
    void updateTopology(Map unitMap, Map propertiesMap) throws DSViewException;

    List getElements(Map queryMap) throws DSViewException;

    void updateElement(Map elementMap) throws DSViewException;

    void addElement(Map elementMap) throws DSViewException;

    Map getApplianceIPChangeInfo(Map elementMap) throws DSViewException;

    void updateApplianceIPchangeToken(Map elementMap) throws DSViewException;
}
