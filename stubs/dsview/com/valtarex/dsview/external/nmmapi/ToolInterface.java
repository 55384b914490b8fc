/* Stand-in for DSView's NMM add-on API (com.valtarex.dsview.external.nmmapi), written from the
 * plug-in's calls; it is not DSView's own code. */
package com.valtarex.dsview.external.nmmapi;

import java.util.List;
import java.util.Map;

public interface ToolInterface
{
    List getToolList(Map applianceInfo, Map targetInfo);

    Map performToolSetup(Map controllerMap, Map targetMap, Map propertiesMap);

    boolean isToolSupported(String toolId, Map entityMap) throws DSViewException;

    boolean isToolSupportedByTarget(String toolId, Map controllerMap, Map targetMap, Map propertiesMap) throws DSViewException;
}
