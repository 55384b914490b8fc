/*
 * Drives the plug-in's deck controllers through ScreenDriver.deckRequest the way the server drives
 * them. Each test builds a ControllerData for a deck and its card list on the enrolled unit and
 * declares the form properties the card shows. It then loads with a null action, sets fields and
 * sends actions such as save, del, enable or execute. Results are checked in the form, in the
 * errors that error() reads, in s_appliance's pages, in repository elements or in the dial-up
 * configuration. Several tests put back the appliance values they changed, because all tests share
 * one appliance per JVM.
 */
package com.valtarex.plugin.common.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.dsview.standin.ScreenDriver;
import com.valtarex.plugin.acs8000.PluginTestBase;
import com.valtarex.plugin.common.controller.controllers.DialUpController;
import com.valtarex.plugin.common.controller.controllers.PortsLoggingConfigureController;
import com.valtarex.plugin.common.controller.controllers.SerialPowerController;
import com.valtarex.standin.appliance.ApplianceData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The deck screens, driven as DSView drives them. */
public class DeckScreensTest extends PluginTestBase
{
    /**
     * Used at once as the deck id, the only card in the list and the appliance page path that the
     * values are read from.
     */
    private static final String NETWORK = "units.applianceSettings.network";

    /**
     * Each error is a pair of field name and message, and a null field name marks a global error.
     * The method returns the first matching message, or null when there is none, so assertNull can
     * check that a field has no error.
     */
    private static String error(ControllerData cd, String field)
    {
        for (Object o : cd.getErrors())
        {
            String[] error = (String[]) o;
            if (field == null ? error[0] == null : field.equals(error[0]))
            {
                return error[1];
            }
        }
        return null;
    }

    @Test
    public void genericPageIsShownAndSaved() throws Exception
    {
        ApplianceData pages = s_appliance.getData();
        ControllerData cd = new ControllerData(NETWORK, Arrays.asList(NETWORK), enrolledUnit());
        FormData form = cd.getCardForm();
        form.addProperty("hostname", "text", true);
        form.addProperty("ipv6", "combo", false);
        // A null action loads the appliance values into the form: hostname, the ipv6 value and its
        // options from value to label.
        ScreenDriver.deckRequest(StandardController.class, cd, null);
        assertEquals("acs8000-lab", form.getPropertyValue("hostname"));
        assertEquals("enabled", form.getPropertyValue("ipv6"));
        assertEquals("Enabled", form.getPropertyOptionsMap("ipv6").get("enabled"));

        // A hostname with a space must give a field error that names the value, and must leave the
        // appliance page unchanged.
        form.setPropertyValue("hostname", "bad name");
        ScreenDriver.deckRequest(StandardController.class, cd, "save");
        assertTrue(error(cd, "hostname").contains("bad name"));
        assertEquals("acs8000-lab", pages.getValue(NETWORK, "hostname"));

        form.setPropertyValue("hostname", "acs-lab2");
        form.setPropertyValue("ipv6", "disabled");
        ScreenDriver.deckRequest(StandardController.class, cd, "save");
        assertEquals(0, cd.getErrorCount());
        assertEquals("acs-lab2", pages.getValue(NETWORK, "hostname"));
        assertEquals("disabled", pages.getValue(NETWORK, "ipv6"));
        // Puts the original values back straight into the appliance pages, without the controller,
        // for the tests that follow.
        pages.setValue(NETWORK, "hostname", "acs8000-lab");
        pages.setValue(NETWORK, "ipv6", "enabled");
    }

    @Test
    public void tableRowsAreDeletedAndGlobalErrorsShown() throws Exception
    {
        String hosts = NETWORK + ".hosts";
        ControllerData cd = new ControllerData(hosts, Arrays.asList(hosts), enrolledUnit());
        cd.getCardForm().addTable("hosts");
        ScreenDriver.deckRequest(StandardController.class, cd, null);
        // Table rows are keyed by their first column, and each row lists its column values, here
        // host name and address.
        assertEquals(Arrays.asList("ntp.lab.example", "127.0.0.21"), cd.getCardForm().getPropertyOptionsMap("hosts").get("ntp.lab.example"));

        // The selected row is sent with del; it must disappear from the appliance, and the other
        // row must stay in the reloaded table.
        cd.getCardForm().setPropertyValues("hosts", Arrays.asList("ntp.lab.example"));
        ScreenDriver.deckRequest(StandardController.class, cd, "del");
        Map rows = cd.getCardForm().getPropertyOptionsMap("hosts");
        assertTrue(rows.containsKey("backup.lab.example"));
        assertTrue(!new String(s_appliance.getData().save(), "UTF-8").contains("ntp.lab.example"));

        // A deck whose page the appliance does not have gives a global error that names the page,
        // instead of an exception.
        ControllerData missing = new ControllerData("units.noSuchPage", Arrays.asList("units.noSuchPage"), enrolledUnit());
        missing.getCardForm().addProperty("x", "text", false);
        ScreenDriver.deckRequest(StandardController.class, missing, null);
        assertTrue(error(missing, null).contains("units.noSuchPage"));
    }

