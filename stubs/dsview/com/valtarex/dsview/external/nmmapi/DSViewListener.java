/* Stand-in for DSView's NMM add-on API (com.valtarex.dsview.external.nmmapi), written from the
 * plug-in's calls; it is not DSView's own code. */
package com.valtarex.dsview.external.nmmapi;

import java.util.Map;

public interface DSViewListener
{
    void notification(Map notificationMap);
}
