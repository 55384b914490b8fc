/*
 * Drives a card-based wizard that adds or removes a power device on one appliance port. The action
 * card routes to the add or remove card from a radio choice, and populateCard fills each card by
 * id, with device types and with free or used ports fetched from the appliance. When next is
 * pressed, the add and remove handlers send one port request through
 * AvTransFacade.exchangeDocument, with an encrypted license for the type that needs one. They then
 * reload the topology, replace that port's connections with those returned, and save it with fixed
 * update properties. Failures record a localized error and jump to the powerFinishFailed card
 * through the private ControllerException.
 */
package com.valtarex.plugin.common.pm.controllers;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.RepositoryService;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.dsview.external.nmmapi.controller.WizardController;
import com.valtarex.plugin.common.LocalizationHelper;
import com.valtarex.plugin.common.ssl.ApplianceCommunicationFactory;
import com.valtarex.plugin.common.ssl.ApplianceCommunicationInterface;
import com.valtarex.plugin.common.utils.CertUtil;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.LicenseFacade;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.common.utils.TopologyHelper;
import com.valtarex.plugin.utils.parser.AvTransFacade;

import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PowerWizardController extends WizardController {

  /**
   * Shared by all instances and used to log appliance and topology failures at severe level.
   */
  private static Logger logger = LoggerUtil.getLogger();

  /**
   * Chooses the next card from the add/remove radio selection.
   */
  public void executeOnPowerAction() {
    ControllerData controllerData = getControllerData();

    // Validation runs for every control, but routing below happens only for next, and other
    // controls leave the card id untouched here.
    controllerData.performDefaultCardValidation();

    if ("next".equals(controllerData.getControlId())) {
      FormData pf = controllerData.getDeckForm();
      String radiobox = pf.getPropertyValue("radiobox");
      // add is matched exactly and remove ignoring case, so a null or any other radio value sets
      // no card.
      if ("add".equals(radiobox)) {
        controllerData.setCardId("powerAdd");
      }
      else
        if ("remove".equalsIgnoreCase(radiobox)) {
          controllerData.setCardId("powerRemove");
        }
    }
  }

  /**
   * Carries the id of the card to jump to. The public handlers catch it and set that card, which
   * skips performDefaultCardTransition.
   */
  @SuppressWarnings("serial")
  private class ControllerException extends Exception {
    private String cardId;

    public ControllerException(String cardId) {
      super("jump to card id: " + cardId);
      this.cardId = cardId;
    }

    public String getCardId() {
      return cardId;
    }
  }

  /**
   * Moves to the default next card only when the add step throws nothing; a ControllerException
   * redirects to its card id instead.
   */
  public void executeOnPowerAddOptions() {
    ControllerData controllerData = getControllerData();

    controllerData.performDefaultCardValidation();
    try {
      executeOnPowerAddOptionsImpl(controllerData);
      controllerData.performDefaultCardTransition();
    }
    catch (ControllerException nssex) {
      String cardId = nssex.getCardId();
      controllerData.setCardId(cardId);
    }
  }

  /**
   * Port and type come from the deck form, but the power and single flags come from the current
   * card form. Nothing happens unless validation left no errors and the control is next.
   */
  private void executeOnPowerAddOptionsImpl(ControllerData cd) throws ControllerException {
    FormData fd = cd.getCardForm();

    Map entityMap = cd.getControllerEntityMap();
    entityMap = cd.getControllerEntityMap();

    if (cd.getErrorCount() == 0) {
      String port = (String) cd.getDeckForm().getPropertyValue("portsAdd");
      String type = (String) cd.getDeckForm().getPropertyValue("types");
      if ("next".equals(cd.getControlId())) {
        // A response without an AvctZConnections entry is treated as refusal by the appliance, and
        // the topology is left alone.
        Map response = changePort(port, entityMap, type, cd);
        if (response.get("AvctZConnections") == null) {
          logger
              .severe("appliance did not accept this power configuration, either"+
                      " because there is no device connected on that port or"+
                      " because the user selected the wrong type or even"+
                      " because DSView and the appliance are out of synch");
          cd.addError(null, LocalizationHelper.getInstance().loadKeyFromNNMProperty(
              "controller.powerwizard.appliance.error"));
          throw new ControllerException("powerFinishFailed");
        }

        try {
          // Boolean.parseBoolean gives true only for the text true in any case, so a missing power
          // or single value means false.
          updateTopology(entityMap, response, port, Boolean.parseBoolean(fd
              .getPropertyValue("power")), Boolean.parseBoolean(fd.getPropertyValue("single")));
        }
        catch (Exception ex) {
          cd.addError(null, LocalizationHelper.getInstance().loadKeyFromNNMProperty(
              "controller.powerwizard.dsviewTopology.error"));
          logger.log(Level.SEVERE, "Unable to add Ipdu port", ex);
          // A null type makes changePort send the remove operation for the same port, undoing the
          // add on the appliance before redirecting; its response is not checked.
          changePort(port, entityMap, null, cd);
          throw new ControllerException("powerFinishFailed");
        }
        
      }
    }
  }

  /**
   * Same flow as the add handler: default validation, the remove step, then the default transition
   * unless a ControllerException redirects.
   */
  public void executeOnPowerRemove() {
    ControllerData controllerData = getControllerData();

    controllerData.performDefaultCardValidation();
    try {
      executeOnPowerRemoveImpl(controllerData);
      controllerData.performDefaultCardTransition();
    }
    catch (ControllerException nssex) {
      controllerData.setCardId(nssex.getCardId());
    }
  }

  private void executeOnPowerRemoveImpl(ControllerData cd) throws ControllerException {
    Map entityMap = cd.getControllerEntityMap();

    // Acts only when validation left no errors and next was pressed; the port comes from the
    // portsRemove deck field.
    if (cd.getErrorCount() == 0 && "next".equals(cd.getControlId())) {
      String port = (String) cd.getDeckForm().getPropertyValue("portsRemove");
      Map response = changePort(port, entityMap, null, cd);
      if (response.get("AvctZConnections") == null) {
        logger.severe("appliance did not remove the power device on port " + port);
        cd.addError(null, LocalizationHelper.getInstance().loadKeyFromNNMProperty(
            "controller.powerwizard.appliance.error"));
        throw new ControllerException("powerFinishFailed");
      }

      try {
        // Both flags are false, so a removal neither resets default power names nor merges units
        // by name.
        updateTopology(entityMap, response, port, false, false);
      }
      catch (Exception ex) {
        cd.addError(null, LocalizationHelper.getInstance().loadKeyFromNNMProperty(
            "controller.powerwizard.dsviewTopology.error"));
        logger.log(Level.SEVERE, "Unable to remove Ipdu port", ex);
        throw new ControllerException("powerFinishFailed");
      }
    }
  }

  /**
   * Loads the stored topology for the unit, swaps this port's connections for the appliance's new
   * ones, and saves the modified topology map, not the unit map.
   */
  private void updateTopology(Map entityMap, Map newConnections, String port,
      boolean updateDefaultPowerNamesSettings, boolean mergeUnitsByName) throws DSViewException {
    TopologyHelper th = new TopologyHelper();
    Map topology = th.loadTopology(entityMap);
    replacePort(topology, newConnections, port);
    updateTopologyImpl(updateDefaultPowerNamesSettings, mergeUnitsByName, topology);
  }
  
  /**
   * Builds one request for either operation: a non-null type means add, with type and possibly a
   * license, and null means remove. A missing power license becomes a ControllerException to
   * powerFinishFailed, while DSViewException from license work or the exchange becomes a
   * RuntimeException.
   */
  private Map changePort(String port, Map entityMap, String type, ControllerData cd)
      throws ControllerException {
    Map request = new HashMap();

    try {
      // License handling runs only for adds; requiresPowerLicense throws a RuntimeException for a
      // type outside its known list.
      if (type != null && requiresPowerLicense(type)) {
        if (!isPowerLicenseAvailable()) {
          String errorMSg = LocalizationHelper.getInstance().loadKeyFromNNMProperty(
              "controller.powerwizard.powerlicense.error");
          cd.addError(null, errorMSg);
          throw new ControllerException("powerFinishFailed");
        }

        // Only the licensed type gets a non-null string here, so other types send no license
        // field.
        String license = generateLicenseFile(entityMap, port, type);
        if (license != null) {
          request.put("license", license);
        }
      }
    } catch (DSViewException ex) {
      logger.log(Level.SEVERE, "error preparing to add/remove IPDU port", ex);
      throw new RuntimeException("error preparing to add/remove IPDU port", ex);
    }

    // Every request carries the port; on add it also carries the type, and possibly the license.
    request.put("port", port);

    String operation;

    if (type != null) {
      // type indicates add port operation
      request.put("type", type);
      operation = "dsview.powerManagementAddPort";
    } else {
      operation = "dsview.powerManagementRemovePort";
    }

    AvTransFacade avtf = AvTransFacade.getInstance();

    try {
      // The appliance's reply map is returned as is; callers inspect its AvctZConnections entry.
      Map response = avtf.exchangeDocument(entityMap, operation, "get", request,
          60000);
      return response;
    } catch (DSViewException ex) {
      throw new RuntimeException("error communicating with appliance", ex);
    }
  }

  /**
   * The entityMap parameter receives the modified topology from updateTopology, which is what the
   * repository stores.
   */
  private void updateTopologyImpl(boolean updateDefaultPowerNamesSettings, boolean mergeUnitsByName,
      Map entityMap) throws DSViewException {
    RepositoryService repositoryService;
    try {
      repositoryService = DSViewHelper.getInstance().getDSViewInterface().getRepositoryService();
    } catch (DSViewException ex) {
      throw new RuntimeException("error getting repository service", ex);
    }

    // specifies reset default settings for Serial and Power settings
    Map defaultNamesSettingsMap = new HashMap();
    // Serial default names are never reset here; only the power entry follows the caller.
    defaultNamesSettingsMap.put("avctSerial", new Boolean(false));
    defaultNamesSettingsMap.put("avctPower", updateDefaultPowerNamesSettings);

    // update properties
    Map propertiesMap = new HashMap();

    propertiesMap.put("AvctClassification", "avctTopologyUpdateProperties");
    // These flags are the same on every save; only AvctMergeUnitsByName and the power default-name
    // entry depend on the caller.
    propertiesMap.put("AvctDeleteUnitsNoConnections", new Boolean(true));
    propertiesMap.put("AvctRemoveOfflineConnections", new Boolean(true));
    propertiesMap.put("AvctMergeUnitsByName", mergeUnitsByName);
    propertiesMap.put("AvctDefaultNameSettings", defaultNamesSettingsMap);
    propertiesMap.put("AvctIncludePmdConnections", new Boolean(true));

    repositoryService.updateTopology(entityMap, propertiesMap);

  }

  // overwrite base class populateCard
  @Override
  public void populateCard() {
    // Dispatches on the current card id, and an unknown id fills nothing. Each time
    // powerAddOptions is populated, its single field is set back to true, which the add step later
    // reads.
    ControllerData cd = getControllerData();
    String cardId = cd.getCardId();
    FormData fd = cd.getCardForm();
    Map unitMap = cd.getControllerEntityMap();
    if ("powerAction".equals(cardId)) {
      populatePowerAction(cd);
    }
    else
      if ("powerWelcome".equals(cardId)) {
        populatePowerWelcome();
      }
      else
        if ("powerAdd".equals(cardId)) {
          populatePowerAdd(fd, unitMap);
        }
        else
          if ("powerRemove".equals(cardId)) {
            populatePowerRemove(fd, unitMap);
          }
          else
            if ("powerAddFinish".equals(cardId)) {
              populatePowerAddFinish();
            }
            else
              if ("powerRemoveFinish".equals(cardId)) {
                populatePowerRemoveFinish();
              }
              else
                if ("powerAddOptions".equals(cardId)) {
                  populatePowerAddOptions();
                  fd.setPropertyValue("single", "true");
                }
  }

  private void populatePowerAction(ControllerData cd) {

    // A null or empty radio value is replaced with add, so the add branch of executeOnPowerAction
    // is preselected.
    String chooseAddRemove = (String) cd.getDeckForm().getPropertyValue("radiobox");

    if (chooseAddRemove == null || "".equals(chooseAddRemove)) {
      cd.getDeckForm().setPropertyValue("radiobox", "add");
    }
  }

  private void populatePowerWelcome() {
    // Nothing was needed so far.
  }

  private void populatePowerAdd(FormData fd, Map unitMap) {
    // Each device type key maps to itself. Both option maps are cleared before filling, so nothing
    // from an earlier population remains.
    Map ipduTypes = new HashMap();

    ipduTypes.put("Cyclades", "Cyclades");
    ipduTypes.put("ServerTech", "ServerTech");
    ipduTypes.put("SPC", "SPC");
    ipduTypes.put("Raritan", "Raritan");
    ipduTypes.put("Eaton", "Eaton");
    ipduTypes.put("APC", "APC");
    ipduTypes.put("ENP", "ENP");
    ipduTypes.put("Net-ServerTech", "Net-ServerTech");
    ipduTypes.put("Net-ENP", "Net-ENP");
    ipduTypes.put("Net-Valtarex", "Net-Valtarex");
    ipduTypes.put("Net-Eaton", "Net-Eaton");
    ipduTypes.put("Net-Raritan", "Net-Raritan");
    ipduTypes.put("Net-APC", "Net-APC");

    // The appliance's whole response map becomes the port options.
    Map ports = listFreePorts(unitMap);

    fd.getPropertyOptionsMap("portsAdd").clear();
    fd.getPropertyOptionsMap("portsAdd").putAll(ports);

    fd.getPropertyOptionsMap("types").clear();
    fd.getPropertyOptionsMap("types").putAll(ipduTypes);
  }

  /**
   * Returns the appliance's response unchanged, and populatePowerAdd uses it directly as the port
   * option map.
   */
  private Map listFreePorts(Map unitMap) {
    Map request = new HashMap();

    AvTransFacade avtf = AvTransFacade.getInstance();

    try {
      Map response = avtf.exchangeDocument(unitMap,
          "dsview.powerManagementAvailablePorts", "get", request, 60000);
      return response;
    } catch (DSViewException ex) {
      throw new RuntimeException("error executing powerManagementAvailablePorts", ex);
    }
  }

  /**
   * Like listFreePorts but asks for used ports, which populatePowerRemove offers for removal.
   */
  private Map listUsedPorts(Map unitMap) {
    Map request = new HashMap();

    AvTransFacade avtf = AvTransFacade.getInstance();

    try {
      Map response = avtf.exchangeDocument(unitMap,
          "dsview.powerManagementUsedPorts", "get", request, 60000);
      return response;
    } catch (DSViewException ex) {
      throw new RuntimeException("error executing powerManagementUsedPorts", ex);
    }
  }

  /**
   * Collects ports of connected targets, counting a connection as power when AvctType is avctPmd
   * or avctSpc. XOR keeps non-power ports when free is true and power ports when it is false; for
   * example, free true with avctPmd gives true^true, false, so that port is skipped.
   */
  private Map listPorts(Map unitMap, boolean free) {
    Map ports = new HashMap();
    List conn;
    try {
      conn = DSViewHelper.getInstance().getConnectedTargets(unitMap);
    } catch (DSViewException ex) {
      throw new RuntimeException("error communicating with appliance", ex);
    }

    Iterator i = conn.iterator();

    while (i.hasNext()) {
      Map map = (Map) i.next();
      String connectionType = (String) map.get("AvctType");
      // A port that appears on several connections stays as one map entry, keyed by its string
      // form.
      String port = map.get("AvctAEndPort").toString();
      boolean isPower = "avctPmd".equals(connectionType) || "avctSpc".equals(connectionType);
      if (free ^ isPower) {
        // free && !power || !free && power ==> free ^ power
        ports.put(port, port);
      }
    }

    return ports;
  }

  /**
   * Clears portsRemove before filling it, so only ports from the current appliance reply are
   * offered.
   */
  private void populatePowerRemove(FormData fd, Map unitMap) {

    Map ports = listUsedPorts(unitMap);

    fd.getPropertyOptionsMap("portsRemove").clear();
    fd.getPropertyOptionsMap("portsRemove").putAll(ports);

  }

  private void populatePowerAddOptions() {
    // Nothing was needed so far.
  }

  private void populatePowerRemoveFinish() {
    // Nothing was needed so far.
  }

  private void populatePowerAddFinish() {
    // Nothing was needed so far.
  }

  /**
   * Only the type matched in the else branch needs a license. Every other listed type returns
   * false, and anything unlisted, including null, throws.
   */
  private boolean requiresPowerLicense(String type) {
    boolean ipduNeedsLicense = false;

    if ("Cyclades".equalsIgnoreCase(type) || "SPC".equalsIgnoreCase(type)
        || "Raritan".equalsIgnoreCase(type) || "Eaton".equalsIgnoreCase(type)
        || "APC".equalsIgnoreCase(type) || "ENP".equalsIgnoreCase(type)
        || "Net-ServerTech".equalsIgnoreCase(type) || "Net-ENP".equalsIgnoreCase(type)
        || "Net-Valtarex".equalsIgnoreCase(type) || "Net-Eaton".equalsIgnoreCase(type)
        || "Net-Raritan".equalsIgnoreCase(type) || "Net-APC".equalsIgnoreCase(type)) {
      ipduNeedsLicense = false;
    } else {
      if ("ServerTech".equalsIgnoreCase(type)) {
        ipduNeedsLicense = true;
      } else {
        throw new RuntimeException("unknown power device type: " + type);
      }
    }

    return ipduNeedsLicense;
  }

  /**
   * Asks LicenseFacade whether the avctLicenseTypePower license type is available; any
   * DSViewException propagates to changePort.
   */
  private boolean isPowerLicenseAvailable() throws DSViewException {
    LicenseFacade licenseFacade = LicenseFacade.getInstance();
    boolean isLicenseTypeAvailable =
        licenseFacade.isLicenseTypeAvailable("avctLicenseTypePower");
    return isLicenseTypeAvailable;
  }

  private String generateLicenseFile(Map entityMap, String port, String type)
      throws DSViewException {
    // Exact, case-sensitive match: for the licensed type, the ports of existing avctPmd
    // connections plus the new port are joined with spaces and encrypted with this appliance's
    // private key. For example, existing ports 3 and 7 and new port 12 give the text 3 7 12.
    if ("ServerTech".equals(type)) {
      // make the list of ports including the new port
      StringBuilder ports = new StringBuilder();

      // list connected targets
      List<Map> targets = DSViewHelper.getInstance().getConnectedTargets(entityMap);

      // collect the ports of the existing power connections
      Iterator<Map> i = targets.iterator();
      while (i.hasNext()) {
        Map map = i.next();
        String connectionType = (String) map.get("AvctType");
        if ("avctPmd".equals(connectionType)) {
          String id = map.get("AvctAEndPort").toString();
          ports.append(id).append(' ');
        }
      }

      // With a null port the text ends with a trailing space after the existing ports.
      if (port != null) {
        ports.append(port);
      }

      ApplianceCommunicationInterface comm =
          ApplianceCommunicationFactory.getInstance();

      PrivateKey pk =
          comm.getDSViewPrivateKeyForAppliance(entityMap);

      return CertUtil.encrypt(pk, ports.toString());
    } else {
      return null;
    }
  }

  private void replacePort(Map topology, Map newConnections, String portStr) {
    // The port string must parse as an integer, or Integer throws NumberFormatException.
    Integer portNumber = new Integer(portStr);
    List oldConnections = (List) topology.get("AvctZConnections");
    Iterator i = oldConnections.iterator();
    while (i.hasNext()) {
      Map conn = (Map) i.next();
      // Removal goes through the iterator so the list can shrink while it is walked. Matching uses
      // Integer equality, so an AvctAEndPort stored in another type is kept.
      if (portNumber.equals(conn.get("AvctAEndPort"))) {
        i.remove();
      }
    }

    List list = (List) newConnections.get("AvctZConnections");
    // Every connection in the response is appended, so the port's entries come only from the
    // appliance reply.
    oldConnections.addAll(list);
  }
}