    @Test
    public void syslogServerIsAddedToKnownHostsAndSaved() throws Exception
    {
        String syslog = "units.applianceSettings.syslog";
        ControllerData cd = new ControllerData(syslog, Arrays.asList(syslog), enrolledUnit());
        cd.getCardForm().addProperty("dsviewServer", "text", true);
        cd.getCardForm().addProperty("facility", "text", false);
        ScreenDriver.deckRequest(SyslogSSHServerController.class, cd, null);
        // Saving the syslog server also adds an array with that address as its id to the appliance
        // pages, which the last assert checks.
        cd.getCardForm().setPropertyValue("dsviewServer", "127.0.0.30");
        ScreenDriver.deckRequest(SyslogSSHServerController.class, cd, "save");
        assertEquals(0, cd.getErrorCount());
        assertEquals("127.0.0.30", s_appliance.getData().getValue(syslog, "dsviewServer"));
        assertTrue(new String(s_appliance.getData().save(), "UTF-8").contains("<array id=\"127.0.0.30\">"));
    }

    @Test
    public void pduTemplateDataReachesTheOperation() throws Exception
    {
        Map unit = enrolledUnit();
        ControllerData cd = new ControllerData("pduApplyTemplate", Arrays.asList("pduApplyTemplate"), unit);
        // The target PDU and the operation are set on the controller data, so the finish action
        // passes the form to pduApplyTemplateOperation.
        cd.setTargetEntityMap(unitNamed("pdu-rack1"));
        cd.setOperation(s_addOn.getOperationInterface(), "pduApplyTemplateOperation");
        FormData form = cd.getCardForm();
        form.addProperty("title", "label", false);
        form.addProperty("cyclades_pdu_display", "combo", false);
        form.addProperty("cyclades_nominal_voltage", "radio", false);
        form.addProperty("cyclades_predefined_nominal", "combo", false);
        ScreenDriver.deckRequest(PduApplyTemplateController.class, cd, null);
        assertEquals("N/A", form.getPropertyValue("cyclades_pdu_display"));

        form.setPropertyValue("cyclades_pdu_display", "180/I");
        form.setPropertyValue("cyclades_nominal_voltage", "cyclades_predefined");
        form.setPropertyValue("cyclades_predefined_nominal", "208");
        ScreenDriver.deckRequest(PduApplyTemplateController.class, cd, "finish");
        // The operation writes the form values to a page whose path ends with the PDU's name,
        // pdu-rack1.
        String page = "dsview.pduApplyTemplateOperation.valtarex_template.pdu-rack1";
        assertEquals("208", s_appliance.getData().getValue(page, "cyclades_predefined_nominal"));
        assertEquals("180/I", s_appliance.getData().getValue(page, "cyclades_pdu_display"));
    }

    @Test
    public void dataLoggingStopsBehindItsLicence() throws Exception
    {
        ApplianceData pages = s_appliance.getData();
        String deck = "units.ports.dataLogging";
        ControllerData cd = new ControllerData(deck, Arrays.asList(deck), enrolledUnit());
        cd.getCardForm().addTable("dataLoggingTable");
        ScreenDriver.deckRequest(PortsLoggingConfigureController.class, cd, null);
        Map rows = cd.getCardForm().getPropertyOptionsMap("dataLoggingTable");
        // Column 1 of a row is the logging status and column 2 the location; ttyS1 starts enabled.
        assertEquals("Enabled", ((List) rows.get("ttyS1")).get(1));
        assertEquals("Appliance", ((List) rows.get("0")).get(2));

        cd.getCardForm().setPropertyValues("dataLoggingTable", Arrays.asList("ttyS2"));
        // Enabling ttyS2 runs out of licences: the controller sets this global error and the
        // port's logging value stays "no".
        ScreenDriver.deckRequest(PortsLoggingConfigureController.class, cd, "enable");
        assertEquals("There are not enough data logging licenses.", error(cd, null));
        // All whitespace is removed before matching, so the layout of the saved XML does not
        // matter.
        assertTrue(new String(pages.save(), "UTF-8").replaceAll("\\s", "").contains("<arrayid=\"ttyS2\"><parameter><value>ttyS2</value></parameter><parameter><value>no</value>"));

        cd.getCardForm().setPropertyValues("dataLoggingTable", Arrays.asList("ttyS1"));
        // Disabling needs no licence, so it succeeds without errors and sets ttyS1's value to
        // "no".
        ScreenDriver.deckRequest(PortsLoggingConfigureController.class, cd, "disable");
        assertEquals(0, cd.getErrorCount());
        assertTrue(new String(pages.save(), "UTF-8").replaceAll("\\s", "").contains("<arrayid=\"ttyS1\"><parameter><value>ttyS1</value></parameter><parameter><value>no</value>"));
    }

