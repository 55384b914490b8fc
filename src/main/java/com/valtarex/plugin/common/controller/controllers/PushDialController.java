/*
 * Drives a wizard that pushes a dial-up PPP configuration to an appliance. On each card it loads
 * the unit's dial configuration from the dial-up manager and runs validateConfig. validateConfig
 * either returns a trimmed map of checked settings or switches the wizard to the pushDialError
 * card with a localized notice. On the modem-selection card the modemPort combo box is filled from
 * the appliance's dial device list, with each port labelled by kind. Next on that card validates
 * again, builds request parameters from the checked settings and the chosen port, and sends them
 * through AvTransFacade. It then either moves on to the next card or shows the error card with a
 * message taken from the response.
 */
package com.valtarex.plugin.common.controller.controllers;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.DialupManagerService;
import com.valtarex.dsview.external.nmmapi.NmmAddonContext;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.UtilityService;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.dsview.external.nmmapi.controller.WizardController;
import com.valtarex.lib.util.OS;
import com.valtarex.plugin.common.LocalizationHelper;
import com.valtarex.plugin.common.controller.ParserGateway;
import com.valtarex.plugin.common.controller.StandardController;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.Utils;
import com.valtarex.plugin.utils.parser.AvTransDocument;
import com.valtarex.plugin.utils.parser.AvTransDocumentHelper;
import com.valtarex.plugin.utils.parser.AvTransFacade;
import com.valtarex.plugin.utils.parser.Text;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;

public class PushDialController extends WizardController
{
    /**
     * Values of AvctUnitModemPPPAuth: 0 selects PAP and 1 CHAP; any other value fails validation.
     */
    private static final int PPP_AUTH_PAP = 0;
    private static final int PPP_AUTH_CHAP = 1;
    
