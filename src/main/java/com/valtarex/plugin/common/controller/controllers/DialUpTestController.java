/*
 * Runs the wizard step that tests a dial-up connection to an appliance. When Next is pressed on
 * the welcome card, it loads the dial-up configuration for the entity held in the controller data.
 * It then checks that a PPP user name and a dial-back number exist, and runs a test session. A
 * missing setting, a failed test or an exception switches the wizard to the error card with a
 * localized notice. Only a passing test moves the wizard on to the default next card.
 */
package com.valtarex.plugin.common.controller.controllers;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.WizardController;
import com.valtarex.plugin.common.LocalizationHelper;
import com.valtarex.plugin.common.dialup.DialUpManager;
import com.valtarex.plugin.common.utils.LoggerUtil;

import java.text.MessageFormat;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DialUpTestController extends WizardController
{
    private static Logger logger = LoggerUtil.getLogger();

    
    public void populateCard()
    {
    }

    public void executeNextOnTestDialUpConnectionWelcome()
    {
        logger.info("executeNextOnTestDialUpConnectionWelcome");

        ControllerData cd = getControllerData();
        Map entity = cd.getControllerEntityMap();
        
        String applianceName = (String)entity.get("AvctName");
        String phoneNumber = null;
      
        String errMsg = null;
        try{ 

            Map dialConfig = DialUpManager.getInstance().loadDialUpConfiguration(entity);

            String pppUser = (String) dialConfig.get("AvctUnitModemPPPUsername");
            // The user name is checked first, so an empty user reports that error even when the
            // phone number is also missing.
            if (pppUser == null || pppUser.length() == 0) {
                errMsg = "error.pushDial.ppp.user.missing";

            } else {
                phoneNumber = getAppliancePhoneNumber(dialConfig);
                if (phoneNumber == null || phoneNumber.length() == 0) {
                    errMsg = "error.pushDial.dialback.phone.missing";
                }
            }

            // A configuration error shows only the text for its message key, without the appliance
            // name or number, and no test session is started.
            if( errMsg != null ){
                cd.setCardId("testDialUpConnectionError");
                cd.getCardForm().setPropertyValue( "failNotice", LocalizationHelper.getInstance().loadKeyFromNNMProperty( errMsg ) );
                return;
            }
            
            // A non-null result is a failure reason. It is only logged, while the user sees the
            // general notice built by showErrorMessage.
            String failReason = DialUpManager.getInstance().testDialupSession(entity);
            if( failReason != null ){
                logger.severe("error in testDialupSession - " + failReason);

                showErrorMessage(cd, applianceName, phoneNumber);

                return;
            }

                    
        }catch( DSViewException ex ){
            // The error card is set before the exception is rethrown, and the checked exception is
            // wrapped in a RuntimeException.
            logger.log(Level.SEVERE, "error in testDialupSession", ex);
            showErrorMessage(cd, applianceName, phoneNumber);
            throw new RuntimeException("error in testDialupSession", ex);
            
        }catch( RuntimeException ex ){
            logger.log(Level.SEVERE, "error in testDialupSession", ex);
            showErrorMessage(cd, applianceName, phoneNumber);
            throw ex;            
        }
        
        cd.performDefaultCardTransition();

    }


    private void showErrorMessage(ControllerData cd, String applianceName, String phone){
                
        LocalizationHelper lh = LocalizationHelper.getInstance();
        MessageFormat notice = new MessageFormat(lh.loadKeyFromNNMProperty("form.dialUp.failed.notice"));
            
        applianceName = applianceName == null ? lh.loadKeyFromNNMProperty("appliance") : applianceName;
        
        // The notice pattern gets the appliance name as argument 0 and the phone as argument 1.
        // The phone can still be null if the failure came before the number was read.
        Object [] applianceNameAndPhone = new Object[]{ applianceName, phone };

        cd.setCardId("testDialUpConnectionError");
        
        cd.getCardForm().setPropertyValue("failNotice", 
            notice.format(applianceNameAndPhone) );
        
    }

    private String getAppliancePhoneNumber(Map dialConfig) {

        // Returns null when the first modem number is null or empty. Otherwise a set prefix is
        // joined to it with a space, so prefix "9" and number "5551234" give "9 5551234".
        String number = (String) dialConfig.get("AvctUnitModemNumber1");
        if (number == null || number.length() == 0) {
            number = null;
        } else {
            String prefix = (String) dialConfig.get("AvctServerDialupPrefix");
            if (prefix != null && prefix.length() > 0) {
                number = prefix + " " + number;
            }
        }

        return number;
    }

}
