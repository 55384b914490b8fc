/*
 * Checks three things in the parser package: that TryParser's main prints nothing, that one
 * AvTransDocumentHelper converts several payloads without mixing their results, and that writing a
 * document into a folder that does not exist fails with XMLWritingException.
 */
package com.valtarex.plugin.utils.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valtarex.plugin.common.NMMProperties;
import com.valtarex.plugin.common.utils.PropertiesUtil;
import com.valtarex.plugin.utils.parser.exception.XMLWritingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class TryParserTest
{
    @Test
    public void commandRunsWithoutParsingErrors()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured for the call, and the finally block restores it so a
        // throwing main does not leave System.out redirected for other tests.
        System.setOut(new PrintStream(printed));
        try
        {
            TryParser.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        // Any printed text, such as a parse error report, fails the test.
        assertEquals("", printed.toString());
    }

    private static Element payload(String xml) throws Exception
    {
        // The text is parsed as UTF-8, and the root is detached so the element stands on its own
        // when passed to convert.
        return new SAXBuilder().build(new ByteArrayInputStream(xml.getBytes("UTF-8"))).detachRootElement();
    }

    /** One helper reads payload after payload: each result holds only its own errors; a template needs no options. */
    @Test
    public void helperReadsEachPayloadAlone() throws Exception
    {
        // the resources the plug-in names when it starts
        NMMProperties.setResourceFileName("com/valtarex/plugin/acs8000/res/acs.properties");
        PropertiesUtil.setResourceFileName("com/valtarex/plugin/acs8000/res/dsviewmetadata.properties");
        AvTransDocumentHelper helper = new AvTransDocumentHelper();
        Map first = helper.convert(payload("<payload><section><parameter id=\"a\"><value>1</value>"
                + "<error label=\"bad\"/></parameter></section></payload>"));
        // The first payload's error is collected in the error map under the id of its parameter,
        // a.
        assertTrue(((Map) first.get("error")).containsKey("a"));
        Map second = helper.convert(payload("<payload><section><parameter id=\"b\"><value>2</value>"
                + "</parameter></section></payload>"));
        // The second payload's value comes back as the string 2. The missing error key shows that
        // the first call's errors did not carry over.
        assertEquals("2", second.get("b"));
        assertFalse(second.containsKey("error"));

        Map template = helper.convert(payload("<payload><configurationtemplate><identity/></configurationtemplate></payload>"));
        // A configurationtemplate payload with only an identity still yields a result, with its
        // file category set.
        assertEquals("avctConfigTemplate", template.get("AvctFileCategory"));
    }

    @Test
    public void writingToAMissingFolderFails() throws Exception
    {
        AvTransDocument document = new AvTransDocument();
        // The document has both an action path and a payload, so the only missing piece is the
        // target folder.
        document.setActionPath(new Element("paths"));
        document.setPayload(new Element("payload"));
        try
        {
            new AvTransDocumentHelper().writeXML(new File("target/no-such-folder/avtrans.xml").getPath(), document);
            // This line is reached only if writeXML returned normally.
            fail("a document that was not written was reported written");
        }
        catch (XMLWritingException expected)
        {
        }
    }
}
