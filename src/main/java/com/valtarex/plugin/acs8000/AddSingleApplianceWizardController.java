/*
 * Adds a single appliance through a multi-card wizard, choosing each next card either by setting a
 * card id on the ControllerData or by the default transition. If the user gives an address,
 * checkConnection resolves it, rejects addresses already in the repository, runs a handshake
 * pre-discovery and compares plug-in versions. Otherwise executeNextOnConfigureAppliance validates
 * the IPv4 or IPv6 settings and discovers appliances over AIDP, executeNextOnSelectAppliance picks
 * one by MAC, and configureAppliance tests and then sets its IP configuration. The two fields
 * carry state between cards: listOfAppliances must be filled by discovery before a selection is
 * handled, and unitAddress is recorded by checkConnection.
 */
package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.RepositoryService;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.dsview.external.nmmapi.controller.WizardController;
import com.valtarex.plugin.common.AidpException;
import com.valtarex.plugin.common.AidpHelper;
import com.valtarex.plugin.common.AidpHelper.Mode;
import com.valtarex.plugin.common.DuplicateAddressException;
import com.valtarex.plugin.common.controller.StandardController;
import com.valtarex.plugin.common.ssl.ApplianceCommunicationFactory;
import com.valtarex.plugin.common.ssl.ApplianceCommunicationInterface;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.DiscoveryHelper;
import com.valtarex.plugin.common.utils.IPAddressUsable;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.common.utils.Utils;
import com.valtarex.plugin.utils.parser.AvTransFacade;
import com.valtarex.protocols.aidp.AidpDiscoverInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.net.util.IPAddressUtil;

/**
 * Controller for the Add Single Appliance wizard.
 */
public class AddSingleApplianceWizardController extends WizardController {

	/**
	 * Shared static logger; FINE messages are wrapped in isLoggable checks so their strings are
	 * only concatenated when that level is on.
	 */
	private static Logger logger = LoggerUtil.getLogger();

	   // UIStrings for the scope combo
    private static final String SCOPE_LOCAL = "form.addUnit.configureAppliance.settings.scope.local"; //$NON-NLS-1$
    private static final String SCOPE_SITE = "form.addUnit.configureAppliance.settings.scope.site"; //$NON-NLS-1$
    private static final String SCOPE_ORGANIZATION = "form.addUnit.configureAppliance.settings.scope.organization"; //$NON-NLS-1$
    private static final String SCOPE_GLOBAL = "form.addUnit.configureAppliance.settings.scope.global"; //$NON-NLS-1$
    
    /**
     * Compared in checkConnection, through getAcsPluginVersion, with the minPluginRequired value
     * that the appliance reports.
     */
    private static final String pluginVersion =  "1.0.0.0"; //$NON-NLS-1$

	/**
	 * AidpDiscoverInfo entries from the last successful discover call; null until
	 * executeNextOnConfigureAppliance gets that far, and read by executeNextOnSelectAppliance.
	 */
	private List listOfAppliances = null;
    /**
     * Address typed on the ipAddress card, stored as a side effect inside checkConnection and read
     * again by executeNextOnVersionWarning.
     */
    private String unitAddress = null;

    /**
	 * Constructor
	 */
	public AddSingleApplianceWizardController() {
		logger.info("AddSingleApplianceWizardController"); //$NON-NLS-1$
	}


