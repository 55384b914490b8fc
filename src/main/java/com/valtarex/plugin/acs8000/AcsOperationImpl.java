/*
 * Implements the operation contract for one add-on: it answers which operation ids an appliance, a
 * power unit or a device behind an outlet may run, and carries those operations out. The
 * constructor fills fixed id sets and two model-keyed maps once, and the support checks read them
 * using the element's AvctCategory and AvctType entries, handing per-model lookups to
 * PowerDataHelper. performOperation sends single documents through AvTransFacade for appliance
 * actions and routes power ids to PowerDataHelper. performOperationWithStatus itself handles the
 * certificate key size change and the template apply, each returning a status map; any other id
 * must pass the element check before it reaches performOperation. The IP change token helpers move
 * a token between the repository service and the appliance.
 */
package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.OperationInterface;
import com.valtarex.dsview.external.nmmapi.RepositoryService;
import com.valtarex.dsview.external.nmmapi.UtilityService;
import com.valtarex.plugin.common.PowerDataHelper;
import com.valtarex.plugin.common.controller.StandardController;
import com.valtarex.plugin.common.utils.CertUtil;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.common.utils.Utils;
import com.valtarex.plugin.utils.parser.AvTransFacade;
import com.valtarex.plugin.utils.parser.Text;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class AcsOperationImpl implements OperationInterface
{
    /**
     * Static, so it is shared by all instances. Support checks log at info when an id is rejected
     * and at fine when it is accepted, and each performOperation call logs the address, the id and
     * the target name.
     */
    static private Logger logger = LoggerUtil.getLogger();
    
    private AcsAddOn m_acsAddOn = null;
    /**
     * Union of the appliance, monitoring and power id sets, filled in the constructor.
     * isOperationSupported answers from this set alone, without looking at any element.
     */
    private Set supportedOperations = new HashSet();
    /**
     * Ids an element in the appliance category may run; isOperationSupportedByElement checks this
     * set before any other.
     */
    private Set applianceOperations = new HashSet();
    private Set monitorOperations = new HashSet();
    private Set outletMonitorOperations = new HashSet();
    /**
     * Membership here decides two things: whether a power unit must have ports before an id is
     * allowed, and whether performOperation hands the call to PowerDataHelper.
     */
    private Set powerOperations = new HashSet();
    private Set thirdparty_powerOperations = new HashSet();
    
    /**
     * Maps an AvctType model string to the id set for the power unit itself. Several keys share
     * one Set instance, so adding an id to a shared set changes the answer for every model mapped
     * to it.
     */
    private HashMap pduOperations = new HashMap();
    /**
     * Same keys as pduOperations, but mapped to the per-outlet sets. It is consulted through
     * PowerDataHelper.isOperationSupportedByTarget for target devices.
     */
    private HashMap outletOperations = new HashMap();

    /**
     * Per-model id sets come in pairs, one for the unit and one for its outlets. An outlet set can
     * hold fewer ids; for example cyclades_outlet lacks the monitoring ids and the template id
     * that cyclades_pdu holds.
     */
    private Set cyclades_pdu = new HashSet();
    private Set cyclades_outlet = new HashSet();
    private Set servertech_pdu = new HashSet();
    private Set servertech_outlet = new HashSet();
    private Set raritan_pdu = new HashSet();
    private Set raritan_outlet = new HashSet();
    private Set eaton_pdu = new HashSet();
    private Set eaton_outlet = new HashSet();
    private Set apc_pdu = new HashSet();
    private Set apc_outlet = new HashSet();
    private Set spc_pdu = new HashSet();
    private Set spc_outlet = new HashSet();
    private Set pm1000_pdu = new HashSet();
    private Set pm1000_outlet = new HashSet();
    private Set pm2000_pdu = new HashSet();
    private Set pm2000_outlet = new HashSet();
    private Set pm3000_pdu = new HashSet();
    private Set pm3000_outlet = new HashSet();
    // Liebert MPH/MPX and ENP series
    private Set enp_pdu = new HashSet();
    private Set enp_outlet = new HashSet();

	/**
	 * Fills every set and map once; no other method changes them, so the support answers stay
	 * fixed for the life of the object. For example avctPm3010 maps to pm3000_pdu, which holds the
	 * power lock ids, while avctPX25453 maps to raritan_pdu, which does not.
	 */
	public AcsOperationImpl(AcsAddOn acsAddOn)
    {
		m_acsAddOn = acsAddOn;
        applianceOperations.add("avctReboot");
        applianceOperations.add("avctDelete");
        applianceOperations.add("avctResync");
        applianceOperations.add("avctCertificateKeySizeChange");
        applianceOperations.add("avctEnableFIPS140");
        applianceOperations.add("avctDisableFIPS140");
        applianceOperations.add("pduApplyTemplateOperation");
        applianceOperations.add("syncIPChangeTokenOperation");
        applianceOperations.add("clearIPChangeTokenOperation");
        monitorOperations.add("avctDataMonitoring");
        monitorOperations.add("avctEnvironmentalMonitoring");
        monitorOperations.add("avctPowerMonitoring");
        
        outletMonitorOperations.add("avctDataMonitoring");
        outletMonitorOperations.add("avctPowerMonitoring");

        powerOperations.add("avctPowerOn");
        powerOperations.add("avctPowerOff");
        powerOperations.add("avctPowerCycle");
        powerOperations.add("avctPowerLock");
        powerOperations.add("avctPowerUnlock");
        powerOperations.add("avctPowerControl");

        thirdparty_powerOperations.add("avctPowerOn");
        thirdparty_powerOperations.add("avctPowerOff");
        thirdparty_powerOperations.add("avctPowerCycle");
        thirdparty_powerOperations.add("avctPowerControl");

        // addAll copies the current elements, so the union must be built after the three sets are
        // filled; an id added to one of them later would not appear in supportedOperations.
        supportedOperations.addAll(applianceOperations);
        supportedOperations.addAll(monitorOperations);
        supportedOperations.addAll(powerOperations);

        // target operations
        cyclades_pdu.add("avctPowerOn");
        cyclades_pdu.add("avctPowerOff");
        cyclades_pdu.add("avctPowerCycle");
        cyclades_pdu.add("avctPowerLock");
        cyclades_pdu.add("avctPowerUnlock");
        cyclades_pdu.add("avctPowerControl");
        cyclades_pdu.add("avctDataMonitoring");
        cyclades_pdu.add("avctEnvironmentalMonitoring");
        cyclades_pdu.add("avctPowerMonitoring");
        cyclades_pdu.add("pduApplyTemplateOperation");

        cyclades_outlet.add("avctPowerOn");
        cyclades_outlet.add("avctPowerOff");
        cyclades_outlet.add("avctPowerCycle");
        cyclades_outlet.add("avctPowerLock");
        cyclades_outlet.add("avctPowerUnlock");
        cyclades_outlet.add("avctPowerControl");

        servertech_pdu.add("avctPowerOn");
        servertech_pdu.add("avctPowerOff");
        servertech_pdu.add("avctPowerCycle");
        servertech_pdu.add("avctPowerControl");
        servertech_pdu.add("avctDataMonitoring");
        servertech_pdu.add("avctEnvironmentalMonitoring");
        servertech_pdu.add("avctPowerMonitoring");

        servertech_outlet.add("avctPowerOn");
        servertech_outlet.add("avctPowerOff");
        servertech_outlet.add("avctPowerCycle");
        servertech_outlet.add("avctPowerControl");

        raritan_pdu.add("avctPowerOn");
        raritan_pdu.add("avctPowerOff");
        raritan_pdu.add("avctPowerCycle");
        raritan_pdu.add("avctPowerControl");
        raritan_pdu.add("avctDataMonitoring");
        raritan_pdu.add("avctEnvironmentalMonitoring");
        raritan_pdu.add("avctPowerMonitoring");
        raritan_pdu.add("pduApplyTemplateOperation");

        raritan_outlet.add("avctPowerOn");
        raritan_outlet.add("avctPowerOff");
        raritan_outlet.add("avctPowerCycle");
        raritan_outlet.add("avctPowerControl");

        eaton_pdu.add("avctPowerOn");
        eaton_pdu.add("avctPowerOff");
        eaton_pdu.add("avctPowerCycle");
        eaton_pdu.add("avctPowerControl");
        eaton_pdu.add("avctDataMonitoring");
        eaton_pdu.add("avctEnvironmentalMonitoring");
        eaton_pdu.add("avctPowerMonitoring");
        eaton_pdu.add("pduApplyTemplateOperation");

        eaton_outlet.add("avctPowerOn");
        eaton_outlet.add("avctPowerOff");
        eaton_outlet.add("avctPowerCycle");
        eaton_outlet.add("avctPowerControl");

        apc_pdu.add("avctPowerOn");
        apc_pdu.add("avctPowerOff");
        apc_pdu.add("avctPowerCycle");
        apc_pdu.add("avctPowerControl");
        apc_pdu.add("avctDataMonitoring");
        apc_pdu.add("avctEnvironmentalMonitoring");
        apc_pdu.add("avctPowerMonitoring");
        apc_pdu.add("pduApplyTemplateOperation");

        apc_outlet.add("avctPowerOn");
        apc_outlet.add("avctPowerOff");
        apc_outlet.add("avctPowerCycle");
        apc_outlet.add("avctPowerControl");

        spc_pdu.add("avctPowerOn");
        spc_pdu.add("avctPowerOff");
        spc_pdu.add("avctPowerCycle");
        spc_pdu.add("avctPowerControl");
        spc_pdu.add("avctDataMonitoring");
        spc_pdu.add("avctEnvironmentalMonitoring");
        spc_pdu.add("avctPowerMonitoring");
        spc_pdu.add("pduApplyTemplateOperation");

        spc_outlet.add("avctPowerOn");
        spc_outlet.add("avctPowerOff");
        spc_outlet.add("avctPowerCycle");
        spc_outlet.add("avctPowerControl");

        // The pm1000 and pm2000 sets hold monitoring ids and the template id but no power control
        // ids, so the per-model maps offer no power control ids for those models.
        pm1000_pdu.add("avctDataMonitoring");
        pm1000_pdu.add("avctEnvironmentalMonitoring");
        pm1000_pdu.add("avctPowerMonitoring");

        pm1000_outlet.add("avctDataMonitoring");
        pm1000_outlet.add("avctEnvironmentalMonitoring");
        pm1000_outlet.add("avctPowerMonitoring");

        pm1000_pdu.add("pduApplyTemplateOperation");
        pm2000_pdu.add("avctDataMonitoring");
        pm2000_pdu.add("avctEnvironmentalMonitoring");
        pm2000_pdu.add("avctPowerMonitoring");

        pm2000_outlet.add("avctDataMonitoring");
        pm2000_outlet.add("avctEnvironmentalMonitoring");
        pm2000_outlet.add("avctPowerMonitoring");

        pm2000_pdu.add("pduApplyTemplateOperation");
        pm3000_pdu.add("avctPowerOn");
        pm3000_pdu.add("avctPowerOff");
        pm3000_pdu.add("avctPowerCycle");
        pm3000_pdu.add("avctPowerLock");
        pm3000_pdu.add("avctPowerUnlock");
        pm3000_pdu.add("avctPowerControl");
        pm3000_pdu.add("avctDataMonitoring");
        pm3000_pdu.add("avctEnvironmentalMonitoring");
        pm3000_pdu.add("avctPowerMonitoring");
        pm3000_pdu.add("pduApplyTemplateOperation");

        pm3000_outlet.add("avctPowerOn");
        pm3000_outlet.add("avctPowerOff");
        pm3000_outlet.add("avctPowerCycle");
        pm3000_outlet.add("avctPowerLock");
        pm3000_outlet.add("avctPowerUnlock");
        pm3000_outlet.add("avctPowerControl");
        pm3000_outlet.add("avctDataMonitoring");
        pm3000_outlet.add("avctEnvironmentalMonitoring");
        pm3000_outlet.add("avctPowerMonitoring");
        
        enp_pdu.add("avctPowerOn");
        enp_pdu.add("avctPowerOff");
        enp_pdu.add("avctPowerCycle");
        enp_pdu.add("avctPowerLock");
        enp_pdu.add("avctPowerUnlock");
        enp_pdu.add("avctPowerControl");
        enp_pdu.add("avctDataMonitoring");
        enp_pdu.add("avctEnvironmentalMonitoring");
        enp_pdu.add("avctPowerMonitoring");
        
        enp_outlet.add("avctPowerOn");
        enp_outlet.add("avctPowerOff");
        enp_outlet.add("avctPowerCycle");
        enp_outlet.add("avctPowerLock");
        enp_outlet.add("avctPowerUnlock");
        enp_outlet.add("avctPowerControl");
        enp_outlet.add("avctDataMonitoring");
        enp_outlet.add("avctEnvironmentalMonitoring");
        enp_outlet.add("avctPowerMonitoring");

        // add to pdu operations map
        pduOperations.put("avctPm8", cyclades_pdu);
        pduOperations.put("avctPm8", cyclades_pdu);
        pduOperations.put("avctPm10", cyclades_pdu);
        pduOperations.put("avctPm20", cyclades_pdu);
        pduOperations.put("avctPm42", cyclades_pdu);
        pduOperations.put("avctPm1010", pm1000_pdu);
        pduOperations.put("avctPm1020", pm1000_pdu);
        pduOperations.put("avctPm1024", pm1000_pdu);
        pduOperations.put("avctPm2003", pm2000_pdu);
        pduOperations.put("avctPm2006", pm2000_pdu);
        pduOperations.put("avctPm2010", pm2000_pdu);
        pduOperations.put("avctPm2020", pm2000_pdu);
        pduOperations.put("avctPm2024", pm2000_pdu);
        pduOperations.put("avctPm3003", pm3000_pdu);
        pduOperations.put("avctPm3006", pm3000_pdu);
        pduOperations.put("avctPm3010", pm3000_pdu);
        pduOperations.put("avctPm3020", pm3000_pdu);
        pduOperations.put("avctPm3024", pm3000_pdu);
        pduOperations.put("avctSpc400", spc_pdu);
        pduOperations.put("avctSpc800_810", spc_pdu);
        pduOperations.put("avctSpc1600_1610", spc_pdu);
        pduOperations.put("avctGenericSpc", spc_pdu);
        pduOperations.put("avctGenericPmdServerTech", servertech_pdu);
        pduOperations.put("avctPX25453", raritan_pdu);
        pduOperations.put("avctEMA11210", eaton_pdu);
        pduOperations.put("avctAP8632", apc_pdu);
        pduOperations.put("avctLiebertMPHNB", enp_pdu);
        pduOperations.put("avctLiebertMPHNC", enp_pdu);
        pduOperations.put("avctLiebertMPX", enp_pdu);
        
        pduOperations.put("avctENPMPH2B", enp_pdu);
        pduOperations.put("avctENPMPH2C", enp_pdu);
        pduOperations.put("avctENPMPH2R", enp_pdu);
        pduOperations.put("avctENPMPH2M", enp_pdu);
        pduOperations.put("avctENPMPX2", enp_pdu);
        pduOperations.put("avctENPMPHNB", enp_pdu);
        pduOperations.put("avctENPMPHNC", enp_pdu);
        
        // add to outlet operations map
        outletOperations.put("avctPm8", cyclades_outlet);
        outletOperations.put("avctPm10", cyclades_outlet);
        outletOperations.put("avctPm20", cyclades_outlet);
        outletOperations.put("avctPm42", cyclades_outlet);
        outletOperations.put("avctPm1010", pm1000_outlet);
        outletOperations.put("avctPm1020", pm1000_outlet);
        outletOperations.put("avctPm1024", pm1000_outlet);
        outletOperations.put("avctPm2003", pm2000_outlet);
        outletOperations.put("avctPm2006", pm2000_outlet);
        outletOperations.put("avctPm2010", pm2000_outlet);
        outletOperations.put("avctPm2020", pm2000_outlet);
        outletOperations.put("avctPm2024", pm2000_outlet);
        outletOperations.put("avctPm3003", pm3000_outlet);
        outletOperations.put("avctPm3006", pm3000_outlet);
        outletOperations.put("avctPm3010", pm3000_outlet);
        outletOperations.put("avctPm3020", pm3000_outlet);
        outletOperations.put("avctPm3024", pm3000_outlet);
        outletOperations.put("avctSpc400", spc_outlet);
        outletOperations.put("avctSpc800_810", spc_outlet);
        outletOperations.put("avctSpc1600_1610", spc_outlet);
        outletOperations.put("avctGenericSpc", spc_outlet);
        outletOperations.put("avctGenericPmdServerTech", servertech_outlet);
        outletOperations.put("avctPX25453", raritan_outlet);
        outletOperations.put("avctEMA11210", eaton_outlet);
        outletOperations.put("avctAP8632", apc_outlet);
        outletOperations.put("avctLiebertMPHNB", enp_outlet);
        outletOperations.put("avctLiebertMPHNC", enp_outlet);
        outletOperations.put("avctLiebertMPX", enp_outlet);
        
        outletOperations.put("avctENPMPH2B", enp_outlet);
        outletOperations.put("avctENPMPH2C", enp_outlet);
        outletOperations.put("avctENPMPH2R", enp_outlet);
        outletOperations.put("avctENPMPH2M", enp_outlet);
        outletOperations.put("avctENPMPX2", enp_outlet);
        outletOperations.put("avctENPMPHNB", enp_outlet);
        outletOperations.put("avctENPMPHNC", enp_outlet);        
    }

	/* (non-Javadoc)
	 * @see com.valtarex.dsview.external.nmmapi.OperationInterface#isOperationSupported(java.lang.String)
	 */
	public boolean isOperationSupported(String szOperationId) throws DSViewException
    {
        if (supportedOperations.contains(szOperationId)== false)
        {
            logger.info("operation '" + szOperationId + "' is NOT supported");
            return false;
        }

        logger.fine("operation '" + szOperationId + "' is supported");
		return true;
	}

	/* (non-Javadoc)
	 * @see com.valtarex.dsview.external.nmmapi.OperationInterface#performOperation(java.util.Map, java.util.Map, java.lang.String)
	 */
	public void performOperation(Map controllerMap, Map targetMap, String szOperationId) throws DSViewException
    {
        // targetMap is read here before any branch, so it must be non-null even for
        // appliance-level ids such as avctReboot.
        logger.info("performOperation " + controllerMap.get("AvctAddress") + " " + szOperationId + " target="
                + targetMap.get("AvctName"));

        if ("avctReboot".equals(szOperationId))
        {
            AvTransFacade facade = AvTransFacade.getInstance();

            // Reboot sends no payload, only the document name and the action.
            facade.exchangeDocument(controllerMap, "units.overview", "reboot", 60000);
        }
        else if ("avctEnableFIPS140".equals(szOperationId))
        {
            AvTransFacade facade = AvTransFacade.getInstance();
            Map payload = new HashMap();

            // The flag is sent as the string "true", not a Boolean; the disable branch does the
            // same with "false".
            payload.put("fipsModeOper", "true");
            facade.exchangeDocument(controllerMap, "SecurityFIPS", "save", payload, 60000);
        }
        else if ("avctDisableFIPS140".equals(szOperationId))
        {
            AvTransFacade facade = AvTransFacade.getInstance();
            Map payload = new HashMap();

            payload.put("fipsModeOper", "false");
            facade.exchangeDocument(controllerMap, "SecurityFIPS", "save", payload, 60000);
        }
        else if ("syncIPChangeTokenOperation".equals(szOperationId))
        {
            // The helper's returned map is discarded; what matters is the repository update it
            // makes when the appliance reports no errors.
            performSyncTokenOperation(controllerMap);
        }
        else if ("clearIPChangeTokenOperation".equals(szOperationId))
        {
            performClearTokenOperation(controllerMap);
        }
        if(powerOperations.contains(szOperationId)) {
        	 PowerDataHelper.executeIPDUOperations(controllerMap, targetMap, szOperationId);
        }
	}

	/* (non-Javadoc)
	 * @see com.valtarex.dsview.external.nmmapi.OperationInterface#isOperationSupportedByUnitType(java.lang.String, java.lang.String)
	 */
	public boolean isOperationSupportedByUnitType(String szOperationId, String unitType) throws DSViewException
    {
		// Returns false for every id and unit type; support is decided per element instead.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.valtarex.dsview.external.nmmapi.OperationInterface#isOperationSupportedByElement(java.lang.String, java.util.Map)
	 */
	public boolean isOperationSupportedByElement(String szOperationId, Map entityMap) throws DSViewException
    {
        logger.info("isOperationSupportedByElement " + (entityMap != null ? entityMap.get("AvctAddress") : null)
                + " " + szOperationId);

        if (entityMap != null)
        {
            // The category entry must be an ArrayList; any other List type fails this cast with
            // ClassCastException.
            ArrayList categoryArray = (ArrayList) entityMap.get("AvctCategory");

            if (categoryArray != null)
            {
                //
                // ACS operations first
                //

                if (categoryArray.contains("avctCategoryAppliance"))
                {
                    if (applianceOperations.contains(szOperationId))
                    {
                        return true;
                    }
                    if(powerOperations.contains(szOperationId)) {
                    	return true;
                    }
                }

                //
                // CPS PDU power operations second
                //

                else if (categoryArray.contains("avctCategoryCascadeDevice")
                        || categoryArray.contains("avctCategoryPdu"))
                {
                    // A missing AvctType skips the lookup, and the method falls through to false.
                    String pduModel = (String) entityMap.get("AvctType");
                    
                    if (pduModel != null)
                    {
                    	// Power ids need outlets, so a unit that PowerDataHelper reports as having
                    	// no ports rejects them before the model map is consulted. Monitoring and
                    	// template ids go straight to the model lookup below, whether or not the
                    	// unit has ports.
                    	if(powerOperations.contains(szOperationId)) {
                    		if(PowerDataHelper.doesPduHavePorts(entityMap)) {
                    			return PowerDataHelper.isOperationSupportedByPdu(szOperationId, pduModel,pduOperations);
                    		}
                    		else {
                    			// a PDU without outlets supports no power operations
                    			return false;
                    		}
                    	}          
                        return PowerDataHelper.isOperationSupportedByPdu(szOperationId, pduModel,pduOperations);
                    }
                }

                //
                // CPS target operations third
                //

                else if (categoryArray.contains("avctCategoryTargetDevice"))
                {
                    // The whole entity map is passed here rather than an AvctType, and the outlet
                    // map is used instead of the unit map.
                    return PowerDataHelper.isOperationSupportedByTarget(szOperationId, entityMap,outletOperations);
                }
            }
        }
        return false;
	}

	/* (non-Javadoc)
	 * @see com.valtarex.dsview.external.nmmapi.OperationInterface#performOperationWithStatus(java.util.Map, java.util.Map, java.util.Map, java.lang.String)
	 */
	public Map performOperationWithStatus(Map entityMap, Map targetMap, Map configMap, String szOperationId) throws DSViewException
    {
        Map returnMap = null;

        if ("avctCertificateKeySizeChange".equals(szOperationId))
        {
            // Expects avctOperationData to hold an Integer new key size and a Boolean secure flag.
            // A missing entry fails with NullPointerException when it is cast and unboxed, before
            // anything is changed.
            Map dataMap = (Map) configMap.get("avctOperationData");
            int currentKeySize = CertUtil.getCertificateKeySize(entityMap);
            int newKeySize = ((Integer) dataMap.get("avctUnitCertificateNewKeySize")).intValue();
            boolean secureMode = ((Boolean) dataMap.get("avctSecureMode")).booleanValue();
            
            // Both guards throw before any key is generated, so a rejected request leaves the
            // appliance and its certificate untouched. For example, a current size of 2048 and a
            // requested size of 2048 stop at the equality check.
            if (secureMode == false) /* Only secure mode can change key size */
                throw new DSViewException("Non secure mode change not change key size");
            
            if (currentKeySize == newKeySize)
            {
                throw new DSViewException("Key size are equal, no need to do anything");
            }

            DSViewHelper dsvh = DSViewHelper.getInstance();
            X509Certificate cert = null;
            X509Certificate oldCert = (X509Certificate) entityMap.get("AvctUnitCertificate");
            PrivateKey key = null;
            KeyPair keyPair = null;

            if (secureMode)
            {
                UtilityService utilityService = dsvh.getDSViewInterface().getUtilityService();

                // A fresh key pair of the requested size backs a new certificate for the appliance
                // address. The certificate is signed through the utility service and carries one
                // extension, keyed "1.2.3", holding the known-hosts key built from the entity map.
                keyPair = utilityService.generateKeyPair(newKeySize);
                key = keyPair.getPrivate();

                Map extensions = new HashMap();
                Long oid = (Long) entityMap.get("AvctOid");

                extensions.put("1.2.3", dsvh.generateKnownHostsKey(entityMap));
                cert = utilityService.generateSignedCertificate((String) entityMap.get("AvctAddress"), keyPair,
                        extensions);
                // The new size is written into the caller's entity map before the reset call, so
                // both the reset and the caller see it.
                entityMap.put("avctUnitCertificateNewKeySize", newKeySize);
                // The reset receives the new certificate and private key together with the
                // previous certificate read from AvctUnitCertificate.
                dsvh.resetCertificatesInAppliance(entityMap, cert, key, oldCert);
            }

            // The result marks the entity as a unit and carries the new certificate and private
            // key for the caller to store. When no certificate was made, only the classification
            // is returned.
            returnMap = new HashMap();
            returnMap.put("AvctClassification", "avctUnit");

            if (cert != null)
            {
                returnMap.put("AvctUnitCertificate", cert);
                returnMap.put("AvctUnitCertificatePrivateKey", key);
            }
        }
        else if ("pduApplyTemplateOperation".equals(szOperationId))
        {
            returnMap = performPduApplyTemplateOperation(entityMap, targetMap, configMap);
        }
        else if (isOperationSupportedByElement(szOperationId, entityMap))
        {
            performOperation(entityMap, targetMap, szOperationId);
        }
        return returnMap;
	}

    /**
     * Sends the template settings in configMap's avctOperationData to the appliance and turns the
     * reply into a map with AvctStatus and avctFailureMessage. The payload is the caller's own map
     * and is changed in place: pdu_id is added and placeholder entries are removed before sending.
     * Errors from the main exchange are caught and reported in the returned map rather than
     * thrown.
     */
    private Map performPduApplyTemplateOperation(Map entityMap, Map targetMap, Map configMap) throws DSViewException
    {
        Map payload = (Map) configMap.get("avctOperationData");
        // The unit is identified by the target's AvctName, which is sent as pdu_id.
        String pdu_id = (String) targetMap.get("AvctName");
        Map returnMap = new HashMap();
        String errorMsgs = "";

        payload.put("pdu_id", pdu_id);

        // An "N/A" display entry is removed so it is not sent.
        if ("N/A".equals(payload.get("cyclades_pdu_display")))
        {
            payload.remove("cyclades_pdu_display");
        }
        // A predefined voltage choice whose value is "N/A" drops both keys. A custom choice with
        // no custom value (next check) drops only the choice key, and the rest of the template is
        // kept.
        if ("cyclades_predefined".equals(payload.get("cyclades_nominal_voltage"))
                && "N/A".equals(payload.get("cyclades_predefined_nominal")))
        {
            payload.remove("cyclades_nominal_voltage");
            payload.remove("cyclades_predefined_nominal");
        }

        if ("cyclades_custom".equals(payload.get("cyclades_nominal_voltage"))
                && null == payload.get("cyclades_custom_nominal"))
        {
            payload.remove("cyclades_nominal_voltage");
        }

        // After pruning, a payload with a single entry holds nothing but pdu_id, so no document is
        // sent and an empty map with no AvctStatus is returned. For example, a payload of pdu_id
        // plus cyclades_pdu_display "N/A" shrinks to one entry and ends here.
        if (payload.size() == 1) // only has pdu_id
        {
            return returnMap;
        }

        AvTransFacade avtf = AvTransFacade.getInstance();
        Map rspMap = null;

        // A failed exchange ends the method in either catch with avctFailure and the exception
        // text, so none of the reply handling below runs.
        try
        {
            rspMap = avtf.exchangeDocument(entityMap, "dsview.pduApplyTemplateOperation.valtarex_template", "save",
                    payload, 60000);
        }
        catch (DSViewException dsve)
        {
            dsve.printStackTrace();
            errorMsgs = "Failed to communicate with the appliance, caught a DSViewException:" + dsve.getMessage();
            returnMap.put("AvctStatus", "avctFailure");
            returnMap.put("avctFailureMessage", errorMsgs);
            return returnMap;
        }
        catch (Exception e)
        {
            errorMsgs = "Failed to communicate with the appliance, caught an Exception:" + e.toString();
            returnMap.put("AvctStatus", "avctFailure");
            returnMap.put("avctFailureMessage", errorMsgs);
            return returnMap;
        }

        ArrayList errors = null;

        if (rspMap != null)
        {
            errors = (ArrayList) rspMap.get("com.valtarex.gsp.global.error");
            if (rspMap.size() <= 3)
            {
                /*
                 * We may get here when connect to an appliance that has problem to apply template. For example,
                 * appliance before 0.22.
                 */
                rspMap = avtf.exchangeDocument(entityMap, "dsview.addUnit", "get", 60000);
                String appVersion = (String) rspMap.get("applianceVersion");

                if (appVersion != null && Utils.compareVersion(appVersion, "0.22.0.0") < 0)
                {
                    errorMsgs = "This appliance should be upgraded to verson 0.22.0.0 or after. Current firmware verson:"
                            + appVersion;
                }
                returnMap.put("AvctStatus", "avctFailure");
                returnMap.put("avctFailureMessage", errorMsgs);
            }
            else
            {
                // A full reply without the global error list counts as success; the message key is
                // still set, to an empty string.
                if (errors == null)
                {
                    returnMap.put("AvctStatus", "avctSuccess");
                }
                else
                {
                    returnMap.put("AvctStatus", "avctFailure");
                    // Each error is a Text whose label key is looked up in the resources and, when
                    // it has arguments, filled in with MessageFormat; the results are joined one
                    // per line.
                    for (int i = 0; i < errors.size(); i++)
                    {
                        Text text = (Text) errors.get(i);
                        String errorLocalizedString = StandardController.getStringFromResources(text.getLabel_key());

                        if (text.hasArgument())
                        {
                            errorLocalizedString = MessageFormat.format(errorLocalizedString, text
                                    .toArrayArgument());
                        }
                        errorMsgs += errorLocalizedString + "\n";
                    }
                    // An empty error list leaves errorMsgs empty but still counts as failure, so a
                    // generic message is used. Otherwise the page-level wording from the resources
                    // is reworded to refer to the operation.
                    if (errorMsgs.equals(""))
                    {
                        errorMsgs = "This operation has one or more errors";
                    }
                    else
                    {
                        errorMsgs = errorMsgs.replace("This page contains one or more errors", "This operation contains one or more errors");
                    }
                }
                returnMap.put("avctFailureMessage", errorMsgs);
            }
        }
        else
        {
            // A null reply is reported as a failure, not a success.
            returnMap.put("AvctStatus", "avctFailure");
            returnMap.put("avctFailureMessage", "Response map is null");
        }

        return returnMap;
    }

    /**
     * Reads the IP change token and server settings for the appliance from the repository and
     * pushes them to the appliance. When the appliance reports no errors, it writes the token back
     * to the repository. The lookup is keyed by the unit oid and address from entityMap. AvctOid
     * and the returned avctUnitOid must be present, since unboxing a null Long throws
     * NullPointerException. A failed exchange is thrown as DSViewException, so the repository is
     * never updated after a failed send.
     */
    private Map performSyncTokenOperation(Map entityMap) throws DSViewException
    {
        DSViewInterface dsviewInterface = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView();

        RepositoryService repositoryService = dsviewInterface.getRepositoryService();

        Map elementMap = new HashMap();
        long oid = (Long) entityMap.get("AvctOid");
        String app_ipaddr = (String) entityMap.get("AvctAddress");

        elementMap.put("avctUnitOid", oid);
        elementMap.put("avctUnitIP", app_ipaddr);

        Map tokenMap = repositoryService.getApplianceIPChangeInfo(elementMap);
        String token = (String) tokenMap.get("avctUnitIPChangeToken");
        long app_oid = (Long) tokenMap.get("avctUnitOid");
        String server_type = (String) tokenMap.get("avctIPChangeServerType");
        String server_list = (String) tokenMap.get("avctIPChangeServerIPList");

        AvTransFacade avtf = AvTransFacade.getInstance();
        Map rspMap = null;
        Map payload = new HashMap();

        payload.put("token", token);
        // The oid sent is the one from the repository reply, not from entityMap, converted to a
        // string.
        payload.put("oid", "" + app_oid);
        payload.put("servertype", server_type);
        payload.put("serverlist", server_list);

        try
        {
            rspMap = avtf.exchangeDocument(entityMap, "dsview.ipchange", "synctoken",
                    payload, 60000);
        }
        catch (DSViewException dsve)
        {
            dsve.printStackTrace();
            throw dsve;
        }
        catch (Exception e)
        {
            throw new DSViewException("unable to sync the IP change token on " + app_ipaddr, e);
        }

        ArrayList errors = null;

        if (rspMap != null)
        {
            errors = (ArrayList) rspMap.get("com.valtarex.gsp.global.error");
        }

        // If no error from appliance, update the token saved in DSView
        if (errors == null || errors.size() == 0)
        {
            // The same elementMap used for the lookup, now with the token added, identifies the
            // record to update. A null reply also leaves errors null and so leads to this update.
            elementMap.put("avctUnitIPChangeToken", token);
            repositoryService.updateApplianceIPchangeToken(elementMap);
        }

        return new HashMap();
    }

    /**
     * Asks the appliance to clear its IP change token, sending the same four payload keys as the
     * sync with "unknown" in each. The reply is not inspected, and the repository is not touched.
     * Only a failed exchange is reported, by throwing DSViewException.
     */
    private void performClearTokenOperation(Map entityMap) throws DSViewException
    {
        AvTransFacade avtf = AvTransFacade.getInstance();
        Map rspMap = null;
        Map payload = new HashMap();

        payload.put("token", "unknown");
        payload.put("oid", "unknown");
        payload.put("servertype", "unknown");
        payload.put("serverlist", "unknown");

        try
        {
            rspMap = avtf.exchangeDocument(entityMap, "dsview.ipchange", "cleartoken",
                    payload, 60000);
        }
        catch (DSViewException dsve)
        {
            dsve.printStackTrace();
            throw dsve;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new DSViewException("unable to clear the IP change token on " + entityMap.get("AvctAddress"), e);
        }
    }
}
