/*
 * Pulls and pushes files through the configuration interface: a configuration backup, a template
 * applied for provisioning and for a replacement, and firmware for the appliance and for a PDU,
 * plus firmware pushes that must fail. Each file goes in as a map built by file, holding a
 * category and an input stream. Results come back as maps carrying a file type, a classification
 * or a reboot flag. Before each configuration push the hostname is changed, so its return to
 * acs8000-lab shows the pushed configuration was applied.
 */
package com.valtarex.plugin.acs8000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valtarex.dsview.external.nmmapi.ConfigManagementInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.plugin.common.ssl.TimeoutException;
import com.valtarex.standin.appliance.ApplianceData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.junit.Test;

/** Configuration backups, templates and firmware, pulled from and pushed to the appliance. */
public class FileTransferTest extends PluginTestBase
{
    /**
     * Page whose hostname value marks which configuration is in force.
     */
    private static final String HOSTNAME = "units.applianceSettings.network";

    /**
     * For a pull the stream is null, and the pulled data comes back in the result under the same
     * stream key.
     */
    private static Map file(String category, InputStream data)
    {
        Map file = new HashMap();
        file.put("AvctFileCategory", category);
        file.put("AvctFileDataInputstream", data);
        return file;
    }

    /**
     * Reads the whole stream and closes it even when reading fails. A try-with-resources on an
     * existing variable needs Java 9 or later.
     */
    private static byte[] read(InputStream in) throws Exception
    {
        try (in)
        {
            return in.readAllBytes();
        }
    }

    @Test
    public void backupIsPulledThenRestored() throws Exception
    {
        Map unit = enrolledUnit();
        ConfigManagementInterface config = s_addOn.getConfigManagementInterface();
        ApplianceData pages = s_appliance.getData();

        Map pulled = config.pullFile(unit, unit, file("avctConfig", null));
        assertEquals("AcsConfig", pulled.get("AvctFileType"));
        assertTrue(s_appliance.getAvTrans().getFiles().isEmpty()); // removeconf came before the stream is read
        byte[] backup = read((InputStream) pulled.get("AvctFileDataInputstream"));
        // The backup is gzip data; unpacking it and finding the lab hostname shows it holds the
        // appliance configuration.
        assertTrue(new String(read(new GZIPInputStream(new ByteArrayInputStream(backup))), "UTF-8").contains("acs8000-lab"));

        pages.setValue(HOSTNAME, "hostname", "changed");
        // Restoring a backup must not ask for a reboot, and it must bring the hostname back.
        Map pushed = config.pushFile(unit, unit, file("avctConfig", new ByteArrayInputStream(backup)));
        assertEquals(Boolean.FALSE, pushed.get("AvctReboot"));
        assertEquals("acs8000-lab", pages.getValue(HOSTNAME, "hostname"));

        // A pull in the avctUserConfig category must raise DSViewException.
        try
        {
            config.pullFile(unit, unit, file("avctUserConfig", null));
            fail("a user configuration was pulled");
        }
        catch (DSViewException expected)
        {
        }
    }

    @Test
    public void templateIsPulledThenApplied() throws Exception
    {
        Map unit = enrolledUnit();
        ConfigManagementInterface config = s_addOn.getConfigManagementInterface();
        ApplianceData pages = s_appliance.getData();

        Map pulled = config.pullFile(unit, unit, file("avctConfigTemplate", null));
        assertEquals("avctFile", pulled.get("AvctClassification"));
        assertEquals("AcsConfigTemplate", pulled.get("AvctFileType"));
        // The template is kept in a temporary file so that each push below can open its own fresh
        // FileInputStream on it.
        File template = File.createTempFile("template", ".xml");
        template.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(template))
        {
            out.write(read((InputStream) pulled.get("AvctFileDataInputstream")));
        }

        pages.setValue(HOSTNAME, "hostname", "changed");
        Map provisioning = file("avctConfigTemplate", new FileInputStream(template));
        // A provisioning push must return a result classified avctFileOperation and restore the
        // hostname.
        provisioning.put("AvctFilePushReason", "avctFilePushReasonProvisioning");
        assertEquals("avctFileOperation", config.pushFile(unit, unit, provisioning).get("AvctClassification"));
        assertEquals("acs8000-lab", pages.getValue(HOSTNAME, "hostname"));

