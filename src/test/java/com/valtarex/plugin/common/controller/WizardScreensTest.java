/*
 * Runs the plug-in's wizard controllers through ScreenDriver, one ControllerData per run, built
 * from a wizard id, its card ids and the target unit map. Each test shows the wizard, fills form
 * values, presses next, and checks which card the controller moved to. It also checks what the
 * controller wrote to the shared appliance state in s_appliance or to the repository behind
 * s_dsview. Those services outlive a single test, so any test that changes appliance settings puts
 * them back in a finally block.
 */
package com.valtarex.plugin.common.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.dsview.standin.ScreenDriver;
import com.valtarex.plugin.acs8000.AddSingleApplianceWizardController;
import com.valtarex.plugin.acs8000.PluginTestBase;
import com.valtarex.plugin.common.AidpHelper;
import com.valtarex.plugin.common.controller.controllers.DialUpTestController;
import com.valtarex.plugin.common.controller.controllers.PushDialController;
import com.valtarex.plugin.common.LocalizationHelper;
import com.valtarex.plugin.common.pm.controllers.PowerWizardController;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/** The wizards, driven as DSView drives them: one controller per run. */
public class WizardScreensTest extends PluginTestBase
{
    /**
     * Builds the run's ControllerData from three parts: the deck id names the wizard, the varargs
     * become the fixed list of card ids, and unit is the map of the unit the wizard acts on.
     */
    private static ControllerData wizard(String deck, Map unit, String... cards)
    {
        return new ControllerData(deck, Arrays.asList(cards), unit);
    }

    private static String firstError(ControllerData cd)
    {
        // Each error is a String[] whose element 1 holds the message text. Returning null when
        // there are no errors lets the caller compare against the expected text in one
        // assertEquals.
        return cd.getErrorCount() == 0 ? null : ((String[]) cd.getErrors().get(0))[1];
    }

    @Test
    public void shutdownAndFactoryDefaultAreConfirmed() throws Exception
    {
        // Both tools use the same WarningWizardController with cards named after the tool. Each
        // pass takes a fresh controller and ControllerData, so nothing from the shutdown run
        // carries into the factory-default run.
        for (String tool : new String[] { "shutdown", "factorydefault" })
        {
            ControllerData cd = wizard(tool + "Tool", enrolledUnit(), tool + "Warning", tool + "Done");
            WarningWizardController controller = new WarningWizardController();
            ScreenDriver.wizardShow(controller, cd);
            ScreenDriver.wizardPress(controller, cd, "next");
            assertEquals(tool + "Done", cd.getCardId());
            // The controller records the deck id as lastTool. In the second pass the value must
            // have changed to factorydefaultTool, so an entry left over from the first pass would
            // fail.
            assertEquals(tool + "Tool", s_appliance.getData().getValue("units.overview", "lastTool"));
        }
    }

    @Test
    public void dialUpTestFailsWithoutAModem() throws Exception
    {
        Map unit = enrolledUnit();
        // The PPP username is taken out of the stored dial configuration, so the controller's
        // check fails before any dial. The same config map is reused for the second half.
        Map config = s_dsview.getDialupManagerService().getDialConfiguration(unit);
        config.remove("AvctUnitModemPPPUsername");
        s_dsview.getDialupManagerService().setDialConfiguration(unit, config);
        ControllerData cd = wizard("dialUpTest", unit, "testDialUpConnectionWelcome", "testDialUpConnectionDone", "testDialUpConnectionError");
        DialUpTestController controller = new DialUpTestController();
        ScreenDriver.wizardShow(controller, cd);
        ScreenDriver.wizardPress(controller, cd, "next");
        assertEquals("testDialUpConnectionError", cd.getCardId());
        // The error card reports the reason through its failNotice property.
        assertEquals("The PPP user is not configured.", cd.getCardForm().getPropertyValue("failNotice"));

        // With a user and a number stored, the controller passes the configuration check and
        // attempts the dial. That attempt still fails, and the notice names the unit and the
        // number 5551234.
        config.put("AvctUnitModemPPPUsername", "ppp");
        config.put("AvctUnitModemNumber1", "5551234");
        s_dsview.getDialupManagerService().setDialConfiguration(unit, config);
        // The previous press left cd on the error card, so the welcome card is set again before
        // pressing next a second time.
        cd.setCardId("testDialUpConnectionWelcome");
        ScreenDriver.wizardPress(controller, cd, "next");
        assertEquals("testDialUpConnectionError", cd.getCardId());
        assertEquals("The dial-up connection to acs8000-lab at 5551234 failed.", cd.getCardForm().getPropertyValue("failNotice"));
    }

