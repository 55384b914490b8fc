/*
 * Handles dial-up callbacks for ACS appliances by delegating to the shared DialUpManager
 * singleton. When the dial-back number changes, each controller with dial-back enabled is checked
 * for primary-network reachability. Its modem configuration is then loaded, the analog or digital
 * number is chosen by modem type, and a set request is sent through AvTransFacade. Failures for
 * one controller are logged and raised as events, so the loop moves on to the next controller.
 */
package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DialupManagementInterface;
import com.valtarex.plugin.common.dialup.DialUpManager;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.utils.parser.AvTransFacade;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @brief
 *
 * dialup management utilities implementation for ACS models
 */

public class AcsDialupManagementImpl implements DialupManagementInterface
{

  private static final Logger       logger                    = LoggerUtil.getLogger();
  /**
   * Modem type codes as stored under AvctUnitModemType; only the analog code is compared, so any
   * other value selects the digital number.
   */
  private static final Integer      MODEM_ANALOG_TYPE         = new Integer(0);
  private static final Integer      MODEM_ISDN_TYPE           = new Integer(1);

  public AcsDialupManagementImpl(AcsAddOn acsAddOn) {
  }

  public void disconnectModemSession(Map controllerMap, Map targetMap, Map sessionMap) throws DSViewException {
  }

  public void dialRequestComplete(Map controllerMap, Map targetMap, Map sessionMap)
      throws DSViewException {
    // Only the controller and session maps are passed on; targetMap is not used.
    DialUpManager.getInstance().dialRequestComplete(controllerMap, sessionMap);
  }

  public void dialbackNumberChanged(Map sessionMap, List controllerList) throws DSViewException {
    DialUpManager manager = DialUpManager.getInstance();

    Iterator i = controllerList.iterator();
    while (i.hasNext()) {
      Map controllerMap = (Map) i.next();
      // Controllers without dial-back enabled are skipped and no event is raised for them.
      if (!manager.isDialBackEnabled(controllerMap)) {
        continue;
      }

      try {
        // This must succeed before the configuration is loaded; a failure means the appliance
        // cannot be reached over the primary network, so an event is raised and this controller is
        // skipped.
        manager.willPerformNonInteractiveOperation(controllerMap);
      } catch (DSViewException ex) {
        //can not update dialback number for an appliance that is not reachable via the primary network
        logger.log(Level.SEVERE, "can not update dial-back number for an appliance that is not reachable via the primary network", ex);
        manager.generateEvent(controllerMap, "unableToUpdateDialBackNumberEvent");
        continue;
      }

      try {
        Map modemConfiguration = manager.loadDialUpConfiguration(controllerMap);

        // If the type entry is missing, modemType.equals throws a NullPointerException, which the
        // Throwable handler below turns into the failure event.
        Integer modemType = (Integer) modemConfiguration.get("AvctUnitModemType");
        String dialbackNumber = null;
        if (modemType.equals(MODEM_ANALOG_TYPE)) {
          //for an analog modem the AvctServerDialbackAnalogNumber is used
          dialbackNumber = (String) modemConfiguration.get("AvctServerDialbackAnalogNumber");
        } else {
          dialbackNumber = (String) modemConfiguration.get("AvctServerDialbackDigitalNumber");
        }
        updateDialBackNumber(controllerMap, modemType, dialbackNumber);
      } catch (Throwable ex) {
        // Catching Throwable keeps one controller's failure from stopping updates to the remaining
        // controllers.
        logger.log(Level.SEVERE, "error updating dial back number", ex);
        manager.generateEvent(controllerMap, "unableToUpdateDialBackNumberEvent");
      }
    }
  }

  public boolean isNetworkUp(Map controllerMap) throws DSViewException {
    // return true if primary network for controller is up, false otherwise
    return DialUpManager.getInstance().isPrimaryNetworkUp(controllerMap);
  }

  private void updateDialBackNumber(Map controllerMap, Integer modemType, String dialbackNumber)
      throws DSViewException {
    Map parameters = new HashMap();
    // The controller's AvctOid is sent as the user name; for example, modem type 0 is sent as type
    // "0" along with the analog number.
    parameters.put("userName", controllerMap.get("AvctOid").toString());
    parameters.put("type", modemType.toString());
    parameters.put("number", dialbackNumber);

    AvTransFacade avtf = AvTransFacade.getInstance();
    // Exceptions from the exchange propagate to dialbackNumberChanged, which logs them and raises
    // the failure event.
    avtf.exchangeDocument(controllerMap, "dsview.setDialBackNumber", "set", parameters, 60000);
  }

}