        // a new appliance, still with the global identity, replaces the enrolled one
        pages.setValue(HOSTNAME, "hostname", "changed");
        // setIdentity(null, null) drops the enrolled identity. After the replacement push, the
        // appliance must again present the unit's certificate.
        s_appliance.getState().setIdentity(null, null);
        Thread.sleep(500);
        Map replacement = file("avctConfigTemplate", new FileInputStream(template));
        replacement.put("AvctFilePushReason", "avctFilePushReasonReplacement");
        config.pushFile(unit, unit, replacement);
        assertEquals(unit.get("AvctUnitCertificate"), s_appliance.getState().getIdentity().getCertificate());
        assertEquals("acs8000-lab", pages.getValue(HOSTNAME, "hostname"));
        Thread.sleep(500);
    }

    @Test
    public void firmwareIsUpgraded() throws Exception
    {
        Map unit = enrolledUnit();
        ConfigManagementInterface config = s_addOn.getConfigManagementInterface();
        // The image is plain bytes. A reboot must be requested, and exactly these bytes must be
        // installed under "appliance".
        byte[] image = "appliance firmware".getBytes("UTF-8");
        Map firmware = file("avctFirmware", new ByteArrayInputStream(image));
        firmware.put("AvctFileType", "avctACS8000");
        Map result = config.pushFile(unit, unit, firmware);
        assertEquals(Boolean.TRUE, result.get("AvctReboot"));
        assertArrayEquals(image, s_appliance.getAvTrans().getInstalled().get("appliance"));

        byte[] bin = "PM firmware".getBytes("UTF-8");
        // PDU firmware is a gzip-compressed tar holding a readme and pm.bin. Only pm.bin's bytes
        // must end up installed under pdu4.
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        try (TarOutputStream out = new TarOutputStream(tar))
        {
            TarEntry readme = new TarEntry("readme.txt");
            // Each tar entry's size is set before its bytes are written and matches them: 2 for
            // "hi", and bin.length for the image.
            readme.setSize(2);
            out.putNextEntry(readme);
            out.write("hi".getBytes("UTF-8"));
            out.closeEntry();
            TarEntry entry = new TarEntry("pm.bin");
            entry.setSize(bin.length);
            out.putNextEntry(entry);
            out.write(bin);
            out.closeEntry();
        }
        ByteArrayOutputStream pkg = new ByteArrayOutputStream();
        // The package starts with 160 zero bytes ahead of the gzip data. The install below only
        // succeeds if the reader passes over them.
        pkg.write(new byte[160]);
        try (GZIPOutputStream gzip = new GZIPOutputStream(pkg))
        {
            gzip.write(tar.toByteArray());
        }
        Map pduFirmware = file("avctFirmware", new ByteArrayInputStream(pkg.toByteArray()));
        pduFirmware.put("AvctFileType", "avctCycladesPM");
        Map pdu = unitNamed("pdu-rack1");
        // The PDU is reached through an A connection copied from the unit's connection to it. This
        // push must not ask for a reboot.
        pdu.put("AvctAConnections", new ArrayList(java.util.Arrays.asList(new HashMap(connectionTo("pdu-rack1")))));
        assertEquals(Boolean.FALSE, config.pushFile(unit, pdu, pduFirmware).get("AvctReboot"));
        assertArrayEquals(bin, s_appliance.getAvTrans().getInstalled().get("pdu4"));
    }

    @Test
    public void firmwareFailures() throws Exception
    {
        Map unit = enrolledUnit();
        ConfigManagementInterface config = s_addOn.getConfigManagementInterface();
        ApplianceData pages = s_appliance.getData();

        // A "no" answer to the prepare step must make the push fail. The finally block puts "yes"
        // back so the pushes that follow can proceed.
        pages.setValue("dsview.appliance_firmware_prepareToUpload", "response", "no");
        try
        {
            config.pushFile(unit, unit, file("avctFirmware", new ByteArrayInputStream(new byte[1])));
            fail("uploaded while the appliance was busy");
        }
        catch (DSViewException expected)
        {
        }
        finally
        {
            pages.setValue("dsview.appliance_firmware_prepareToUpload", "response", "yes");
        }

        try
        {
            // A zero-length image must be refused with the fixed message "error upgrading
            // firmware".
            config.pushFile(unit, unit, file("avctFirmware", new ByteArrayInputStream(new byte[0])));
            fail("an empty image was installed");
        }
        catch (DSViewException expected)
        {
            assertEquals("error upgrading firmware", expected.getMessage());
        }

        // an appliance that never answers the connection
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // The server socket has a backlog of 1 and never accepts. These connects try to fill
            // its queue so that the push's own connection stalls, and any failures here are
            // ignored.
            for (int i = 0; i < 3; i++)
            {
                try
                {
                    new Socket().connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), silent.getLocalPort()), 200);
                }
                catch (Exception full)
                {
                }
            }
            // With the configuration port pointed at the silent socket, the push must fail with a
            // DSViewException caused by TimeoutException; if it returns, the test fails with "no
            // timeout".
            Map extended = new HashMap();
            extended.put("configurationPort", Integer.toString(silent.getLocalPort()));
            unit.put("AvctExtendedProperties", extended);
            config.pushFile(unit, unit, file("avctFirmware", new ByteArrayInputStream(new byte[1])));
            fail("no timeout");
        }
        catch (DSViewException expected)
        {
            assertTrue(expected.getCause() instanceof TimeoutException);
        }
    }
}