    @Test
    public void dialConfigurationIsPushed() throws Exception
    {
        Map unit = enrolledUnit();
        Map config = s_dsview.getDialupManagerService().getDialConfiguration(unit);
        // This is a complete dial configuration for the push; the test expects PPPAuth 0 to reach
        // the appliance as Local-pap.
        config.put("AvctUnitModemSessionIp", "10.254.0.9");
        config.put("AvctUnitModemSessionRemoteIp", "10.254.0.10");
        config.put("AvctUnitModemPPPUsername", "ppp");
        config.put("AvctUnitModemPPPPassword", "secret");
        config.put("AvctUnitModemPPPAuth", Integer.valueOf(0));
        config.put("AvctUnitModemMode", Integer.valueOf(1));
        config.put("AvctUnitModemDialbackEnable", Boolean.FALSE);
        s_dsview.getDialupManagerService().setDialConfiguration(unit, config);

        ControllerData cd = wizard("pushDial", unit, "pushDialSelectModem", "pushDialDone", "pushDialError");
        // The combo is declared before show, and the assertions after show find its options
        // filled.
        cd.getCardForm().addProperty("modemPort", "combo", true);
        PushDialController controller = new PushDialController();
        ScreenDriver.wizardShow(controller, cd);
        assertEquals("ttyM1 (internal modem)", cd.getCardForm().getPropertyOptionsMap("modemPort").get("ttyM1"));
        // The internal modem is keyed by its device name (ttyM1), while the serial port modem is
        // keyed by its number, "7", with the label ttyS7.
        assertEquals("ttyS7 (serial port modem)", cd.getCardForm().getPropertyOptionsMap("modemPort").get("7"));

        cd.getCardForm().setPropertyValue("modemPort", "ttyM1");
        ScreenDriver.wizardPress(controller, cd, "next");
        assertEquals("pushDialDone", cd.getCardId());
        assertEquals("ttyM1", s_appliance.getData().getValue("dsview.pushDialConfiguration", "device"));
        assertEquals("enabled", s_appliance.getData().getValue("dsview.pushDialConfiguration", "status"));
        assertEquals("Local-pap", s_appliance.getData().getValue("dsview.pushDialConfiguration", "pppAuth"));

        // The run goes back to the select card and picks ttyS9. That port is not among the offered
        // options, so the push must end on the error card.
        cd.setCardId("pushDialSelectModem");
        cd.getCardForm().setPropertyValue("modemPort", "ttyS9");
        ScreenDriver.wizardPress(controller, cd, "next");
        assertEquals("pushDialError", cd.getCardId());
        assertTrue(cd.getCardForm().getPropertyValue("failNotice").contains("Not a modem port"));
    }

    @Test
    public void powerDeviceStopsBehindItsLicence() throws Exception
    {
        // All seven power cards are listed, but the run starts on powerAction.
        ControllerData cd = wizard("managePowerDevicesTool", enrolledUnit(), "powerWelcome", "powerAction", "powerAdd",
                "powerAddOptions", "powerAddFinish", "powerRemove", "powerFinishFailed");
        cd.setCardId("powerAction");
        // These properties are declared up front: radiobox on the current card, the add combos on
        // powerAdd.
        cd.getCardForm().addProperty("radiobox", "radio", true);
        cd.getCardForm("powerAdd").addProperty("portsAdd", "combo", true);
        cd.getCardForm("powerAdd").addProperty("types", "combo", true);
        PowerWizardController controller = new PowerWizardController();
        ScreenDriver.wizardShow(controller, cd);
        // Show preselects add, and the choice is readable through the deck form.
        assertEquals("add", cd.getDeckForm().getPropertyValue("radiobox"));

        ScreenDriver.wizardPress(controller, cd, "next");
        assertEquals("powerAdd", cd.getCardId());
        // The appliance offers free port 5, labelled Port 5.
        assertEquals("Port 5", cd.getCardForm().getPropertyOptionsMap("portsAdd").get("5"));
        cd.getCardForm().setPropertyValue("portsAdd", "5");
        cd.getCardForm().setPropertyValue("types", "ServerTech");

        ScreenDriver.wizardPress(controller, cd, "next");
        assertEquals("powerAddOptions", cd.getCardId());
        ScreenDriver.wizardPress(controller, cd, "next");
        // The unit has no power licence left, so the last press ends on powerFinishFailed and the
        // first error is the licence message.
        assertEquals("powerFinishFailed", cd.getCardId());
        assertEquals("There is no power license available for this power device.", firstError(cd));
    }

