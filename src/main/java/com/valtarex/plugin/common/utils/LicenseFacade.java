/*
 * Wraps the DSView license manager for plugin code. Each method builds a criteria map with
 * classification avctLicense and the caller's license type, gets the LicenseManagerService through
 * the DSViewHelper interface, and hands the map on to it. The shared instance holds no state
 * besides itself.
 */
package com.valtarex.plugin.common.utils;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.LicenseManagerService;

import java.util.HashMap;
import java.util.Map;

public class LicenseFacade {

    private static LicenseFacade singleton = null;

    /**
     * Creates the instance lazily on the first call; later calls return that same object.
     */
    public static LicenseFacade getInstance(){
        if( singleton == null ){
            singleton = new LicenseFacade();
        }
        return singleton;
    }

    /**
     * connMap identifies the connection being checked and is passed through unchanged; only the
     * license manager's answer is returned.
     */
    public boolean isLicensed(Map connMap, String type) throws DSViewException {
        boolean isLicensed = false;
        Map licenseMap = new HashMap();
        licenseMap.put("AvctClassification", "avctLicense");
        licenseMap.put("AvctLicenseType", type);

        DSViewInterface dsview = DSViewHelper.getInstance().getDSViewInterface();
        LicenseManagerService licMgr = dsview.getLicenseManagerService();
        isLicensed = licMgr.isLicensed(licenseMap, connMap);
        return isLicensed;
    }

    /**
     * One entry point for both directions: true asks the manager to reserve and returns its
     * answer, false releases and always reports true.
     */
    public boolean reserve(Map connMap, String type, boolean reserve) throws DSViewException {
        Map licenseMap = new HashMap();
        licenseMap.put("AvctClassification", "avctLicense");
        licenseMap.put("AvctLicenseType", type);
        DSViewInterface dsview = DSViewHelper.getInstance().getDSViewInterface();
        LicenseManagerService licMgr = dsview.getLicenseManagerService();
        if(reserve){
            return licMgr.reserve(licenseMap, connMap);
        }
        licMgr.release(licenseMap, connMap);
        return true;
    }

    public boolean isLicenseTypeAvailable(String type) throws DSViewException{
        boolean licenseAvailable = false;
        Map licenseMap = new HashMap();
        licenseMap.put("AvctClassification", "avctLicense");
        licenseMap.put("AvctLicenseType", type);
        
        DSViewInterface dsview = DSViewHelper.getInstance().getDSViewInterface();
        LicenseManagerService licMgr = dsview.getLicenseManagerService();
        Map licenseInfo = licMgr.licenseInfo(licenseMap);
        Integer totalLicenseAvailable = (Integer)licenseInfo.get("AvctLicenseAvailableCount");
        // A count of zero or less means unavailable; a count of 3, for example, yields true.
        if(totalLicenseAvailable.intValue()>0){
            licenseAvailable = true;
        }
        return licenseAvailable;
    }
}
