/*
 * Runs AsnToMibXml in a separate JVM with this test's class path and a temporary working folder,
 * as a user would from a shell. One test converts the sample MIB with descriptions and a Java
 * class, then checks the XML nodes and compiles and loads the generated class. The other breaks
 * one keyword and expects a non-zero exit with the file and line in the message. Each run leaves
 * the tool's combined output in m_output.
 */
package com.valtarex.protocols.snmp.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.tools.ToolProvider;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the command as a user runs it, in a folder of its own, on the MIBs of the test resources. */
public class AsnToMibXmlTest
{
    private static final File MIB = new File("src/test/resources/mibs/ACME-PORT-MIB.mib");
    private static final String REFS = "src/test/resources/mibs/refs";

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * This holds the text of the last run, and the assertions use it as their failure message.
     */
    private String m_output;

    private int run(String... args) throws Exception
    {
        // The first four slots hold the java launcher, -cp, the class path and the main class; the
        // tool's own arguments follow them.
        String[] command = new String[4 + args.length];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = AsnToMibXml.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // The working folder is the temporary root, so output files land there. Error output is
        // merged into the same stream as normal output.
        Process process = new ProcessBuilder(command).directory(m_folder.getRoot()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe while the
        // parent waits.
        m_output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    @Test
    public void mibIsWrittenAsXmlAndAJavaClass() throws Exception
    {
        assertEquals(m_output, 0, run("-path", new File(REFS).getAbsolutePath(), "-descriptions",
                "-java", "com.acme.mibs.AcmePortMib", MIB.getAbsolutePath()));

        File xml = new File(m_folder.getRoot(), "ACME-PORT-MIB.xml");
        Map<String, Element> nodes = new HashMap<>();
        // The XML nodes are indexed by their name attribute; if a name appears twice, the later
        // node replaces the earlier one.
        for (Iterator it = new SAXBuilder().build(xml).getRootElement().getChildren("node").iterator(); it.hasNext();)
        {
            Element node = (Element) it.next();
            nodes.put(node.getAttributeValue("name"), node);
        }
        Element count = nodes.get("acmePortCount");
        assertEquals("1.3.6.1.4.1.99999.1.1", count.getAttributeValue("oid"));
        assertEquals("Integer32", count.getAttributeValue("typeSymbol"));
        assertEquals("true", count.getAttributeValue("readable"));
        assertEquals("The number of serial ports.", count.getChildText("description"));
        assertEquals("48", count.getChild("constraint").getAttributeValue("high"));
        assertEquals("acmePortIndex", nodes.get("acmePortEntry").getChild("index").getAttributeValue("name"));
        Element name = nodes.get("acmePortName");
        assertEquals("6", name.getAttributeValue("type"));
        assertEquals("true", name.getAttributeValue("writable"));
        assertEquals("stringLength", name.getChild("constraint").getAttributeValue("type"));
        assertEquals("32", name.getChild("constraint").getAttributeValue("high"));
        // Index 1 is the second named value of the state enumeration.
        assertEquals("down", ((Element) nodes.get("acmePortState").getChildren("namedValue").get(1)).getAttributeValue("name"));
        assertEquals("AcmeLevel", nodes.get("acmePortLoad").getAttributeValue("typeSymbol"));
        assertEquals("100", nodes.get("acmePortLoad").getChild("constraint").getAttributeValue("high"));
        assertEquals("true", nodes.get("acmePortLoad").getAttributeValue("writable")); // read-create

        // the Java class compiles, names the module and opens its resource from the class path
        Path classes = m_folder.newFolder("classes").toPath();
        // The generated source is compiled into its own classes folder; run returns 0 on success,
        // and the null streams fall back to the standard ones.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
                new File(m_folder.getRoot(), "com/acme/mibs/AcmePortMib.java").getPath()));
        // The XML is copied next to the compiled class, so openResource can find it by the class's
        // package path.
        Files.copy(xml.toPath(), classes.resolve("com/acme/mibs/ACME-PORT-MIB.xml"), StandardCopyOption.REPLACE_EXISTING);
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toUri().toURL() }))
        {
            Class<?> mib = loader.loadClass("com.acme.mibs.AcmePortMib");
            // MODULE is static, so it is read with get(null).
            assertEquals("ACME-PORT-MIB", mib.getField("MODULE").get(null));
            try (InputStream in = (InputStream) mib.getMethod("openResource").invoke(null))
            {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("acmePortLoad"));
            }
        }
    }

    @Test
    public void syntaxErrorNamesTheLine() throws Exception
    {
        // ISO-8859-1 maps each byte to one char, so the rewritten file keeps every other byte as
        // it was.
        String text = new String(Files.readAllBytes(MIB.toPath()), StandardCharsets.ISO_8859_1);
        File bad = m_folder.newFile("BAD-MIB.mib");
        // Misspelling the access keyword makes the module invalid at that one place.
        Files.write(bad.toPath(), text.replace("MAX-ACCESS  read-write", "MAX-ACESS  read-write")
                .getBytes(StandardCharsets.ISO_8859_1));

        // Only the invalid file is passed, without -java or -descriptions; any non-zero exit
        // counts.
        assertNotEquals(0, run("-path", new File(REFS).getAbsolutePath(), bad.getAbsolutePath()));
        assertTrue(m_output, m_output.contains("BAD-MIB.mib, line 49: unexpected 'MAX-ACESS'"));
    }
}