    @Test
    public void powerDeviceIsAddedToTheTopologyThenRemoved() throws Exception
    {
        Map unit = enrolledUnit();
        ControllerData cd = wizard("managePowerDevicesTool", unit, "powerAddOptions", "powerAddFinish", "powerRemove",
                "powerRemoveFinish", "powerFinishFailed");
        cd.getCardForm().addProperty("single", "checkbox", false);
        // The deck form already carries portsAdd and types, the values the add card would set, so
        // the run can begin at the options card.
        cd.getDeckForm().setPropertyValue("portsAdd", "6");
        cd.getDeckForm().setPropertyValue("types", "Cyclades");
        PowerWizardController controller = new PowerWizardController();
        ScreenDriver.wizardShow(controller, cd);
        ScreenDriver.wizardPress(controller, cd, "next");
        assertEquals("powerAddFinish", cd.getCardId());
        // The new connection runs from port 6 of the enrolled unit to a new unit pdu6 of type
        // avctPm8.
        Map connection = connectionTo("pdu6");
        assertEquals(Integer.valueOf(6), connection.get("AvctAEndPort"));
        assertEquals(unit.get("AvctOid"), ((Map) connection.get("AvctAEnd")).get("AvctOid"));
        assertEquals("avctPm8", unitNamed("pdu6").get("AvctType"));
        connectionTo("web01"); // the other connections stay

        cd.setCardId("powerRemove");
        cd.getCardForm().addProperty("portsRemove", "combo", true);
        // The run switches to the remove card and shows again on the same controller, so the
        // portsRemove options are filled from the current topology.
        ScreenDriver.wizardShow(controller, cd);
        assertEquals("Port 6", cd.getCardForm().getPropertyOptionsMap("portsRemove").get("6"));
        cd.getCardForm().setPropertyValue("portsRemove", "6");
        ScreenDriver.wizardPress(controller, cd, "next");
        assertEquals("powerRemoveFinish", cd.getCardId());
        // After removal, port 6 is listed again among the appliance's available ports.
        assertEquals("Port 6", s_appliance.getData().getValue("dsview.powerManagementAvailablePorts", "6"));
        // No connection left in the repository may use port 6 as its A-end port.
        for (Object left : s_dsview.getRepositoryService().list("avctConnection"))
        {
            assertFalse(Integer.valueOf(6).equals(((Map) left).get("AvctAEndPort")));
        }

        cd.setCardId("powerRemove"); // the port is free now: the appliance refuses
        ScreenDriver.wizardPress(controller, cd, "next");
        assertEquals("powerFinishFailed", cd.getCardId());
        // The expected text is loaded through the localization key, so the test follows the
        // property file instead of fixed wording.
        assertEquals(LocalizationHelper.getInstance().loadKeyFromNNMProperty("controller.powerwizard.appliance.error"),
                firstError(cd));
    }

    @Test
    public void applianceAddressIsChecked() throws Exception
    {
        Map unit = notEnrolledUnit();
        AddSingleApplianceWizardController controller = new AddSingleApplianceWizardController();
        ControllerData cd = wizard("avctAddUnitDiscoverExtension", unit, "ipAddress", "done", "versionWarning");
        // The unit type travels in the aux data map, not in a form.
        cd.getAuxDataMap().put("AvctUnitType", "avctACS8048");
        cd.getCardForm().addProperty("AvctAddress", "text", true);
        ScreenDriver.wizardShow(controller, cd);
        // Show selects the address mode, and the value is on.
        assertEquals("on", cd.getCardForm().getPropertyValue("addressMode"));

        cd.getCardForm().setPropertyValue("AvctAddress", "127.0.0.1"); // in DSView already
        ScreenDriver.wizardPress(controller, cd, "next");
        // The address is already known, so next leads to duplicateAddress even though that card is
        // not in the list.
        assertEquals("duplicateAddress", cd.getCardId());

        cd.setCardId("ipAddress");
        cd.getCardForm().setPropertyValue("AvctAddress", "::1");
        s_appliance.getData().setValue("dsview.addUnit", "minPluginRequired", "2.0.0.0");
        try
        {
            ScreenDriver.wizardPress(controller, cd, "next");
            assertEquals("versionWarning", cd.getCardId());
        }
        finally
        {
            s_appliance.getData().setValue("dsview.addUnit", "minPluginRequired", "1.0.0.0");
        }
        cd.setCardId("ipAddress");
        ScreenDriver.wizardPress(controller, cd, "next");
        assertEquals("done", cd.getCardId()); // the next card: the address and the version are good
    }

