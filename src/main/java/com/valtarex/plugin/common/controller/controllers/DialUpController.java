/*
 * Reads and writes an appliance's dial-up settings through DSView's dialup manager service, one
 * card at a time. populateCard and executeSave both dispatch on the card id to a per-card helper.
 * Every save helper reloads the full configuration map from the service, overwrites only its own
 * keys from the form, then writes the whole map back, so keys owned by other cards survive.
 * executeEnable and executeDisable change the mode key the same way. Session addresses are
 * obtained from, checked against and given back to the service. Cross-card checks keep OTP apart
 * from dialback and from modem type 1. Service failures surface as unchecked RuntimeException.
 */
package com.valtarex.plugin.common.controller.controllers;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DialupManagerService;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.DeckController;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.plugin.common.LocalizationHelper;
import com.valtarex.plugin.common.utils.DSViewHelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class DialUpController extends DeckController
{
    
    
    
    /**
     * Options for the pppAuth field, keyed by the string form of the stored integer; a stored 1
     * becomes "1" and selects CHAP. The shared map is only read, being copied into each form.
     */
    private static final Map authMethods;
    static {
        authMethods = new HashMap();
        authMethods.put ( "0", "PAP" );
        authMethods.put ( "1", "CHAP" );
    }

    public DialUpController()
    {
        super();
    }
    
    /**
     * Looks the service up on every call and wraps DSViewException, so callers need no checked
     * handling and the wrapper propagates out of the card action.
     */
    private DialupManagerService getDialupService(){
        try{
            return DSViewHelper.getInstance().getDSViewInterface().getDialupManagerService();
        }catch(DSViewException ex){
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Writes the whole map back, so callers must pass the map they loaded and edited, never a
     * partial one.
     */
    private void saveDialConfiguration(Map entity, Map config){
        try{
            getDialupService().setDialConfiguration(entity, config);
        }catch(DSViewException ex){
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * The configuration is loaded for every card, including the password and passphrase cards
     * whose helpers ignore it. An unknown card id leaves the form untouched.
     */
    public void populateCard()
    {

        ControllerData cd = getControllerData();
        Map entity = cd.getControllerEntityMap();
        
        Map dialupConfigMap = loadDialConfiguration(entity);
        String cardId = cd.getCardId();
        FormData fd = cd.getCardForm();

        if ("dsviewDialup".equals(cardId)) {
            populateDSViewDialUpCard(entity, dialupConfigMap, fd);
        }
        else if ("dsviewDialupPassword".equals(cardId)) {
            populateDSViewDialupPassword();
        }
        else if ("dsviewDialupAddresses".equals(cardId)) {
            populateDSViewDialupAddresses(entity, dialupConfigMap, fd);
        }
        else if ("dsviewDialupOtp".equals(cardId)) {
            populateDSViewDialupOtp(entity, dialupConfigMap, fd);
        }
        else if ("dsviewDialupOtpPassphrase".equals(cardId)) {
            populateDSViewDialupOtpPassphrase();
        }
    }

    private Map loadDialConfiguration(Map entity) throws RuntimeException {

        try{
            
            return getDialupService().getDialConfiguration(entity);

        }catch(DSViewException ex){
            throw new RuntimeException(ex);
        }
    }

    /**
     * The three get overloads differ by the default's type and cast the stored value to match, so
     * a value of another type throws ClassCastException. A missing key or null value yields the
     * default.
     */
    private int get(Map config, String key, int defaultValue)
    {
        Integer val = (Integer) config.get(key);
        if (val == null)
            return defaultValue;

        return val.intValue();
    }

    private String get(Map config, String key, String defaultValue)
    {
        String val = (String) config.get(key);
        if (val == null)
            return defaultValue;

        return val;
    }

    private boolean get(Map config, String key, boolean defaultValue)
    {
        Boolean val = (Boolean) config.get(key);
        if (val == null)
            return defaultValue;

        return val.booleanValue();
    }

    private void populateDSViewDialUpCard( Map entity, Map config, FormData form )
    {
        // A missing mode counts as 0, so the status reads disabled unless the mode is exactly 1 (a
        // stored 2 also reads disabled).
        int mode = get(config, "AvctUnitModemMode", 0);
        String str;
        if (mode == 1)
            str = "form.dialup.enabled";
        else
            str = "form.dialup.disabled";

        str = LocalizationHelper.getInstance().loadKeyFromNNMProperty(str);
        form.setPropertyValue("dialUpStatus", str);

        // -1 marks an absent type; in that case modemType is not set and the form keeps whatever
        // value it already had.
        int modemType = get(config, "AvctUnitModemType", -1);
        if (modemType != -1)
            form.setPropertyValue("modemType", Integer.toString(modemType));

        str = get(config, "AvctUnitModemNumber1", "");
        form.setPropertyValue("pppPhoneNumber", str);

        str = get(config, "AvctUnitModemPPPUsername", "");
        form.setPropertyValue("pppUser", str);

        // The dialback user name field is filled with the same PPP user name string.
        form.setPropertyValue("dialbackUserName", str);

        // Clearing before refilling keeps repeated populates from piling up options.
        form.getPropertyOptionsMap("pppAuth").clear();
        form.getPropertyOptionsMap("pppAuth").putAll(authMethods);
        int authMethod = get(config, "AvctUnitModemPPPAuth", 0);
        form.setPropertyValue("pppAuth", Integer.toString(authMethod));

        boolean dialBack = get(config, "AvctUnitModemDialbackEnable", false);
        form.setPropertyValue("enableDialback", Boolean.toString(dialBack));
        
        // Shows the appliance's AvctOid as the DSView-side user; a null oid would throw
        // NullPointerException here.
        form.setPropertyValue("pppUserDSViewSideAuth", entity.get("AvctOid").toString());
    }

    /**
     * Nothing is read back for this card; its fields are only written on save, which blanks them.
     */
    private void populateDSViewDialupOtpPassphrase()
    {
    }

    private void populateDSViewDialupOtp( Map entity, Map config, FormData form )
    {
        boolean otp = get(config, "AvctUnitModemOtpEnable", false);
        form.setPropertyValue("enableOTP", Boolean.toString(otp));

        String str = get(config, "AvctUnitModemOtpUsername", "");
        form.setPropertyValue("otpUser", str);

        boolean autoRefresh = get(config, "AvctUnitModemOtpAutoRefresh", false);
        form.setPropertyValue("otpAutoRefresh", Boolean.toString(autoRefresh));
    }

    private void populateDSViewDialupAddresses( Map entity, Map config, FormData form )
    {
        String str = get(config, "AvctUnitModemSessionIp", "");
        form.setPropertyValue("localAddressInfo", str);

        str = get(config, "AvctUnitModemSessionRemoteIp", "");
        form.setPropertyValue("remoteAddressInfo", str);
    }

    private void populateDSViewDialupPassword()
    {
    }

    /**
     * Default validation runs first, but its outcome is not checked here. Each helper then reloads
     * the configuration and adds its own field errors.
     */
    public void executeSave()
    {

        ControllerData cd = getControllerData();
        Map entity = cd.getControllerEntityMap();
        FormData form = cd.getCardForm();
        
        cd.performDefaultCardValidation();
        String cardId = cd.getCardId();

        if ("dsviewDialup".equals(cardId)) {
            executeSaveOnDSViewDialup( entity, form );
        }
        else if ("dsviewDialupPassword".equals(cardId)) {
            executeSaveOnDSViewDialupPassword( entity, form );
        }
        else if ("dsviewDialupAddresses".equals(cardId)) {
            executeSaveOnDSViewDialupAddresses( entity, form );
        }
        else if ("dsviewDialupOtp".equals(cardId)) {
            executeSaveOnDSViewDialupOtp( entity, form );
        }
        else if ("dsviewDialupOtpPassphrase".equals(cardId)) {
            executeSaveOnDSViewDialupOtpPassphrase( entity, form );
        }
    }

    /**
     * Checks run before the map is saved. If modem type "1" is chosen while OTP is stored as
     * enabled, or dialback is turned on with OTP enabled, an error is added and the method returns
     * before saveDialConfiguration, so none of this card's edits are stored.
     */
    private void executeSaveOnDSViewDialup(Map entity, FormData form) {
        Map config = loadDialConfiguration(entity);

        String str = form.getPropertyValue("modemType");
        if ("1".equals(str)) {
            boolean otp = get(config, "AvctUnitModemOtpEnable", false);
            if (otp) {
                ControllerData cd = getControllerData();
                cd.addError("modemType", LocalizationHelper.getInstance().
                        loadKeyFromNNMProperty("error.dialup.validation.noOtpWithISDN"));
                return;
            }
        }
        // Stored as an Integer, the type that get(..., int) casts back; a non-numeric value throws
        // NumberFormatException.
        config.put("AvctUnitModemType", Integer.parseInt(str));

        str = form.getPropertyValue("pppPhoneNumber");
        config.put("AvctUnitModemNumber1", str);

        str = form.getPropertyValue("pppUser");
        config.put("AvctUnitModemPPPUsername", str);

        str = form.getPropertyValue("pppAuth");
        // The option value is the string key from authMethods, so "0" stores 0 (PAP) and "1"
        // stores 1 (CHAP).
        config.put("AvctUnitModemPPPAuth", new Integer(Integer.parseInt(str) ));

        str = form.getPropertyValue("enableDialback");
        if ("true".equals(str)) {
            boolean otp = get(config, "AvctUnitModemOtpEnable", false);
            if (otp) {
                ControllerData cd = getControllerData();
                cd.addError("enableDialback", LocalizationHelper.getInstance().
                        loadKeyFromNNMProperty("error.dialup.validation.noOtpWithDialback"));
                return;
            }
        }
        // Any value other than "true", including null, stores false.
        config.put("AvctUnitModemDialbackEnable", Boolean.parseBoolean(str));

        saveDialConfiguration(entity, config);

    }

    /**
     * Mode 1 is what populateDSViewDialUpCard shows as enabled. Reloading before writing keeps
     * every other key as stored.
     */
    public void executeEnable()
    {

        ControllerData cd = getControllerData();
        Map entity = cd.getControllerEntityMap();
        Map config = loadDialConfiguration(entity);
        config.put("AvctUnitModemMode", new Integer(1));
        saveDialConfiguration(entity, config);
    }

    /**
     * Mode 0 is shown as disabled on the main card.
     */
    public void executeDisable()
    {
        ControllerData cd = getControllerData();
        Map entity = cd.getControllerEntityMap();
        Map config = loadDialConfiguration(entity);
        config.put("AvctUnitModemMode", new Integer(0));
        saveDialConfiguration(entity, config);
    }

    /**
     * Both fields are blanked before comparing, so the entries are never shown again on the form,
     * whether or not they match. On a mismatch nothing is saved.
     */
    private void executeSaveOnDSViewDialupPassword(Map entity, FormData form) {
        Map config = loadDialConfiguration(entity);

        String str = form.getPropertyValue("pppPassword");
        String str2 = form.getPropertyValue("pppPasswordConfirm");
        
        form.setPropertyValue("pppPassword", "");
        form.setPropertyValue("pppPasswordConfirm", "");

        if (!str.equals(str2)) {
            ControllerData cd = getControllerData();
            cd.addError( "pppPassword", LocalizationHelper.getInstance().
                    loadKeyFromNNMProperty("erorr.dialup.validation.password.doesNotmatch"));
            return;
        }

        config.put("AvctUnitModemPPPPassword", str);

        saveDialConfiguration(entity, config);
    }

    /**
     * Follows the PPP password card's pattern, but reports a mismatch on otpPassphrase and stores
     * under AvctUnitModemOtpPassword.
     */
    private void executeSaveOnDSViewDialupOtpPassphrase(Map entity, FormData form) {
        Map config = loadDialConfiguration(entity);

        String str = form.getPropertyValue("otpPassphrase");
        String str2 = form.getPropertyValue("otpPassphraseConfirm");

        form.setPropertyValue("otpPassphrase", "");
        form.setPropertyValue("otpPassphraseConfirm", "");

        if (!str.equals(str2)) {
            ControllerData cd = getControllerData();
            cd.addError("otpPassphrase", LocalizationHelper.getInstance().
                    loadKeyFromNNMProperty("erorr.dialup.validation.password.doesNotmatch"));
            
            return;
        }

        config.put("AvctUnitModemOtpPassword", str);

        saveDialConfiguration(entity, config);
    }

    /**
     * Each address is handled on its own. An unchanged value is skipped. A free one replaces the
     * old value, after the old one is released. A taken one adds an error and keeps the old value.
     * The map is saved even after an error, so an accepted change to one address is kept while the
     * other is refused.
     */
    private void executeSaveOnDSViewDialupAddresses(Map entity, FormData form) {
        Map config = loadDialConfiguration(entity);

        String newLocalIP = form.getPropertyValue("localAddressInfo");

        String oldLocalIP = (String)config.get("AvctUnitModemSessionIp");
        String oldRemoteIP = (String)config.get("AvctUnitModemSessionRemoteIp");

        // A null stored address never equals a non-null form value, so a first entry always goes
        // through the availability check.
        if( !newLocalIP.equals(oldLocalIP)){

            if( isIpAddressAvailable(newLocalIP, oldRemoteIP, oldLocalIP)){

                if( oldLocalIP != null )
                    releaseIPAddress(oldLocalIP);

                config.put("AvctUnitModemSessionIp", newLocalIP);
            }else{
                String msg =  LocalizationHelper.getInstance().
                        loadKeyFromNNMProperty("error.dialup.validation.ipAddressAlreadyInUse");
                // The localized message gets the rejected address as its only argument,
                // placeholder {0}.
                msg = MessageFormat.format(msg, newLocalIP);
                getControllerData().addError("localAddressInfo", msg);

            }

        }

        String newRemoteIP = form.getPropertyValue("remoteAddressInfo");

        if( !newRemoteIP.equals(oldRemoteIP)){

            if( isIpAddressAvailable(newRemoteIP, oldRemoteIP, oldLocalIP)){

                if( oldRemoteIP != null )
                    releaseIPAddress(oldRemoteIP);
                
                config.put("AvctUnitModemSessionRemoteIp", newRemoteIP);
            }else{
                String msg =  LocalizationHelper.getInstance().
                        loadKeyFromNNMProperty("error.dialup.validation.ipAddressAlreadyInUse");
                msg = MessageFormat.format(msg, newRemoteIP);
                getControllerData().addError("remoteAddressInfo", msg);

            }

        }

        saveDialConfiguration(entity, config);
    }

    /**
     * Gives an address this appliance no longer holds back to the service through addIpAddress.
     */
    private void releaseIPAddress(String ipAddress){
        try{
            getDialupService().addIpAddress(ipAddress);
        }
        catch(DSViewException ex){
            throw new RuntimeException("error returning IP address to DSView", ex);
        }
    }

    /**
     * The first parameter is the candidate for either field, despite its name. The service is
     * asked only when the candidate is not one of this appliance's current addresses; for example,
     * a new local value equal to the stored remote one passes without a call.
     */
    private boolean isIpAddressAvailable(String newRemoteIP, String oldRemoteIP, String oldLocalIP) {

        // addresses already held by this appliance count as available
        if (newRemoteIP.equals(oldRemoteIP) || newRemoteIP.equals(oldLocalIP) )
            return true;

        try {
            return getDialupService().isIpAddressAvailable(newRemoteIP);
        } catch (DSViewException ex) {
            throw new RuntimeException("error returning IP address to DSView", ex);
        }
    }

    /**
     * enableOTP is written into the map first, but the dialback and modem-type-1 checks return
     * before saving, so a rejected enable stores nothing. Turning OTP off skips the checks and
     * leaves the stored OTP user and auto-refresh values unchanged.
     */
    private void executeSaveOnDSViewDialupOtp(Map entity, FormData form) {
        Map config = loadDialConfiguration(entity);

        String str = form.getPropertyValue("enableOTP");
        config.put("AvctUnitModemOtpEnable", Boolean.parseBoolean(str));

        if ("true".equals(str)) {
            boolean dialBack = get(config, "AvctUnitModemDialbackEnable", false);
            if (dialBack) {
                ControllerData cd = getControllerData();
                cd.addError("enableOTP", LocalizationHelper.getInstance().
                        loadKeyFromNNMProperty("error.dialup.validation.noOtpWithDialback"));
                return;
            }

            int modemType = get(config, "AvctUnitModemType", -1);
            if (modemType == 1) {
                ControllerData cd = getControllerData();
                cd.addError("enableOTP", LocalizationHelper.getInstance().
                        loadKeyFromNNMProperty("error.dialup.validation.noOtpWithISDN"));
                return;
            }

            str = form.getPropertyValue("otpUser");
            config.put("AvctUnitModemOtpUsername", str);

            str = form.getPropertyValue("otpAutoRefresh");
            config.put("AvctUnitModemOtpAutoRefresh", Boolean.parseBoolean(str));
        }

        saveDialConfiguration(entity, config);
    }

    /**
     * Draws two fresh addresses before touching the old ones. If either draw returns null, the
     * other is given back and nothing is saved, so a half-finished draw keeps no address. Only
     * when both succeed are the old addresses released and replaced.
     */
    public void executeGenerateAddresses()
    {
        ControllerData cd = getControllerData();
        Map entity = cd.getControllerEntityMap();
        Map config = loadDialConfiguration(entity);

        String newLocalIP = generateIPAddress();
        String newRemoteIP = generateIPAddress();

        if( newLocalIP == null ){
            if( newRemoteIP != null ){
                releaseIPAddress(newRemoteIP);
            }
            String msg = LocalizationHelper.getInstance().
                    loadKeyFromNNMProperty("error.dialup.validation.unableToGenerateAddress");
            cd.addError("localAddressInfo", msg );
            return;

        }
        
        if( newRemoteIP == null ){
            if( newLocalIP != null ){
                releaseIPAddress(newLocalIP);
            }
            String msg = LocalizationHelper.getInstance().
                    loadKeyFromNNMProperty("error.dialup.validation.unableToGenerateAddress");
            cd.addError("remoteAddressInfo", msg );
            return;

        }


        String oldLocalIP = (String) config.get("AvctUnitModemSessionIp");
        String oldRemoteIP = (String) config.get("AvctUnitModemSessionRemoteIp");
        
        // Old addresses are released only after both new ones are in hand; a missing old value is
        // simply skipped.
        if( oldLocalIP != null ){
            releaseIPAddress(oldLocalIP);
        }
        
        if( oldRemoteIP != null){
            releaseIPAddress(oldRemoteIP);
        }

        config.put("AvctUnitModemSessionIp", newLocalIP);
        config.put("AvctUnitModemSessionRemoteIp", newRemoteIP);

        saveDialConfiguration(entity, config);
    }

    /**
     * A null from getIpAddress means no address was obtained, which executeGenerateAddresses
     * reports as a field error. A DSViewException is wrapped and propagates.
     */
    private String generateIPAddress() {

        try {
            return getDialupService().getIpAddress();
        } 
        catch (DSViewException ex) {
            throw new RuntimeException( "error getting new IP address", ex );
        }
    }

}
