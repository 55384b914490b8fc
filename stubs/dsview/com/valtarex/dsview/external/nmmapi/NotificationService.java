/* Stand-in for DSView's NMM add-on API (com.valtarex.dsview.external.nmmapi), written from the
 * plug-in's calls; it is not DSView's own code. */
package com.valtarex.dsview.external.nmmapi;

import java.util.Map;

/** Hands traps, syslog messages and server changes to the add-on's listeners. */
public interface NotificationService
{
    /** @return the id of the registration */
    String register(Map filterMap, DSViewListener listener) throws DSViewException;

    void unregister(String filterId) throws DSViewException;
}