	/**
	 * Populate the card based on card id.
	 * 
	 * @see com.valtarex.dsview.external.nmmapi.controller.WizardController#populateCard()
	 */
	public void populateCard() {
        ControllerData cd = getControllerData();
        
        if (logger.isLoggable(Level.FINE)) {
	        logger.log(Level.FINE,"populateCard " + cd.getCardId() + " - " + cd.getControlId()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        // Dispatches on both deck id and card id; only these three cards get custom content, every
        // other card falls through to the base class.
        if ("avctAddUnitEnrollExtension".equals(cd.getDeckId()) &&
                "portConfiguration".equals(cd.getCardId())) { //$NON-NLS-1$ //$NON-NLS-2$
            populateSerialPortConfiguration();
        } else if ("avctAddUnitDiscoverExtension".equals(cd.getDeckId()) && //$NON-NLS-1$
                "ipAddress".equals(cd.getCardId())) { //$NON-NLS-1$
            // addressMode defaults to "on" (specific address) only when it is empty, so a value
            // chosen earlier survives a revisit of the card.
            String str = cd.getCardForm().getPropertyValue("addressMode"); //$NON-NLS-1$
            if (str == null || str.length() == 0) {
                cd.getCardForm().setPropertyValue("addressMode", "on"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } else if ("avctAddUnitDiscoverExtension".equals(cd.getDeckId()) && //$NON-NLS-1$
                "configureAppliance".equals(cd.getCardId())) { //$NON-NLS-1$
            populateConfigureAppliance();
        } else {
            super.populateCard();
        }
	}
	
	 /**
	  * Fills the scope options with localized labels under the ids local, site, organization and
	  * global, then sets defaults only for empty fields: scope local, protocol ipv4, and dynamic
	  * mode for both IPv4 and IPv6.
	  */
	 private void populateConfigureAppliance() {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        String str;

        Map<String, String> map = new HashMap<String, String>();
        map.put("local", StandardController.getStringFromResources(SCOPE_LOCAL)); //$NON-NLS-1$
        map.put("site", StandardController.getStringFromResources(SCOPE_SITE)); //$NON-NLS-1$
        map.put("organization", StandardController.getStringFromResources(SCOPE_ORGANIZATION)); //$NON-NLS-1$
        map.put("global", StandardController.getStringFromResources(SCOPE_GLOBAL)); //$NON-NLS-1$
        // putAll adds or overwrites these four keys in the form's existing options map on every
        // populate, so repeated visits do not duplicate entries.
        fd.getPropertyOptionsMap("scope").putAll(map); //$NON-NLS-1$

        if (fd.getPropertyValue("scope") == null || fd.getPropertyValue("scope").length() == 0) { //$NON-NLS-1$ //$NON-NLS-2$
            fd.setPropertyValue("scope", "local"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        // Later handlers branch on this value and treat anything other than "ipv4" as IPv6, so the
        // default keeps that branch predictable.
        str = fd.getPropertyValue("protocol"); //$NON-NLS-1$
        if (str == null || str.length() == 0) {
            fd.setPropertyValue("protocol", "ipv4"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        str = fd.getPropertyValue("mode4"); //$NON-NLS-1$
        if (str == null || str.length() == 0) {
            fd.setPropertyValue("mode4", "dynamic4"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        str = fd.getPropertyValue("mode6"); //$NON-NLS-1$
        if (str == null || str.length() == 0) {
            fd.setPropertyValue("mode6", "dynamic6"); //$NON-NLS-1$ //$NON-NLS-2$
        }
     }

	 /**
	 * Method triggered when next is executed and card is IpAddress
	 */
	 public void executeNextOnIpAddress() {
		ControllerData cd = getControllerData();

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE,"execute " + cd.getCardId() + " - " + cd.getControlId()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		String addressMode = cd.getCardForm().getPropertyValue("addressMode"); //$NON-NLS-1$
		// "on" means the user typed a specific address; any other value skips straight to the
		// configureAppliance card, where discovery settings are entered.
		if ("on".equals(addressMode)) { //$NON-NLS-1$
			// specific ip
			// validate the form entry
		    cd.performDefaultCardValidation();
			// Default validation records its errors on cd, and returning here leaves the wizard on
			// this card so they are shown.
			if (cd.getErrorCount() > 0) {
				return;
			}
	        String applianceAddress = cd.getCardForm().getPropertyValue("AvctAddress"); //$NON-NLS-1$
	        if (applianceAddress == null || applianceAddress.length() == 0 || 
	                (!IPAddressUtil.isIPv4LiteralAddress(applianceAddress) && !IPAddressUtil.isIPv6LiteralAddress(applianceAddress))) { // do a good enough test
	            cd.addError("AvctAddress", StandardController.getStringFromResources("form.addUnit.configureAppliance.settings.ipAddress.error")); //$NON-NLS-1$ //$NON-NLS-2$
	            return;
	        }
	        // checkConnection chooses the next card itself, whether an error card, the version
	        // warning, or the default transition.
	        checkConnection(cd);
		} else {
		    cd.setCardId("configureAppliance"); //$NON-NLS-1$
		}
	}
	
	 /**
     * Method triggered when next is executed and card is VersionWarning 
     */
	 public void executeNextOnVersionWarning() {
		// Reached after the version warning card, once the user chooses to continue; it simply
		// carries on with the default transition.
		ControllerData cd = getControllerData();

		Map unitMap = new HashMap();
        unitMap.put("AvctClassification", "avctUnit"); //$NON-NLS-1$ //$NON-NLS-2$
		unitMap.put("AvctAddress",unitAddress); //$NON-NLS-1$
		unitMap.put("AvctOid",new Long(0)); //$NON-NLS-1$

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE,"execute " + cd.getCardId() + " - " + cd.getControlId()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		cd.performDefaultCardTransition();
	}

	 /**
	 * Method triggered when next is executed and card is SelectAppliance
	 */
    public void executeNextOnSelectAppliance() {
        ControllerData cd = getControllerData();
        // The value is a MAC string taken from the options that executeNextOnConfigureAppliance
        // put in macAddressList.
        String macAddress = cd.getCardForm().getPropertyValue("macAddressList"); //$NON-NLS-1$
        // An empty selection is only logged; no error or card id is set, so the wizard stays where
        // it is.
        if (macAddress.length() == 0) {
            logger.log(Level.SEVERE, "No MAC address selected in AIDP wizard."); //$NON-NLS-1$
            return;
        }
        // Compares the MAC strings and configures the first match; listOfAppliances must already
        // hold the discovery results.
        Iterator i = listOfAppliances.iterator();
        while (i.hasNext()) {
            AidpDiscoverInfo di = (AidpDiscoverInfo)i.next();
            if (macAddress.equals(di.getMacAddress().getString())) {
                configureAppliance(di);
                return;
            }
        }
        // Reached only if the chosen MAC is in none of the discovered entries, meaning the options
        // and the list have drifted apart.
        throw new IllegalStateException("the selected address " + macAddress + " was not found in the list of options"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }


	 /**
	 * Method triggered when next is executed and card is ConfigureAppliance
	 */
	 public void executeNextOnConfigureAppliance() {
		ControllerData cd = getControllerData();
		// Appliance model type from the wizard's auxiliary data, passed to discovery as a filter.
		String modelType = (String)cd.getAuxDataMap().get("AvctUnitType"); //$NON-NLS-1$
		Mode mode;
        String applianceAddress;
        String searchAddress;
		String mask;
		FormData form = cd.getCardForm();
        // Every field error is collected across both branches before the single error check below,
        // so the user sees all bad fields at once.
        String protocol = form.getPropertyValue("protocol"); //$NON-NLS-1$
        	    
	    if (protocol.equals("ipv4")) { //$NON-NLS-1$
	        String modeStr = form.getPropertyValue("mode4"); //$NON-NLS-1$
            mode = modeStr.equals("static4") ? Mode.STATIC : Mode.DYNAMIC; //$NON-NLS-1$

	        applianceAddress = form.getPropertyValue("AvctAddress"); //$NON-NLS-1$
	        // For IPv4, discovery is aimed at the entered address itself, together with the subnet
	        // mask.
	        searchAddress = applianceAddress;

	        mask = form.getPropertyValue("AvctSubnetMask"); //$NON-NLS-1$

		    // Unlike IPv6, the IPv4 address and mask are validated in both static and dynamic
		    // mode.
		    if (applianceAddress == null || applianceAddress.length() == 0 || !IPAddressUsable.isIPAddressUsable(applianceAddress, false)) {
		        cd.addError("AvctAddress", StandardController.getStringFromResources("form.addUnit.configureAppliance.settings.ipAddress.error")); //$NON-NLS-1$ //$NON-NLS-2$
		    }
		    
		    if (mask == null || mask.length() == 0 || !IPAddressUsable.isIPAddressUsable(mask, false)) {
	            cd.addError("AvctSubnetMask", StandardController.getStringFromResources("form.addUnit.configureAppliance.settings.mask4.error")); //$NON-NLS-1$ //$NON-NLS-2$
	        }
		    
		    String gw = form.getPropertyValue("AvctGateway"); //$NON-NLS-1$
		    // The gateway is optional: it is checked only in static mode, and only when a value is
		    // given.
		    if (mode == Mode.STATIC) {
		        if (gw != null && gw.length() > 0 &&
		            !IPAddressUsable.isIPAddressUsable(gw, false)) {
		            cd.addError("AvctGateway", StandardController.getStringFromResources("form.addUnit.configureAppliance.settings.gateway.error")); //$NON-NLS-1$ //$NON-NLS-2$
		        }
		    }	        
	    } else {
            String modeStr = form.getPropertyValue("mode6"); //$NON-NLS-1$
            mode = modeStr.equals("static6") ? Mode.STATIC : Mode.DYNAMIC; //$NON-NLS-1$

            
	        applianceAddress = form.getPropertyValue("AvctAddress6"); //$NON-NLS-1$
	        // For IPv6, discovery goes to the AIDP multicast address for the chosen scope and no
	        // mask is used.
	        searchAddress = AidpHelper.getAIDPMulticastAddress(form.getPropertyValue("scope")); //$NON-NLS-1$
	        mask = null;
	        
	        //        validate prefix length
	        String prefix = form.getPropertyValue("AvctPrefixLength6"); //$NON-NLS-1$
	        // The IPv6 address, prefix and gateway are checked only in static mode; a dynamic IPv6
	        // setup is not validated here.
	        if (mode == Mode.STATIC) {
	            if (applianceAddress == null || applianceAddress.length() == 0 || !IPAddressUsable.isIPv6AddressUsable(applianceAddress)) {
	                cd.addError("AvctAddress6", StandardController.getStringFromResources("form.addUnit.configureAppliance.settings.ipAddress.error")); //$NON-NLS-1$ //$NON-NLS-2$
	            }

	            // The -1 sentinel stays when parsing fails, for a null or non-numeric prefix, so
	            // the range check reports it; "64" passes, while "0", "129" and "abc" fail.
	            int prefixNum = -1;
	            try {
	                prefixNum = Integer.parseInt(prefix);
	            } catch (NumberFormatException e) {
	            }
	            if (prefixNum < 1 || prefixNum > 128) {
	                cd.addError("AvctPrefixLength6", StandardController.getStringFromResources("form.addUnit.configureAppliance.settings.prefix6.error")); //$NON-NLS-1$ //$NON-NLS-2$
	            }

	            String gw = form.getPropertyValue("AvctGateway6"); //$NON-NLS-1$
	            // A given IPv6 gateway must be a usable IPv6 address and must also pass the
	            // link-local test; each failure has its own message.
	            if (gw != null && gw.length() > 0) {
	                if (!IPAddressUsable.isIPv6AddressUsable(gw)) {
	                    cd.addError("AvctGateway6", StandardController.getStringFromResources("form.addUnit.configureAppliance.settings.gateway.error")); //$NON-NLS-1$ //$NON-NLS-2$
	                } else if (!IPAddressUsable.isLinkLocal(gw)) {
	                    cd.addError("AvctGateway6", StandardController.getStringFromResources("form.addUnit.configureAppliance.settings.gateway.linklocal.error")); //$NON-NLS-1$ //$NON-NLS-2$
	                }
	            }
	                
	        }
	    }
	    
	    // Any error recorded above, including from default validation, stops here before any
	    // network activity.
	    if (cd.getErrorCount() != 0) {
	        return;
	    }
	    
	    // In static mode an address that already answers sends the user to addressAlreadyInUse
	    // instead of discovering.
	    if (mode == Mode.STATIC) {
	        if (AidpHelper.isIpAlive(applianceAddress, 1, "(This is OK. Just making sure this IP is not already in use.)")) { //$NON-NLS-1$	
	            cd.setCardId("addressAlreadyInUse"); //$NON-NLS-1$
	            return;
	        }
	    }
        logger.info("executeNextOnConfigureAppliance"); //$NON-NLS-1$
	    
	    try {
	        // An AidpException goes to the aidpError card; a successful call replaces the list
	        // used by executeNextOnSelectAppliance.
	        listOfAppliances = AidpHelper.discover(searchAddress, mask, modelType);
	    } catch (AidpException ex) {
	        logger.log(Level.SEVERE, "AIDP discover error", ex); //$NON-NLS-1$
	        cd.setCardId("aidpError"); //$NON-NLS-1$
	        return;
	    }
        if (listOfAppliances.size() == 0) {
            cd.setCardId("noApplianceFound"); //$NON-NLS-1$
        } else {
            // Options are keyed and labeled by the MAC string, so entries with the same MAC become
            // one choice.
            Map options = new HashMap();
            Iterator i = listOfAppliances.iterator();
            while (i.hasNext()) {
                AidpDiscoverInfo di = (AidpDiscoverInfo)i.next();
                options.put(di.getMacAddress().getString(), di.getMacAddress().getString());
            }
            // Written to the deck form so the selectAppliance card can see them; clearing first
            // drops MACs left from an earlier discovery.
            cd.getDeckForm().getPropertyOptionsMap("macAddressList").clear(); //$NON-NLS-1$
            cd.getDeckForm().getPropertyOptionsMap("macAddressList").putAll(options); //$NON-NLS-1$
            cd.setCardId("selectAppliance"); //$NON-NLS-1$
        }
	}
	
	
	/**
	 * Runs the checks for a typed address in order: resolve the remote IP, reject duplicates,
	 * handshake pre-discovery, then the plug-in version. Each failure logs, sets an error card and
	 * returns, and only full success reaches the default transition.
	 */
	private void checkConnection(ControllerData cd) {
		ApplianceCommunicationInterface ac = ApplianceCommunicationFactory.getInstance();
		Map unitMap = new HashMap();
      unitMap.put("AvctClassification", "avctUnit"); //$NON-NLS-1$ //$NON-NLS-2$
	
		// The assignment inside put records the typed address in unitAddress while also placing it
		// in the request map.
		unitMap.put("AvctAddress", unitAddress =cd.getCardForm().getPropertyValue("AvctAddress")); //$NON-NLS-1$

		String realAddress;
		try {
		    // Any exception here, checked or not, sends the user to the dsviewError card.
		    realAddress = ac.getRemoteIPAddress(unitMap);
		} catch (Exception ex) {
		    logger.log(Level.SEVERE,"error checking ip address", ex); //$NON-NLS-1$
	        cd.setCardId("dsviewError"); //$NON-NLS-1$
		    return;
		}
        
        try {
            // A repository failure (DSViewException) and a real duplicate
            // (DuplicateAddressException) lead to different cards.
            checkExistingAddress(unitAddress, realAddress);
        } catch (DSViewException ex) {
            logger.log(Level.SEVERE,"this ip address is already in use", ex); //$NON-NLS-1$
            cd.setCardId("dsviewError"); //$NON-NLS-1$
            return;
        } catch (DuplicateAddressException ex) {
            logger.log(Level.SEVERE,"this ip address is already in use", ex); //$NON-NLS-1$
            cd.setCardId("duplicateAddress"); //$NON-NLS-1$
            return;
        }

        DiscoveryHelper dh = new DiscoveryHelper();
        
        String modelType = (String)cd.getAuxDataMap().get("AvctUnitType"); //$NON-NLS-1$
      // The same map is reused with its classification switched, and it is also the map sent in
      // the document exchange below.
      unitMap.put("AvctClassification", "avctConfiguredDiscovery"); //$NON-NLS-1$ //$NON-NLS-2$
        // The error card is shown only when preDiscovery returns true and a handshake error is
        // flagged; a false return still goes on to the version check.
        if (dh.preDiscovery(unitMap, new String[] {modelType}, new HashMap()) && dh.isApplianceHandShakeError()) {
            cd.setCardId("errorMessage"); //$NON-NLS-1$
            return;            
        }
        
        // check version
        String version = null;
        try {
            AvTransFacade avtf = AvTransFacade.getInstance();
            // Sends a "get" on the dsview.addUnit document and reads minPluginRequired from the
            // reply; catching Throwable routes any failure, including runtime errors, to
            // errorMessage.
            Map rspMap = avtf.exchangeDocument(unitMap, "dsview.addUnit", "get",60000); //$NON-NLS-1$
            version = (String)rspMap.get("minPluginRequired"); //$NON-NLS-1$
            logger.log(Level.FINE, "minPluginRequired is: " + version); //$NON-NLS-1$
            logger.log(Level.FINE, "getAcsPluginVersion is: " + getAcsPluginVersion()); //$NON-NLS-1$
        } catch (Throwable ex) {
            logger.log(Level.SEVERE,"error checking ACS plug-in version: " + ex.getMessage()); //$NON-NLS-1$;
            cd.setCardId("errorMessage"); //$NON-NLS-1$
            return;           
        }
        
        // A missing minimum version is an error; otherwise a non-null result from
        // comparePluginVersion sends the user to versionWarning instead of continuing.
        if (version != null) {
            if (Utils.comparePluginVersion(getAcsPluginVersion(), version) != null) {        	
        	    logger.log(Level.WARNING, "versionWarning set"); //$NON-NLS-1$
        	    cd.setCardId("versionWarning"); //$NON-NLS-1$
        	    return;
            }
        } else {
            logger.log(Level.SEVERE,"minimum required plug-in version is empty"); //$NON-NLS-1$;
            cd.setCardId("errorMessage"); //$NON-NLS-1$
            return;
        }
        
        // goto default card transition
        cd.performDefaultCardTransition();
	}

    /**
     * Works in two passes: first it puts every option id with a null label, then it replaces each
     * value with the "auth." + id resource string. Replacing the value of an existing key while
     * iterating the keySet is not a structural change to a HashMap, so the iteration does not
     * fail.
     */
    private void fillAuthenticationTypeCombo(Map authOptions) {
        // option ids; their UI strings are filled in from the resources below
        authOptions.put("none", null); //$NON-NLS-1$
        authOptions.put("dsviewdownlocal", null); //$NON-NLS-1$
        authOptions.put("dsview", null); //$NON-NLS-1$
        authOptions.put("dsviewlocal", null); //$NON-NLS-1$
        authOptions.put("kerberosdownlocal", null); //$NON-NLS-1$
        authOptions.put("kerberos", null); //$NON-NLS-1$
        authOptions.put("kerberoslocal", null); //$NON-NLS-1$
        authOptions.put("ldapdownlocal", null); //$NON-NLS-1$
        authOptions.put("ldapdownlocal-radius", null); //$NON-NLS-1$
        authOptions.put("ldap", null); //$NON-NLS-1$
        authOptions.put("ldaplocal", null); //$NON-NLS-1$
        authOptions.put("local", null); //$NON-NLS-1$
        authOptions.put("localradius", null); //$NON-NLS-1$
        authOptions.put("localtacplus", null); //$NON-NLS-1$
        authOptions.put("localnis", null); //$NON-NLS-1$
        authOptions.put("otp", null); //$NON-NLS-1$
        authOptions.put("otplocal", null); //$NON-NLS-1$
        authOptions.put("radiusdownlocal", null); //$NON-NLS-1$
        authOptions.put("radius", null); //$NON-NLS-1$
        authOptions.put("radiuslocal", null); //$NON-NLS-1$
        authOptions.put("tacplusdownlocal", null); //$NON-NLS-1$
        authOptions.put("tacplus", null); //$NON-NLS-1$
        authOptions.put("tacpluslocal", null); //$NON-NLS-1$
        authOptions.put("nis", null); //$NON-NLS-1$
        authOptions.put("nislocal", null); //$NON-NLS-1$
        authOptions.put("nisdownlocal", null); //$NON-NLS-1$

        Iterator it = authOptions.keySet().iterator();
        while(it.hasNext()) {
            String key = (String)it.next();
              //key is the id value
            String comboUiString = StandardController.getStringFromResources("auth." + key); //read the ui string for auth. //$NON-NLS-1$
            logger.info("putting {" + key + "," + comboUiString + "} in combo"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            authOptions.put(key, comboUiString);
        }
    }
    
    /**
     * Sets enableAllPorts and portAuthentication to "on" and authtype to dsviewlocal every time
     * the card is populated, which overwrites earlier choices on that card.
     */
    private void populateSerialPortConfiguration() {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        Map authOptions = new HashMap();

        logger.info("populateSerialPortConfiguration"); //$NON-NLS-1$
        fd.setPropertyValue("enableAllPorts", "on"); //$NON-NLS-1$ //$NON-NLS-2$
        fd.setPropertyValue("portAuthentication", "on"); //$NON-NLS-1$ //$NON-NLS-2$
        fillAuthenticationTypeCombo(authOptions);
        fd.getPropertyOptionsMap("authtype").putAll(authOptions); //$NON-NLS-1$
        fd.setPropertyValue("authtype", "dsviewlocal"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    public void executeNextOnPortConfiguration()
    {
        ControllerData cd = getControllerData();

        if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE,
				"execute " + cd.getCardId() + " - " + cd.getControlId()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // Card validation errors leave the wizard on this card; after that, an empty authtype in
        // the deck form leads to errorMessage.
        cd.performDefaultCardValidation();

        if (cd.getErrorCount() == 0)
        {
            String val = cd.getDeckForm().getPropertyValue("authtype"); //$NON-NLS-1$
            if (val == null || val.length() == 0)
            {
                cd.setCardId("errorMessage"); //$NON-NLS-1$
            }
            else
            {
                cd.performDefaultCardTransition();
            }
        }

    }

    public String getAcsPluginVersion() {
        return pluginVersion;
    }
    
    private void checkExistingAddress(String address, String ipAddress) throws DSViewException, DuplicateAddressException {
        boolean isName = !address.equals(ipAddress);
        
        RepositoryService rs = DSViewHelper.getInstance().getDSViewInterface().getRepositoryService();
        if (isName) {
            checkExistingAddress(rs, address);
        }
        checkExistingAddress(rs, ipAddress);
     }

    /**
     * Queries units whose AvctAddress equals the given value; any match at all throws
     * DuplicateAddressException carrying that address.
     */
    private void checkExistingAddress(RepositoryService rs, String ipAddress) throws DSViewException, DuplicateAddressException {
        Map filterMap = new HashMap();
        filterMap.put("AvctAddress",ipAddress); //$NON-NLS-1$

        Map queryMap = new HashMap();
        queryMap.put("AvctClassification","avctQueryFilter"); //$NON-NLS-1$ //$NON-NLS-2$
        queryMap.put("AvctQueryClassification","avctUnit"); //$NON-NLS-1$ //$NON-NLS-2$
        queryMap.put("AvctQueryAttributes",filterMap); //$NON-NLS-1$
         
        List list = rs.getElements(queryMap);
        if (list.size() != 0) {
            throw new DuplicateAddressException(ipAddress);
        }
    }   
    
    /**
     * Reads the settings from the deck form, tests the IP configuration on the chosen appliance
     * and then sets it; any failure in either step goes to aidpError.
     */
    private void configureAppliance(AidpDiscoverInfo di) {
        ControllerData cd = getControllerData();
        Mode mode;
        String searchAddress = null;
        String ipAddress;
        String mask = null;
        FormData form = cd.getDeckForm();
        String gateway = null;
        String protocol = form.getPropertyValue("protocol"); //$NON-NLS-1$
        
        // For IPv4, searchAddress stays null and the subnet mask is passed; for IPv6, the mask
        // slot carries the prefix length and the target is the scope multicast address.
        if (protocol.equals("ipv4")) { //$NON-NLS-1$
            String modeStr = form.getPropertyValue("mode4");  //$NON-NLS-1$
            mode = modeStr.equals("static4") ? Mode.STATIC : Mode.DYNAMIC; //$NON-NLS-1$
            ipAddress = form.getPropertyValue("AvctAddress"); //$NON-NLS-1$
            mask = form.getPropertyValue("AvctSubnetMask"); //$NON-NLS-1$
            gateway = form.getPropertyValue("AvctGateway"); //$NON-NLS-1$
        } else {
            String modeStr = form.getPropertyValue("mode6"); //$NON-NLS-1$
            mode = modeStr.equals("static6") ? Mode.STATIC : Mode.DYNAMIC; //$NON-NLS-1$
            searchAddress = AidpHelper.getAIDPMulticastAddress(form.getPropertyValue("scope")); //$NON-NLS-1$
            ipAddress = form.getPropertyValue("AvctAddress6"); //$NON-NLS-1$
            mask = form.getPropertyValue("AvctPrefixLength6"); //$NON-NLS-1$
            gateway = form.getPropertyValue("AvctGateway6"); //$NON-NLS-1$
        }
        
        try {
            AidpHelper.testIpConfiguration(searchAddress, di.getModel(), di.getMacAddress().getString(), ipAddress, mask, gateway, mode);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "error in test ip configuration request", ex); //$NON-NLS-1$
            cd.setCardId("aidpError"); //$NON-NLS-1$
            return;
        }
        try {
            String newIpAddress = AidpHelper.setIpConfiguration(searchAddress, di.getModel(), di.getMacAddress().getString(), ipAddress, mask, gateway, mode);            
            // In dynamic mode, setIpConfiguration returns the address the appliance got; null
            // means none was found, which leads to the dhcpError card.
            if (mode == Mode.DYNAMIC) {
                ipAddress = newIpAddress;
                if (newIpAddress == null) {
                    logger.log(Level.SEVERE, "unable to find the IP address assigned by DHCP - MAC = " + di.getMacAddress().getString()); //$NON-NLS-1$
                    cd.setCardId("dhcpError"); //$NON-NLS-1$
                    return;
                }
            }
            cd.performDefaultCardTransition();
        } catch (AidpException ex) {
            logger.log(Level.SEVERE, "error in set ip configuration request", ex); //$NON-NLS-1$
            cd.setCardId("aidpError"); //$NON-NLS-1$
            return;
        }
        // Runs only after the default transition; for IPv6 or dynamic mode, the final address is
        // copied into AvctAddress, since static IPv4 already holds it there.
        if (protocol.equals("ipv6") || mode == Mode.DYNAMIC) { //$NON-NLS-1$
            form.setPropertyValue("AvctAddress", ipAddress); //$NON-NLS-1$
        }
    }
}
