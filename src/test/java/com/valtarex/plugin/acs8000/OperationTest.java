/*
 * Runs operations on the enrolled appliance and on its PDUs through the plug-in's operation
 * interface. The operations covered are reboot, FIPS mode, syncing and clearing the IP-change
 * token, outlet power with locking, a new certificate key size and a PDU template for an unknown
 * PDU. Results are read back from s_appliance's pages and identity, from repository elements, or
 * from the status map. The last test checks which operations are supported in general, by unit
 * type and by element category or type. Each test starts with enrolledUnit, which discovers and
 * enrols the appliance only when needed.
 */
package com.valtarex.plugin.acs8000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.OperationInterface;
import com.valtarex.standin.appliance.ApplianceData;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Operations on the appliance and on its PDUs. */
public class OperationTest extends PluginTestBase
{
    @Test
    public void rebootFipsAndIpChangeToken() throws Exception
    {
        Map unit = enrolledUnit();
        OperationInterface operations = s_addOn.getOperationInterface();
        ApplianceData pages = s_appliance.getData();

        // Compares the counter before and after, so the test passes whatever count earlier tests
        // left.
        int reboots = Integer.parseInt(pages.getValue("units.overview", "reboots"));
        operations.performOperation(unit, unit, "avctReboot");
        assertEquals(reboots + 1, Integer.parseInt(pages.getValue("units.overview", "reboots")));

        operations.performOperation(unit, unit, "avctEnableFIPS140");
        assertEquals("true", pages.getValue("SecurityFIPS", "fipsModeOper"));
        operations.performOperation(unit, unit, "avctDisableFIPS140");
        assertEquals("false", pages.getValue("SecurityFIPS", "fipsModeOper"));

        // Sync puts one token on the appliance page and on the repository unit, and writes the
        // unit OID to the appliance, as the next three asserts check.
        operations.performOperation(unit, unit, "syncIPChangeTokenOperation");
        String token = pages.getValue("dsview.ipchange", "token");
        assertNotNull(token);
        assertEquals(token, s_dsview.getRepositoryService().find(unit.get("AvctOid")).get("avctUnitIPChangeToken"));
        assertEquals(unit.get("AvctOid").toString(), pages.getValue("dsview.ipchange", "oid"));
        // The copy has an address where the appliance does not answer, and the element gets a
        // pending token, so the sync must throw. The repository token must stay the old one,
        // because the appliance never took the new one.
        Map unreachable = new HashMap(unit);
        unreachable.put("AvctAddress", "127.0.0.2");
        s_dsview.getRepositoryService().find(unit.get("AvctOid")).put("avctUnitIPChangePendingToken", token + "-next");
        try
        {
            operations.performOperation(unreachable, unreachable, "syncIPChangeTokenOperation");
            fail("a token the appliance never took was reported synced");
        }
        catch (DSViewException expected)
        {
        }
        assertEquals(token, s_dsview.getRepositoryService().find(unit.get("AvctOid")).get("avctUnitIPChangeToken"));
        // Clearing sets the token on the appliance page to "unknown".
        operations.performOperation(unit, unit, "clearIPChangeTokenOperation");
        assertEquals("unknown", pages.getValue("dsview.ipchange", "token"));
    }

    @Test
    public void outletsArePowered() throws Exception
    {
        Map unit = enrolledUnit();
        OperationInterface operations = s_addOn.getOperationInterface();
        // Outlet operations take the appliance as controller with its Z connection to the PDU, and
        // the outlet as target with its A connection. Both maps are copies, so these puts do not
        // touch the repository.
        Map controller = new HashMap(unit);
        controller.put("AvctZConnections", new ArrayList(Arrays.asList(connectionTo("pdu-rack1"))));
        Map outlet = unitNamed("outlet2");
        outlet.put("AvctCategory", new ArrayList(Arrays.asList("avctCategoryTargetDevice")));
        outlet.put("AvctAConnections", new ArrayList(Arrays.asList(connectionTo("outlet2"))));

        operations.performOperation(controller, outlet, "avctPowerOn");
        assertEquals("avctOn", outlet2());
        // The off request below must come while the outlet is locked. Only the unlock before the
        // second off lets the outlet actually turn off.
        operations.performOperation(controller, outlet, "avctPowerLock");
        operations.performOperation(controller, outlet, "avctPowerOff"); // only a warning
        assertEquals("avctOn", outlet2());
        operations.performOperation(controller, outlet, "avctPowerUnlock");
        operations.performOperation(controller, outlet, "avctPowerOff");
        assertEquals("avctOff", outlet2());

        Map pdu = unitNamed("pdu-rack1");
        pdu.put("AvctCategory", new ArrayList(Arrays.asList("avctCategoryCascadeDevice")));
        // A power cycle of the PDU, with the appliance itself as controller, ends with outlet 2
        // on. The next line switches it off again, the state the outlet-table test in
        // DeckScreensTest expects.
        operations.performOperation(unit, pdu, "avctPowerCycle");
        assertEquals("avctOn", outlet2());
        operations.performOperation(controller, outlet, "avctPowerOff");

        ((Map) ((java.util.List) outlet.get("AvctAConnections")).get(0)).put("AvctIdentifier", "9");
        // The connection was changed to identifier 9, an outlet the PDU does not have. The
        // exception message carries the request as PDU|outlet|action. This changes only the test's
        // copy of the connection, because the list and its element were copied above.
        try
        {
            operations.performOperation(controller, outlet, "avctPowerOn");
            fail("an outlet the PDU does not have was switched");
        }
        catch (DSViewException expected)
        {
            assertTrue(expected.getMessage().contains("pdu4|9|on"));
        }
    }