    @Test
    public void outletNamesArePushedAndPulled() throws Exception
    {
        Map unit = enrolledUnit();
        ControllerData cd = new ControllerData("outletTable", Arrays.asList("outletTable"), unit);
        // The PDU id in the target resource list selects the PDU whose outlets are listed.
        cd.getTargetResourceList().add("pdu4");
        cd.getCardForm().addTable("outlet_details");
        ScreenDriver.deckRequest(SerialPowerController.class, cd, null);
        // The row for outlet 2 is keyed by outlet number; its status "off" matches the state
        // OperationTest leaves the outlet in.
        List row = (List) cd.getCardForm().getPropertyOptionsMap("outlet_details").get("2");
        assertEquals(Arrays.asList("2", "lamp", "outlet2", "off"), row); // with the name in DSView

        // Uses the repository element itself, not a copy, so pullName's change to AvctName is
        // visible here and the put below is what pushName sends.
        Map outlet = s_dsview.getRepositoryService().find(unitNamed("outlet2").get("AvctOid"));
        cd.getCardForm().setPropertyValues("outlet_details", Arrays.asList("2"));
        ScreenDriver.deckRequest(SerialPowerController.class, cd, "pullName");
        assertEquals("lamp", outlet.get("AvctName"));

        outlet.put("AvctName", "kettle");
        ScreenDriver.deckRequest(SerialPowerController.class, cd, "pushName");
        assertEquals(null, error(cd, null));
        assertTrue(new String(s_appliance.getData().save(), "UTF-8").contains("<value>kettle</value>"));

        // Puts both sides back: the repository name directly, and the appliance name through
        // pushNames on outlet 2's path.
        outlet.put("AvctName", "outlet2");
        Map names = new HashMap();
        names.put("avctRoot|4,avctSpc,pdu4|102,avctPower,2", "outlet2");
        s_addOn.getConfigManagementInterface().pushNames(unit, names);
    }

    @Test
    public void configurationIntegrityIsTrustedThenValidated() throws Exception
    {
        ControllerData cd = new ControllerData("configIntegrity", Arrays.asList("configIntegrity"), enrolledUnit());
        FormData form = cd.getCardForm();
        form.addProperty("option", "radio", true);
        form.addProperty("trustedMD5", "label", false);
        form.addProperty("md5Checksum", "text", false);
        form.addProperty("validationResult", "label", false);
        ScreenDriver.deckRequest(ConfigIntegrityController.class, cd, null);
        // The load selects validation as the default option.
        assertEquals("md5-validate", form.getPropertyValue("option"));

        // Trust stores the current checksum and shows it as 32 characters, the length of an MD5
        // digest in hex.
        form.setPropertyValue("option", "md5-trust");
        ScreenDriver.deckRequest(ConfigIntegrityController.class, cd, "execute");
        String trusted = form.getPropertyValue("trustedMD5");
        assertEquals(32, trusted.length());

        form.setPropertyValue("option", "md5-validate");
        // Validating with an empty checksum field uses the trusted checksum, fills it into the
        // field and reports "valid".
        form.setPropertyValue("md5Checksum", "");
        ScreenDriver.deckRequest(ConfigIntegrityController.class, cd, "execute");
        assertEquals("valid", form.getPropertyValue("validationResult"));
        assertEquals(trusted, form.getPropertyValue("md5Checksum"));

        // This value is 52 characters long, more than the field accepts, so a field error is set.
        form.setPropertyValue("md5Checksum", "0123456789012345678901234567890123456789012345678901");
        ScreenDriver.deckRequest(ConfigIntegrityController.class, cd, "execute");
        assertEquals("The value is too long.", error(cd, "md5Checksum"));

        // A copy of the unit at an address where the appliance does not answer makes the load
        // itself fail with a global error.
        Map unreachable = enrolledUnit();
        unreachable.put("AvctAddress", "127.0.0.2");
        ControllerData down = new ControllerData("configIntegrity", Arrays.asList("configIntegrity"), unreachable);
        down.getCardForm().addProperty("option", "radio", true);
        ScreenDriver.deckRequest(ConfigIntegrityController.class, down, null);
        assertEquals("The operation failed.", error(down, null));
    }

