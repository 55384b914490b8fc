/* Part of the DSView stand-in (not DSView's code): the licence manager of a DSView that holds no
 * licence. It refuses every request; no setting or call turns a licence on. */
package com.valtarex.dsview.standin;

import com.valtarex.dsview.external.nmmapi.LicenseManagerService;

import java.util.HashMap;
import java.util.Map;

public class RefusingLicenseManager implements LicenseManagerService
{
    public boolean isLicensed(Map licenseMap, Map connectionMap)
    {
        return false;
    }

    public boolean reserve(Map licenseMap, Map connectionMap)
    {
        return false;
    }

    public void release(Map licenseMap, Map connectionMap)
    {
    }

    public Map licenseInfo(Map licenseMap)
    {
        Map info = new HashMap();
        info.put("AvctLicenseCount", Integer.valueOf(0));
        info.put("AvctLicenseAvailableCount", Integer.valueOf(0));
        return info;
    }
}
