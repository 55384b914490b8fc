/* Stand-in for DSView's NMM add-on API (com.valtarex.dsview.external.nmmapi), written from the
 * plug-in's calls; it is not DSView's own code. */
package com.valtarex.dsview.external.nmmapi;

import java.util.Map;

/** What DSView binds to the thread of a request: its interface and the user's session map. */
public class NmmAddonContext
{
    private DSViewInterface m_dsview;
    private Map m_sessionMap;

    public NmmAddonContext(DSViewInterface dsview, Map sessionMap)
    {
        m_dsview = dsview;
        m_sessionMap = sessionMap;
    }

    /** @return the DSView interface, or null outside a DSView request */
    public DSViewInterface getDSView()
    {
        return m_dsview;
    }

    /** @return the user's session map, or null outside a DSView request */
    public Map getSessionMap()
    {
        return m_sessionMap;
    }
}