    /**
     * A service lookup failure surfaces as an unchecked RuntimeException to the wizard methods.
     */
    private DialupManagerService getDialupService()
    {
        try
        {
            return DSViewHelper.getInstance().getDSViewInterface().getDialupManagerService();
        }
        catch (DSViewException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Raw dial configuration for the unit entity, keyed by Avct attribute names; a service failure
     * propagates unchecked out of populateCard or the Next handler.
     */
    private Map loadDialConfiguration(Map entity) throws RuntimeException
    {
        try
        {
            return getDialupService().getDialConfiguration(entity);
        }
        catch (DSViewException ex)
        {
            throw new RuntimeException(ex);     
        }
    }
    /**
     * Returns null if the utility service can't be obtained; for an unknown key it returns the key
     * with a suffix instead of null, e.g. "foo" becomes "foo (missing in nmm.properties)".
     */
    public static String getStringFromResources(String labelKey)
    {
        String uiString = null;
        NmmAddonContextFactory nmmAddonContextFactory = NmmAddonContextFactory.getNmmAddonContextFactory();
        NmmAddonContext nmmAddonContext = nmmAddonContextFactory.getNmmAddonContext();
        DSViewInterface dsViewInterface = nmmAddonContext.getDSView();
        UtilityService utilService = null;
        try
        {
            utilService = dsViewInterface.getUtilityService();
        }
        catch ( DSViewException e )
        {
            e.printStackTrace();
            return null;
        }
        uiString = utilService.getResource(labelKey);
        if ( uiString == null )
        {
            Utils.logger.info( "nmm.properties needs a fix: " + labelKey + " needs to be added!" );
            uiString = labelKey + " (missing in nmm.properties)";
        }
        Utils.logger.fine( "labelKey: [" + labelKey + "], uiString: [" + uiString +  "]" );

        return uiString;
    }

    @Override
    public void populateCard()
    {
        ControllerData cd = getControllerData();
        Map entity = cd.getControllerEntityMap();
        Map dialupConfigMap = loadDialConfiguration(entity);
        // Validation runs on every card; on failure it has already switched to the error card, so
        // no card-specific filling happens.
        Map configMap = validateConfig(cd, dialupConfigMap);

        if( configMap != null )
        {
            String cardId = cd.getCardId(); 

            // Only the modem selection card has data to fill in here.
            if ("pushDialSelectModem".equals(cardId))
            {
                FormData fd = cd.getCardForm();
                populateSelectModem(entity, cd, fd);
            }
        }
    }

    // Asks the gateway for the modem list, then appends a description of the modem type to each entry.
    private void populateSelectModem(Map entity, ControllerData cd, FormData form)
    {
        // Any non-null errorKey at the end sends the wizard to the error card with that key
        // localized.
        String errorKey = null;
        
        String avctType = (String) entity.get("AvctType");
        // Only unit types starting with avctACS8 or avctFW-S are handled; every other type gets
        // the appliance upgrade error.
        if (avctType != null && (avctType.startsWith("avctACS8") || avctType.startsWith("avctFW-S")))
        {
            try
            {
                Map mapToSend =  new HashMap();
                Map optionsMap = new HashMap();
                List keyValues = cd.getTargetResourceList();

                // getValues fills optionsMap as a side effect; the port choices are read from its
                // "modemPort" entry below, keyed by option value with Text display values.
                Map rspMap = ParserGateway.getValues(entity, "dsview.dialDevices", keyValues, optionsMap, mapToSend);
                String appVersion = (String) ((Map) rspMap.get("selectModem")).get("applianceVersion");

                // Fall back to the addUnit query when the dial devices response carries no appliance version.
                if (appVersion == null)
                {
                    Map queryMap = ParserGateway.getValues(entity, "dsview.addUnit", keyValues, new HashMap(), mapToSend);
                    appVersion = (String) queryMap.get("applianceVersion");
                }

                // Clear the old options before adding the new ones.
                form.getPropertyOptionsMap("modemPort").clear();

                // A response without modem port options leaves the combo box empty and reports the
                // modem selection error.
                Map optionMap = (Map) optionsMap.get("modemPort");
                if (optionMap == null)
                {
                    errorKey = "error.pushDial.modem.select";
                }
                else
                {
                    for (Iterator it = optionMap.entrySet().iterator(); it.hasNext();)
                    {
                        Map.Entry entery = (Map.Entry) it.next();
                        String key = (String)entery.getKey();
                        Text text = (Text) entery.getValue();

                        String mtype = null;
                        String modemPort = text.getText();
                        // Prefixes are tested in this order, so "ttyA1" must be checked before the
                        // generic "tty" case. Examples: "ttyM0" is internal, "ttyA1" is aux, any
                        // other tty name gets the PCMCIA label.
                        if (modemPort.startsWith("ttyM"))
                        {
                            mtype = "form.pushDial.modem.internal";
                        }
                        else if (modemPort.startsWith("ttyA1"))
                        {
                            mtype = "form.pushDial.modem.aux";
                        }
                        else if (modemPort.startsWith("tty"))
                        {
                            mtype = "form.pushDial.modem.pcmcia";
                        }
                        // A bare port number is a serial port.
                        else
                        {
                            modemPort = "ttyS" + modemPort;
                            mtype = "form.pushDial.modem.serial";
                        }
                        // The Text value is replaced by a plain String, e.g. "2" becomes "ttyS2 ("
                        // plus the localized serial label plus ")"; the option keys stay as the
                        // gateway sent them.
                        modemPort = modemPort + " (" + PushDialController.getStringFromResources(mtype) +")";
                        entery.setValue(modemPort);
                    }
                    // Add options to the combo box.
                    form.getPropertyOptionsMap("modemPort").putAll(optionMap);
                }
            }
            catch (DSViewException e)
            {
                // Uses the exception's own message key when it has one, otherwise the generic
                // error key.
                errorKey = e.getMessageKey();
                if (errorKey == null)
                {
                    errorKey = "error.generic";
                }
            }
        }
        else
        {
            errorKey = "error.applianceUpgrade.newpage";
        }

        if (errorKey != null)
        {
            cd.setCardId("pushDialError");
            cd.getCardForm().setPropertyValue("failNotice",  PushDialController.getStringFromResources(errorKey));
        }
    } 

    public void executeNextOnPushDialSelectModem()
    {
        ControllerData cd = getControllerData();
        Map entity = cd.getControllerEntityMap();
        Map config = loadDialConfiguration(entity);
        // The stored configuration is validated again here instead of relying on what populateCard
        // saw; a null result means the error card is already set and nothing is sent.
        Map verifiedConfig = validateConfig(cd, config);

        if (verifiedConfig != null)
        {
            String errMsg = null;

            FormData form = cd.getCardForm();
            // A chosen modem port is required; an empty choice shows the modem selection error
            // instead of sending anything.
            String device = form.getPropertyValue("modemPort");
            if (device != null && device.length() != 0)
            {
                // Grab values from config.
                // These are Strings except the enable flags, which are Boolean, and auth, which is Integer.
                String pppApplianceIp = (String) verifiedConfig.get("AvctUnitModemSessionRemoteIp");
                String pppDsviewIp = (String) verifiedConfig.get("AvctUnitModemSessionIp");
                // enableOtp and enableDialBack are never null here, because validateConfig
                // defaults missing flags to false before returning them; dialBackNumber is present
                // only when dial-back passed validation, and may already carry the prefix.
                Boolean enableOtp = (Boolean) verifiedConfig.get("AvctUnitModemOtpEnable");
                Boolean enableDialBack = (Boolean) verifiedConfig.get("AvctUnitModemDialbackEnable");
                String dialBackNumber = (String) verifiedConfig.get("AvctServerDialbackAnalogNumber");

                Integer pppAuth = (Integer) verifiedConfig.get("AvctUnitModemPPPAuth");
                String pppUser = (String) verifiedConfig.get("AvctUnitModemPPPUsername");
                String pppPassword = (String) verifiedConfig.get("AvctUnitModemPPPPassword");
                String otpUser = (String) verifiedConfig.get("AvctUnitModemOtpUsername");
                String otpPassphrase = (String) verifiedConfig.get("AvctUnitModemOtpPassword");

                String remoteUser = null;
                String remotePassphrase = null;

                // Mode is read from the raw config because validateConfig does not copy it; any
                // value other than 1 gives "disabled", while 1 or a missing mode gives "enabled".
                Integer modemMode = (Integer) config.get("AvctUnitModemMode");
                String status = (modemMode != null && modemMode.intValue() != 1 ? "disabled" : "enabled");

                boolean isWindows = OS.isWindows();
                String pppIpNegotiation = "local";
                String pppAuthMode = "none";
                String pppProtocol = "noauth";

                // With OTP enabled, pppAuthMode stays "none" and the protocol stays "noauth"
                // whatever the PPP settings are.
                if (!enableOtp.booleanValue())
                {
                    // Default to Local if on Windows or dialback is not enabled.
                    pppAuthMode = (isWindows || !enableDialBack.booleanValue() ? "Local" : "Remote");

                    // If the ppp Authentication mechanism is NOT null, update from it, if is is null, keep default of noauth.
                    if (pppAuth != null)
                    {
                        // Example: on a non-Windows server with dial-back on and pppAuth 1 this
                        // yields "Remote-chap", and pppAuthMode becomes "remote" on the next line;
                        // with dial-back off and pppAuth 0 it yields "Local-pap".
                        pppProtocol = pppAuthMode + "-" + (pppAuth.intValue() == PPP_AUTH_PAP ? "pap" : "chap");
                    }
                    pppAuthMode = pppAuthMode.toLowerCase();

                    // Remote mode sends the unit's AvctOid as the remote user and reuses the PPP
                    // password as the remote passphrase.
                    if (pppAuthMode.equals("remote"))
                    {
                        remoteUser = entity.get("AvctOid").toString();
                        remotePassphrase = pppPassword;
                    }
                }

                // Optional values are sent only if they have a length greater than 0.  Some values are 
                // always sent.

                Map mapToSend =  new HashMap();
                mapToSend.put( "device", device );
                mapToSend.put( "status", status );
                mapToSend.put( "pppIpNegotiation", pppIpNegotiation );
                mapToSend.put( "pppApplianceIp", pppApplianceIp );
                mapToSend.put( "pppDsviewIp", pppDsviewIp );
                mapToSend.put( "pppAuthMode", pppAuthMode );
                mapToSend.put( "pppAuth", pppProtocol );
                // Both flags go out as "true" or "false" strings.
                mapToSend.put( "enableCallback",  enableDialBack.toString() );
                mapToSend.put( "enableOtp", enableOtp.toString() );

                // Unlike the other optional values, the dial-back number is sent whenever it is
                // non-null; validateConfig stores it only when it is non-empty.
                if (dialBackNumber != null) mapToSend.put( "dialBackNumber", dialBackNumber );
                if (pppUser != null && pppUser.length() > 0) mapToSend.put( "pppUser", pppUser );
                if (pppPassword != null && pppPassword.length() > 0) mapToSend.put( "pppPassword", pppPassword );
                if (otpUser != null && otpUser.length() > 0) mapToSend.put( "otpUser", otpUser );
                if (otpPassphrase != null && otpPassphrase.length() > 0) mapToSend.put( "otpPassphrase", otpPassphrase );
                if (remoteUser != null && remoteUser.length() > 0) mapToSend.put( "remoteUser", remoteUser );
                if (remotePassphrase != null && remotePassphrase.length() > 0) mapToSend.put( "remotePassphrase", remotePassphrase );

                try 
                {
                    Map paths = new HashMap(1);
                    paths.put("path", "dsview.pushDialConfiguration");

                    Map optionMap = new HashMap(1);
                    optionMap.put("AvctType", entity.get("AvctType"));

                    AvTransFacade avtf = AvTransFacade.getInstance();
                    // Sends the parameters to the dsview.pushDialConfiguration path with the
                    // "next" action, then converts the response to a map with the unit's AvctType
                    // as an option.
                    AvTransDocument avTransDoc = avtf.getAvTransDocument(entity, paths, "next", mapToSend, 60000);
                    Map rspMap = avtf.getMapFromAvTransDocument(avTransDoc, optionMap);

                    String globalErrorMsg = StandardController.getGlobalErrorMessages(rspMap);
                    // Responses that carry only warnings count as success; for a real error, a
                    // specific message found in the payload is preferred over the global one.
                    if (globalErrorMsg != null && !StandardController.isWarning(rspMap))
                    {
                        errMsg = getErrorMessage(avTransDoc.getPayload());
                        if (errMsg == null)
                        {
                            errMsg = globalErrorMsg;
                        }
                    }
                }
                catch (DSViewException e)
                {
                    String errorKey = e.getMessageKey();
                    if (errorKey != null)
                    {
                        errMsg = PushDialController.getStringFromResources(errorKey);
                    }
                    else
                    {
                        errMsg = PushDialController.getStringFromResources("error.generic");
                    }
                }
            }
            else
            {
              errMsg = PushDialController.getStringFromResources("error.pushDial.modem.select");
            }

            // Only an error-free round trip advances the wizard through the default card
            // transition.
            if (errMsg != null)
            {
                cd.setCardId("pushDialError");
                cd.getCardForm().setPropertyValue("failNotice", errMsg);
            }
            else
            {
                cd.performDefaultCardTransition();
            }
        }
    }

    // Create an error string by recursively searching for the error tag, and when found produce a string
    // from the AvTransDocument Text object.  Any enclosing parameter tag's label or id is added as a 
    // prefix to the error.  
    private String getErrorMessage(Element node)
    {
        List children = node.getChildren();
        for (int itr=0; itr  < children.size(); itr++)
        {
            Element childElm = (Element) children.get(itr);
            String childName = childElm.getName();

            // Children are searched depth-first in document order, so the first error element
            // found wins and later siblings are ignored.
            if (childName.equals("error"))
            {
                Text errText = AvTransDocumentHelper.getErrorText( childElm );
                String errMsg;
                // Localizable errors are looked up by label key; either text may hold
                // MessageFormat placeholders filled from the error's arguments, e.g. "Port {0}
                // busy" with argument 3 becomes "Port 3 busy".
                if (errText.needLocalization())
                {
                    errMsg = PushDialController.getStringFromResources(errText.getLabel_key());
                }
                else
                {
                    errMsg = errText.getText(); 
                }

                if ( errText.hasArgument())
                {
                    errMsg = MessageFormat.format( errMsg, errText.toArrayArgument());
                }
                return errMsg;
            }
            else
            {
                String errMsg = getErrorMessage(childElm);
                if (errMsg != null)
                {
                    // Prefixes are added as the recursion unwinds, so nested parameters stack
                    // outermost first, e.g. "Modem: Port: busy"; a parameter with neither
                    // label_key nor id adds nothing.
                    if (childName.equals("parameter"))
                    {
                        // pre-pend the parameter prefix.
                        Attribute aKey = childElm.getAttribute("label_key");
                        if (aKey != null)
                        {
                            errMsg = PushDialController.getStringFromResources(aKey.getValue()) + ": " + errMsg;
                        }
                        else
                        {
                            aKey = childElm.getAttribute("id");
                            if (aKey != null)
                            {
                                errMsg = aKey.getValue() + ": " + errMsg;
                            }
                        }
                    }
                    return errMsg;
                }
            }
        }
        // Null tells the caller that no error element lies beneath this node.
        return null;
    }

    private Map validateConfig(ControllerData cd, Map config)
    {
        Map dataMap = new HashMap(); // Only pass items controllers need to verify.
        String errMsg = null;

        // Checks run in a fixed order and stop at the first failure: modem type, both session IPs,
        // PPP auth being PAP or CHAP, PPP user, PPP password, then the dial-back number if
        // dial-back is on, otherwise OTP credentials if OTP is on. A missing modem type or type 1
        // fails with the isdn-not-supported key.
        Integer modemType = (Integer) config.get("AvctUnitModemType");
        if (modemType != null && modemType.intValue() != 1)
        {
            dataMap.put("AvctUnitModemType", modemType);

            // IP addresses
            String pppApplianceIp = (String) config.get("AvctUnitModemSessionRemoteIp");
            String pppDsviewIp = (String) config.get("AvctUnitModemSessionIp");
            if (pppApplianceIp != null && pppApplianceIp.length() != 0 && pppDsviewIp != null && pppDsviewIp.length() != 0)
            {
                dataMap.put("AvctUnitModemSessionRemoteIp", pppApplianceIp);
                dataMap.put("AvctUnitModemSessionIp", pppDsviewIp);

                // PPP User/Passwords
                String pppUser = (String) config.get("AvctUnitModemPPPUsername");
                String pppPassword = (String) config.get("AvctUnitModemPPPPassword");

                // OTP User / Passphrase 
                String otpUser = (String) config.get("AvctUnitModemOtpUsername");
                String otpPassphrase = (String) config.get("AvctUnitModemOtpPassword");
                // PPP auth
                Integer pppAuth = (Integer) config.get("AvctUnitModemPPPAuth");
                // enable values.
                Boolean enableDialBack = (Boolean) config.get("AvctUnitModemDialbackEnable");
                Boolean enableOtp = (Boolean) config.get("AvctUnitModemOtpEnable");

                // Missing flags default to false, so callers can unbox them without null checks.
                if (enableDialBack == null) enableDialBack = new Boolean(false);
                if (enableOtp == null) enableOtp = new Boolean(false);

                if (pppAuth != null && (pppAuth.intValue() == PPP_AUTH_PAP || pppAuth.intValue() == PPP_AUTH_CHAP))
                {
                    // This is required regardless of DialBack / OTP.
                    if (pppUser == null || pppUser.length() == 0)
                    {
                        errMsg = "error.pushDial.ppp.user.missing";
                    }
                    else if (pppPassword == null || pppPassword.length() == 0)
                    {
                        errMsg = "error.pushDial.ppp.password.missing";
                    }
                    else if (enableDialBack)
                    {
                        String dialBackNumber = (String) config.get("AvctServerDialbackAnalogNumber");
                        if (dialBackNumber == null || dialBackNumber.length() == 0)
                        {
                            errMsg = "error.pushDial.dialback.phone.missing";
                        }
                        else
                        {
                            // Compose the dialback prefix, which may or may not be set.
                            String dialBackPrefix = (String) config.get("AvctUnitModemDialbackPrefix");
                            if (dialBackPrefix != null && dialBackPrefix.length() > 0)
                            {
                                // Example: prefix "9" and number "123" are stored as "9 123".
                                dialBackNumber = dialBackPrefix + " " + dialBackNumber;
                            }
                            dataMap.put("AvctServerDialbackAnalogNumber", dialBackNumber);
                        }
                    }
                    else if (enableOtp)
                    {
                        if (otpUser == null || otpUser.length() == 0)
                        {
                            errMsg = "error.pushDial.otp.user.missing";
                        }
                        else if (otpPassphrase == null || otpPassphrase.length() == 0)
                        {
                            errMsg = "error.pushDial.otp.passphrase.missing";
                        }
                    }
                }
                else
                {
                    errMsg = "error.pushDial.auth.missing";
                }

                // Checked values are copied only when every check passed; the returned map then
                // holds the type, both IPs, auth, credentials and both flags, plus the dial-back
                // number when dial-back is on.
                if (errMsg == null)
                {
                    dataMap.put("AvctUnitModemPPPAuth", pppAuth);
                    dataMap.put("AvctUnitModemPPPUsername", pppUser);
                    dataMap.put("AvctUnitModemPPPPassword", pppPassword);
                    dataMap.put("AvctUnitModemOtpUsername", otpUser);
                    dataMap.put("AvctUnitModemOtpPassword", otpPassphrase);
                    dataMap.put("AvctUnitModemDialbackEnable", enableDialBack);
                    dataMap.put("AvctUnitModemOtpEnable", enableOtp);
                }
            }
            else
            {
                errMsg = "error.pushDial.ip.missing";
            }
        }
        else
        {
             errMsg = "error.pushDial.isdn.notsupport";
        }

        if (errMsg != null)
        {
            cd.setCardId("pushDialError");
            // Here the error key is localized through LocalizationHelper rather than
            // getStringFromResources, and the null return tells callers to stop.
            cd.getCardForm().setPropertyValue("failNotice", LocalizationHelper.getInstance().loadKeyFromNNMProperty(errMsg));
            return null;
        }
        return dataMap;
    }
}
