/* Stand-in for DSView's NMM add-on API (com.valtarex.dsview.external.nmmapi), written from the
 * plug-in's calls; it is not DSView's own code. */
package com.valtarex.dsview.external.nmmapi.redirection;

/** Tells DSView where a tool leads. */
public class AvctSSHRedirection
{
    private String m_name;

    public AvctSSHRedirection(String name)
    {
        m_name = name;
    }
}
