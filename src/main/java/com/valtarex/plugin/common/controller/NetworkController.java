/*
 * Deck controller whose card population asks the parser facade to run a "get" on the
 * dsview.statusInformation document for the unit, turning any failure into a generic card error.
 * Two private helpers work on the unit through the DSView interface obtained from DSViewHelper.
 * One replaces the unit's extended properties and pushes them through the repository service. The
 * other reads the unit's dial configuration, keeps only the modem keys, prints them and writes a
 * fixed modem configuration back. Both take the unit's controller entity map and report
 * DSViewException by printing its stack trace.
 */
package com.valtarex.plugin.common.controller;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.DialupManagerService;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.DeckController;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.utils.parser.AvTransFacade;

import java.sql.Time;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Network Controller.
 */
public class NetworkController extends DeckController {

    private static Logger logger = LoggerUtil.getLogger();

    /**
     * Populate fields in the card.
     */
    public void populateCard() {
        ControllerData cd = getControllerData();
        Map unitMap = cd.getControllerEntityMap();
        AvTransFacade avtf = AvTransFacade.getInstance();
        try {
            // The timeout is 60000 ms, that is 60 seconds, half of the 120 seconds ParserGateway
            // uses.
            avtf.exchangeDocument(unitMap, "dsview.statusInformation", "get", 60000);
        } catch (Throwable ex) {
            // Any Throwable, not just DSViewException, is caught, so populateCard itself never
            // throws; the user sees only the generic error text.
            ex.printStackTrace();
            cd.addError(null, StandardController.getStringFromResources("error.generic"));
        }

    }
    private void testExtendedProperties ( Map unitMap){

        //get the existing extended Properties
        Map ep = (Map) unitMap.get("AvctExtendedProperties");
        // The update entity carries only classification avctUnit, the unit's AvctOid and the
        // extended properties; ep is the very map held by unitMap, so the clear and puts below
        // also change the caller's unitMap.
        Map newUnit = new HashMap();
        newUnit.put("AvctClassification", "avctUnit");
        newUnit.put("AvctOid", unitMap.get("AvctOid"));

        newUnit.put("AvctExtendedProperties", ep);

        //change the extended Properties in some way
        ep.clear();

        // java.sql.Time prints the current time of day as hh:mm:ss, so the stored value changes on
        // each call.
        ep.put("aaa", "" + new Time(System.currentTimeMillis()));
        ep.put("maxPort","");

        try {
            //set the modified ones back to the unit Class entity
            DSViewHelper.getInstance().getDSViewInterface().getRepositoryService().updateElement(newUnit);
        } catch (DSViewException ex) {
            ex.printStackTrace();
        }
    }

    private void testModemConstants ( Map unitMap){
        try {
            DSViewInterface dsvi = DSViewHelper.getInstance().getDSViewInterface();
            DialupManagerService dms = dsvi.getDialupManagerService();

            //get the modem configuration map for the unit
            Map dialMap = dms.getDialConfiguration(unitMap);
            // Removing through the iterator rather than through dialMap lets entries be dropped
            // during the loop without a ConcurrentModificationException; a key such as
            // AvctUnitModemType stays, and any key without the AvctUnitModem prefix goes.
            Iterator<String> i = dialMap.keySet().iterator();
            while (i.hasNext()) {
                String key = i.next();
                if (!key.startsWith("AvctUnitModem")) {
                    i.remove();
                }
            }
            System.out.println(dialMap);

            // A fresh map is sent rather than the filtered dialMap, so only the keys put here are
            // passed to setDialConfiguration; its values mix strings, integers and booleans
            // depending on the key.
            Map map = new HashMap();
            map.put("AvctUnitModemSessionIp", "1.1.1.1");
            map.put("AvctUnitModemSessionRemoteIp", "1.1.1.2");
            map.put("AvctUnitModemMode", 0);
            map.put("AvctUnitModemType", 0);
            map.put("AvctUnitModemDialbackPrefix", "011");
            map.put("AvctUnitModemNumber1", "5550-0100");
            map.put("AvctUnitModemNumber2", "5550-0101");
            map.put("AvctUnitModemNumber3", "5550-0102");
            map.put("AvctUnitModemNumber4", "5550-0103");
            map.put("AvctUnitModemPPPUsername", "root");
            map.put("AvctUnitModemPPPPassword", "<ppp-password>");
            map.put("AvctUnitModemPPPAuth", 0);
            map.put("AvctUnitModemDialbackEnable", true);
            map.put("AvctUnitModemOtpEnable", true);
            map.put("AvctUnitModemOtpUsername", "root-otp");
            map.put("AvctUnitModemOtpPassword", "pwd-otp");
            map.put("AvctUnitModemOtpAutoRefresh", "www");
            map.put("AvctUnitModemOtpPendingRefresh", "xxx");
            map.put("AvctUnitModemOtpPrevUsername", "yyy");
            map.put("AvctUnitModemOtpPrevPassword", "zzz");
            map.put("AvctUnitModemOtpPrevEnable", "uuu");

            dms.setDialConfiguration(unitMap, map);

        } catch (DSViewException ex) {
            ex.printStackTrace();
        }
    }
}