    @Test
    public void newApplianceIsFoundAndGivenItsAddress() throws Exception
    {
        AddSingleApplianceWizardController controller = new AddSingleApplianceWizardController();
        ControllerData cd = wizard("avctAddUnitDiscoverExtension", notEnrolledUnit(), "ipAddress", "configureAppliance",
                "selectAppliance", "done");
        cd.getAuxDataMap().put("AvctUnitType", "avctACS8048");
        FormData configure = cd.getCardForm("configureAppliance");
        configure.addProperty("scope", "combo", false);
        configure.addProperty("macAddressList", "combo", false);
        ScreenDriver.wizardShow(controller, cd);
        // With addressMode off, next goes to the discovery card instead of checking a typed
        // address.
        cd.getCardForm().setPropertyValue("addressMode", "off");
        ScreenDriver.wizardPress(controller, cd, "next");
        assertEquals("configureAppliance", cd.getCardId());
        // Show has filled the configure card: its scope options include local (Link local), and
        // its protocol defaults to ipv4.
        assertEquals("Link local", configure.getPropertyOptionsMap("scope").get("local"));
        assertEquals("ipv4", configure.getPropertyValue("protocol"));

        // These settings ask for a static IPv6 address fd00::9/64 for the appliance the wizard
        // finds.
        configure.setPropertyValue("protocol", "ipv6");
        configure.setPropertyValue("mode6", "static6");
        configure.setPropertyValue("AvctAddress6", "fd00::9");
        configure.setPropertyValue("AvctPrefixLength6", "64");
        try
        {
            ScreenDriver.wizardPress(controller, cd, "next");
            assertEquals("noApplianceFound", cd.getCardId()); // it has an address already
            cd.setCardId("configureAppliance");
            s_appliance.getAidp().set("address6", "0.0.0.0"); // a new appliance: no address yet
            ScreenDriver.wizardPress(controller, cd, "next");
            assertEquals("selectAppliance", cd.getCardId());
            // The found MAC shows up in the macAddressList options, read through the deck form.
            assertTrue(cd.getDeckForm().getPropertyOptionsMap("macAddressList").containsKey("00:e0:86:12:34:56"));
            cd.getCardForm().setPropertyValue("macAddressList", "00:e0:86:12:34:56");
            ScreenDriver.wizardPress(controller, cd, "next");
            assertEquals("done", cd.getCardId());
            assertEquals("fd00::9", cd.getDeckForm().getPropertyValue("AvctAddress"));
            // The wizard form keeps the address as typed, but the appliance stores it in expanded
            // form.
            assertEquals("fd00:0:0:0:0:0:0:9", s_appliance.getAidp().get("address6"));
        }
        finally
        {
            // This puts the appliance's IPv6 configuration back to ::1/128, static, for the same
            // MAC, so later tests see the address they expect.
            AidpHelper.setIpConfiguration(AidpHelper.getAIDPMulticastAddress("local"), 83, "00:e0:86:12:34:56", "::1", "128", "",
                    AidpHelper.Mode.STATIC);
        }
    }

    @Test
    public void portConfigurationIsChosen() throws Exception
    {
        AddSingleApplianceWizardController controller = new AddSingleApplianceWizardController();
        ControllerData cd = wizard("avctAddUnitEnrollExtension", notEnrolledUnit(), "portConfiguration", "done");
        // Only authtype needs declaring; show fills its options and sets enableAllPorts.
        cd.getCardForm().addProperty("authtype", "combo", true);
        ScreenDriver.wizardShow(controller, cd);
        assertEquals("on", cd.getCardForm().getPropertyValue("enableAllPorts"));
        assertEquals("DSView, then local", cd.getCardForm().getPropertyOptionsMap("authtype").get("dsviewlocal"));
        // With nothing changed, next keeps the default choice, and dsviewlocal ends up on the deck
        // form.
        ScreenDriver.wizardPress(controller, cd, "next");
        assertEquals("done", cd.getCardId());
        assertEquals("dsviewlocal", cd.getDeckForm().getPropertyValue("authtype"));
    }
}
