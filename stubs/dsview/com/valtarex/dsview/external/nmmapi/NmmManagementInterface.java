/* Stand-in for DSView's NMM add-on API (com.valtarex.dsview.external.nmmapi), written from the
 * plug-in's calls; it is not DSView's own code. */
package com.valtarex.dsview.external.nmmapi;

import java.util.Map;

/** Life cycle of the add-on; AvctNmmOperationalStatus tells its state. */
public interface NmmManagementInterface
{
    Map getOperationalStatus();

    Map start() throws DSViewException;

    Map stop() throws DSViewException;

    Map upgrade(Map upgradeDataMap) throws DSViewException;

    Map consolidate(Map appDataMap) throws DSViewException;
}
