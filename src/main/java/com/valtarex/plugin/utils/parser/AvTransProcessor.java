/*
 * Wraps one parser behind a single shared instance and converts between key/value maps, documents
 * and response maps. getInstance builds the instance once, createParser picks the parser from a
 * type string, and each operation checks that a parser was picked before delegating to it. Parse
 * failures are wrapped in ApplicationException.
 */
package com.valtarex.plugin.utils.parser;

import com.valtarex.plugin.common.exception.application.ApplicationException;
import com.valtarex.plugin.utils.parser.exception.AvTransParserException;
import com.valtarex.plugin.utils.parser.exception.ParseException;
import com.valtarex.plugin.utils.parser.intf.ParserIntf;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class AvTransProcessor {
    private static AvTransProcessor singleton = null;
    private ParserIntf parser = null;

    private AvTransProcessor(String type) {
        this.createParser(type);
    }

    /**
     * The type only matters on the first call; later calls return the same instance whatever type
     * they pass.
     */
    public static AvTransProcessor getInstance(String type) {
        if (singleton == null) {
            singleton = new AvTransProcessor(type);
        }
        return singleton;
    }

    public void createParser(String type) {
        // Only "avtrans" sets a parser, and any other type leaves the current one unchanged, so a
        // new instance keeps a null parser.
        if ("avtrans".equals(type)) {
            this.parser = new AvTransParser();
        }
    }

    public Document createDocument(Map elements) throws ApplicationException {
        try {
            if (this.parser == null) {
                throw new ApplicationException("Could not get parser");
            }
            AvTransDocumentHelper helper = new AvTransDocumentHelper();
            // Replace the raw "paths" and "payload" maps with their element forms
            Element paths = helper.convertPath((Map)elements.get("paths"));
            elements.remove("paths");
            elements.put("paths", paths);
            Element payload = helper.convert((Map)elements.get("payload"));
            elements.remove("payload");
            elements.put("payload", payload);
            AvTransDocument avDoc = this.parser.createGetDocument(elements);
            // The request built from the converted map is turned into a JDOM document by the
            // helper.
            return helper.convert(avDoc);
        }
        catch (ParseException pex) {
            throw new ApplicationException(pex);
        }
    }

    public AvTransDocument createGetDocument(Map elements) {
        if (this.parser == null) {
            throw new RuntimeException("could not get parser");
        }
        return this.parser.createGetDocument(elements);
    }

    public Map parseGetResponse(AvTransDocument avTransXML, Map localizedOptionMap) throws ApplicationException {
        Map params = new HashMap();
        try {
            if (this.parser == null) {
                // This is thrown unwrapped, since only AvTransParserException is turned into
                // ApplicationException.
                throw new RuntimeException("could not get parser");
            }
            params = this.parser.parseGetResponse(avTransXML, localizedOptionMap);
        }
        catch (AvTransParserException ex) {
            throw new ApplicationException(ex);
        }
        return params;
    }
}