    @Test
    public void networkAndPlainDecks() throws Exception
    {
        // The network deck must load with no errors.
        ControllerData cd = new ControllerData("network", Arrays.asList("network", "done"), enrolledUnit());
        ScreenDriver.deckRequest(NetworkController.class, cd, null);
        assertEquals(0, cd.getErrorCount());

        ControllerData plain = new ControllerData("authentication", Arrays.asList("authentication", "done"), enrolledUnit());
        plain.getCardForm().addProperty("server", "text", true);
        // Next with the required field empty stays on the card with the error "required". Once the
        // field is filled, next moves to the following card, "done".
        ScreenDriver.deckRequest(AuthenticationController.class, plain, "next");
        assertEquals("required", error(plain, "server"));
        plain.getCardForm().setPropertyValue("server", "radius1");
        ScreenDriver.deckRequest(AuthenticationController.class, plain, "next");
        assertEquals("done", plain.getCardId());
        assertNull(error(plain, "server"));
    }

    @Test
    public void dialUpSettingsAreSavedEnabledAndDisabled() throws Exception
    {
        Map unit = enrolledUnit();
        // Two cards, dsviewDialup for the settings and dsviewDialupAddresses for the addresses,
        // taken in that order.
        ControllerData cd = new ControllerData("dialUp", Arrays.asList("dsviewDialup", "dsviewDialupAddresses"), unit);
        FormData form = cd.getCardForm();
        for (String field : new String[] { "dialUpStatus", "pppPhoneNumber", "pppUser", "dialbackUserName", "enableDialback", "pppUserDSViewSideAuth" })
        {
            form.addProperty(field, "text", false);
        }
        form.addProperty("modemType", "combo", true);
        form.addProperty("pppAuth", "combo", true);
        ScreenDriver.deckRequest(DialUpController.class, cd, null);
        assertEquals("Disabled", form.getPropertyValue("dialUpStatus"));
        // The pppAuth options map values to labels; value 1 is CHAP, which the save below stores
        // as the Integer 1.
        assertEquals("CHAP", form.getPropertyOptionsMap("pppAuth").get("1"));

        form.setPropertyValue("pppPhoneNumber", "5551234");
        form.setPropertyValue("pppUser", "ppp");
        form.setPropertyValue("pppAuth", "1");
        // Save writes to s_dsview's dial-up manager and not to the appliance, so the check reads
        // that configuration back.
        ScreenDriver.deckRequest(DialUpController.class, cd, "save");
        Map config = s_dsview.getDialupManagerService().getDialConfiguration(unit);
        assertEquals("5551234", config.get("AvctUnitModemNumber1"));
        assertEquals(Integer.valueOf(1), config.get("AvctUnitModemPPPAuth"));

        // Enable and disable each update the status shown in the form right away, as the asserts
        // after them check.
        ScreenDriver.deckRequest(DialUpController.class, cd, "enable");
        assertEquals("Enabled", form.getPropertyValue("dialUpStatus"));
        ScreenDriver.deckRequest(DialUpController.class, cd, "disable");
        assertEquals("Disabled", form.getPropertyValue("dialUpStatus"));

        // Switches to the addresses card before generating. The generated local address must equal
        // the configuration's session IP, and the remote address must start with 10.254.0.
        cd.setCardId("dsviewDialupAddresses");
        cd.getCardForm().addProperty("localAddressInfo", "text", false);
        cd.getCardForm().addProperty("remoteAddressInfo", "text", false);
        ScreenDriver.deckRequest(DialUpController.class, cd, "generateAddresses");
        config = s_dsview.getDialupManagerService().getDialConfiguration(unit);
        assertEquals(config.get("AvctUnitModemSessionIp"), cd.getCardForm().getPropertyValue("localAddressInfo"));
        assertTrue(((String) config.get("AvctUnitModemSessionRemoteIp")).startsWith("10.254.0."));
    }
}
