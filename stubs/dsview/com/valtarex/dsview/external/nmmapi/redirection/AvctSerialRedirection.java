/* Stand-in for DSView's NMM add-on API (com.valtarex.dsview.external.nmmapi), written from the
 * plug-in's calls; it is not DSView's own code. */
package com.valtarex.dsview.external.nmmapi.redirection;

/** Tells DSView to open its serial viewer. */
public class AvctSerialRedirection
{
}
