/*
 * Adds a step before the inherited save: the appliance is told to add the DSView server to its
 * known hosts. The DSView address comes from the form's dsviewServer field. The appliance map
 * supplies the appliance's own address and is also the input for the generated key. The step is
 * skipped on the newpage card. If the exchange throws, a generic error is added and the standard
 * save does not run.
 */
package com.valtarex.plugin.common.controller;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.plugin.common.session.ApplianceSession;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.utils.parser.AvTransFacade;

import java.util.HashMap;
import java.util.Map;

public class SyslogSSHServerController extends StandardController{


    public SyslogSSHServerController(){
        super();
    }

    @Override
    public void execute( )
    {
        // register the DSView server in the appliance's known hosts before the standard save

        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        Map entity = cd.getControllerEntityMap();
        String cardId = cd.getCardId();
        if( !"newpage".equals( cardId )){
           
            String dsviewIp = fd.getPropertyValue("dsviewServer");
            try {
                addDSViewToKnownHosts(entity, dsviewIp);
            }
            catch( DSViewException e ){
                e.printStackTrace();
                cd.addError( null, getStringFromResources( "error.generic" ) );
                return;
            }
        }
        super.execute();
    }

    private void addDSViewToKnownHosts(Map applianceMap, String dsviewIp) throws DSViewException{

        AvTransFacade avtf = AvTransFacade.getInstance();
        ApplianceSession as = ApplianceSession.getInstance();
        
        Long oid = (Long)applianceMap.get( "AvctOid" );
        
        // The key is derived by DSViewHelper from the whole appliance map, while applianceIp is
        // read separately from AvctAddress.
        String dsviewKey = DSViewHelper.getInstance().generateKnownHostsKey(applianceMap);
        String applianceIp = (String) applianceMap.get("AvctAddress");
        Map mapToSend = new HashMap();
        mapToSend.put( "dsviewIp", dsviewIp );
        mapToSend.put("dsviewKey", dsviewKey);
        mapToSend.put("applianceIp", applianceIp);
        // A DSViewException from this exchange propagates to execute, which turns it into the form
        // error.
        avtf.exchangeDocument(applianceMap, "dsview.onlyAddToKnownHosts", "save", mapToSend, 60000 );
    }
}
