package com.valtarex.plugin.utils.parser;

import com.valtarex.plugin.utils.parser.exception.AvTransParserException;
import com.valtarex.plugin.utils.parser.exception.ParseException;
import com.valtarex.plugin.utils.parser.intf.ParserIntf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Builds avtrans requests and reads avtrans responses into maps.
 */
public class AvTransParser implements ParserIntf {

    /** Key of the global errors (a List of Text) in a response map. */
    private static final String GLOBAL_ERROR = "com.valtarex.gsp.global.error";

    /** Key of the flag (Boolean) telling that the global errors are only warnings. */
    private static final String GLOBAL_IS_WARNING = "com.valtarex.gsp.global.isWarning";

    public AvTransParser() {
    }

    /**
     * @param elements "paths" and "payload" as elements, "action", "session" and "source" as strings
     */
    public AvTransDocument createGetDocument(Map elements) {
        AvTransDocument avDoc = new AvTransDocument();
        avDoc.setActionPath((Element) elements.get("paths"));
        avDoc.setPayload((Element) elements.get("payload"));
        avDoc.setActionType((String) elements.get("action"));
        avDoc.setSession((String) elements.get("session"));
        avDoc.setSource((String) elements.get("source"));
        return avDoc;
    }

    /**
     * Reads the payload of a response into a map; the root error of the response, if any,
     * becomes GLOBAL_ERROR (its own message and those of the errors it holds) and
     * GLOBAL_IS_WARNING (its attribute warning="true").
     */
    public Map parseGetResponse(AvTransDocument avTransXML, Map localizedOptionMap) throws AvTransParserException {
        Map map;
        try {
            map = new AvTransDocumentHelper().convert(avTransXML.getPayload(),
                    localizedOptionMap == null ? new HashMap() : localizedOptionMap);
        } catch (ParseException ex) {
            throw new AvTransParserException("cannot read the response payload", ex);
        } catch (RuntimeException ex) {
            throw new AvTransParserException("invalid response payload: " + ex.getMessage(), ex);
        }
        if (avTransXML.hasGlobalError()) {
            Element error = avTransXML.getGlobalError();
            List errors = new ArrayList();
            addErrorText(errors, error);
            for (Iterator i = error.getChildren("error").iterator(); i.hasNext();) {
                addErrorText(errors, (Element) i.next());
            }
            map.put(GLOBAL_ERROR, errors);
            map.put(GLOBAL_IS_WARNING, Boolean.valueOf("true".equals(error.getAttributeValue("warning"))));
        }
        return map;
    }

    private void addErrorText(List errors, Element error) {
        Text text = AvTransDocumentHelper.getErrorText(error);
        if (text != null) {
            errors.add(text);
        }
    }
}
