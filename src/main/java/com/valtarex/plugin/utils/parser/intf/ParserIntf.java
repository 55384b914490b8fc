/*
 * Contract that builds an AvTransDocument from a map of elements and parses a response document
 * into a map, using a map of localized options.
 */
package com.valtarex.plugin.utils.parser.intf;

import com.valtarex.plugin.utils.parser.AvTransDocument;
import com.valtarex.plugin.utils.parser.exception.AvTransParserException;

import java.util.Map;

public interface ParserIntf {
    public AvTransDocument createGetDocument(Map elements);

    public Map parseGetResponse(AvTransDocument avTransXML, Map localizedOptionMap) throws AvTransParserException;
}
