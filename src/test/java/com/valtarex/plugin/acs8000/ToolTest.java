/*
 * Checks the tools the plug-in offers for the appliance and for serial targets, and the set-up of
 * a preauthorized serial session. Targets are given by their A connections from the repository: a
 * telnet-only target gets no tools, and a serial one gets a single redirection tool. The set-up
 * test expects the reply certificate in the appliance's preauthorized set, a key pair that matches
 * it, and port 22. It expects an unavailable status when the address cannot be resolved.
 */
package com.valtarex.plugin.acs8000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtarex.dsview.external.nmmapi.ToolInterface;
import com.valtarex.dsview.external.nmmapi.redirection.AvctSerialRedirection;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The appliance's tools and the serial viewer's session set-up. */
public class ToolTest extends PluginTestBase
{
    @Test
    public void toolsOfTheApplianceAndOfATarget() throws Exception
    {
        Map unit = enrolledUnit();
        ToolInterface tools = s_addOn.getToolInterface();
        // The tool list is compared in order, so the order of the returned tools matters as well
        // as their names.
        List appliance = tools.getToolList(unit, unit);
        List names = new ArrayList();
        for (Object tool : appliance)
        {
            names.add(((Map) tool).get("avctTool"));
        }
        assertEquals(Arrays.asList("managePowerDevicesTool", "shutdownTool", "factorydefaultTool", "flashUpdateTool",
                "httpsCertsGenerateTool", "configIntegrityMD5Tool", "SSH"), names);

        Map sshTarget = unitNamed("db01");
        sshTarget.put("AvctAConnections", Arrays.asList(connectionTo("db01")));
        assertTrue(tools.getToolList(unit, sshTarget).isEmpty()); // telnet only
        Map web = new HashMap();
        // This target map has only its A connection, which is enough for the plug-in to offer the
        // serial redirection tool.
        web.put("AvctAConnections", Arrays.asList(connectionTo("web01")));
        List serial = tools.getToolList(unit, web);
        assertEquals(1, serial.size());
        assertTrue(((Map) serial.get(0)).get("avctToolRedirect") instanceof AvctSerialRedirection);

        // SSH is in the appliance's list, yet isToolSupported reports false for it; the list and
        // the support check give different answers here.
        assertFalse(tools.isToolSupported("SSH", unit));
        assertFalse(tools.isToolSupportedByTarget("avctSerial", unit, web, new HashMap()));
    }

    @Test
    public void serialSessionIsPreauthorized() throws Exception
    {
        Map unit = enrolledUnit();
        Map controller = new HashMap(unit);
        // The session target is given only by the controller's Z connection to web01, since an
        // empty map is passed as target below.
        controller.put("AvctZConnections", Arrays.asList(connectionTo("web01")));
        Map properties = new HashMap();
        properties.put("AvctClassification", "avctToolSetup");
        properties.put("avctToolSetup", "avctToolSetupPreAuth");
        properties.put("avctToolSetupUser", "admin");

        Map reply = s_addOn.getToolInterface().performToolSetup(controller, new HashMap(), properties);
        assertEquals("avctToolSetupReply", reply.get("AvctClassification"));
        assertEquals("avctNoError", reply.get("avctSessionStatus"));
        X509Certificate cert = (X509Certificate) reply.get("avctToolSetupReplyCert");
        assertTrue(s_appliance.getState().getPreauthorized().contains(cert));
        assertEquals(cert.getPublicKey(), ((KeyPair) reply.get("avctToolSetupReplyKeyPair")).getPublic());
        Map channel = (Map) ((Map) reply.get("avctSessionChannel")).get("avctSessionChannelSerial");
        assertEquals(Integer.valueOf(22), channel.get("avctSessionChannelPort"));

        // Names in the .invalid domain never resolve, so the set-up reports avctUnavailable in its
        // reply instead of throwing.
        controller.put("AvctAddress", "appliance.invalid");
        assertEquals("avctUnavailable", s_addOn.getToolInterface().performToolSetup(controller, new HashMap(), properties)
                .get("avctSessionStatus"));
    }
}