    /** @return the power status of outlet 2 in the appliance stand-in */
    private static String outlet2() throws Exception
    {
        // Removes whitespace between tags so the marker matches whatever the indentation. It then
        // returns the text after the AvctPowerStatus value tag, up to the next "<". The marker
        // only matches when the status parameter directly follows the parameter holding outlet2's
        // name.
        String pages = new String(s_appliance.getData().save(), "UTF-8").replaceAll(">\\s+<", "><");
        String before = "<value>outlet2</value></parameter><parameter id=\"AvctPowerStatus\"><value>";
        String status = pages.substring(pages.indexOf(before) + before.length());
        return status.substring(0, status.indexOf('<'));
    }

    @Test
    public void certificateKeySizeIsChanged() throws Exception
    {
        Map unit = enrolledUnit();
        Map data = new HashMap();
        // Operation data goes under avctOperationData; the returned certificate's RSA modulus must
        // then be 1024 bits long.
        data.put("avctUnitCertificateNewKeySize", Integer.valueOf(1024));
        data.put("avctSecureMode", Boolean.TRUE);
        Map config = new HashMap();
        config.put("avctOperationData", data);
        Map result = s_addOn.getOperationInterface().performOperationWithStatus(unit, unit, config, "avctCertificateKeySizeChange");

        X509Certificate cert = (X509Certificate) result.get("AvctUnitCertificate");
        assertEquals(1024, ((RSAKey) cert.getPublicKey()).getModulus().bitLength());
        // The returned certificate must be the one the appliance now presents as its identity.
        assertEquals(cert, s_appliance.getState().getIdentity().getCertificate());
        Map element = s_dsview.getRepositoryService().find(unit.get("AvctOid"));
        // Stores the new certificate and key on the repository unit as the server would. Later
        // enrolledUnit calls then find the unit certificate equal to the appliance identity and do
        // not enrol again. The sleep matches the 500 ms enrolledUnit allows for the appliance to
        // take a new identity.
        element.put("AvctUnitCertificate", cert);
        element.put("AvctUnitCertificatePrivateKey", result.get("AvctUnitCertificatePrivateKey"));
        Thread.sleep(500);
    }

    @Test
    public void pduTemplateOfAnUnknownPduFails() throws Exception
    {
        Map unit = enrolledUnit();
        Map pdu = unitNamed("pdu-rack1");
        // Renames the copy of the PDU to a name the appliance has no PDU for; the failure comes
        // back as avctFailure in the status map, not as an exception.
        pdu.put("AvctName", "no-such-pdu");
        Map form = new HashMap();
        form.put("cyclades_pdu_display", "normal");
        Map config = new HashMap();
        config.put("avctOperationData", form);
        Map result = s_addOn.getOperationInterface().performOperationWithStatus(unit, pdu, config, "pduApplyTemplateOperation");
        assertEquals("avctFailure", result.get("AvctStatus"));
    }

    @Test
    public void supportedOperations() throws Exception
    {
        OperationInterface operations = s_addOn.getOperationInterface();
        assertTrue(operations.isOperationSupported("avctReboot"));
        assertFalse(operations.isOperationSupported("avctFormat"));
        // Reboot is supported in general but not for the unit type avctACS8048.
        assertFalse(operations.isOperationSupportedByUnitType("avctReboot", "avctACS8048"));
        Map appliance = new HashMap();
        appliance.put("AvctCategory", new ArrayList(Arrays.asList("avctCategoryAppliance")));
        // For elements, support follows AvctCategory: an appliance supports the token sync but not
        // data monitoring.
        assertTrue(operations.isOperationSupportedByElement("syncIPChangeTokenOperation", appliance));
        assertFalse(operations.isOperationSupportedByElement("avctDataMonitoring", appliance));

        enrolledUnit();
        Map pdu = unitNamed("pdu-rack1");
        pdu.put("AvctCategory", new ArrayList(Arrays.asList("avctCategoryPdu")));
        assertTrue(operations.isOperationSupportedByElement("avctPowerLock", pdu));
        // The same PDU with this AvctType no longer supports lock, so the type is checked as well
        // as the category.
        pdu.put("AvctType", "avctGenericPmdServerTech");
        assertFalse(operations.isOperationSupportedByElement("avctPowerLock", pdu));

        Map outlet = unitNamed("outlet2");
        outlet.put("AvctCategory", new ArrayList(Arrays.asList("avctCategoryTargetDevice")));
        assertTrue(operations.isOperationSupportedByElement("avctPowerCycle", outlet));
        assertFalse(operations.isOperationSupportedByElement("pduApplyTemplateOperation", outlet));
    }
}
