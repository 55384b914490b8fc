/* Stand-in for DSView's NMM add-on API (com.valtarex.dsview.external.nmmapi), written from the
 * plug-in's calls; it is not DSView's own code. */
package com.valtarex.dsview.external.nmmapi;

import java.util.Map;

/** DSView's licences (data logging, power devices). */
public interface LicenseManagerService
{
    boolean isLicensed(Map licenseMap, Map connectionMap) throws DSViewException;

    boolean reserve(Map licenseMap, Map connectionMap) throws DSViewException;

    void release(Map licenseMap, Map connectionMap) throws DSViewException;

    /** @return AvctLicenseCount and AvctLicenseAvailableCount (Integer) */
    Map licenseInfo(Map licenseMap) throws DSViewException;
}
