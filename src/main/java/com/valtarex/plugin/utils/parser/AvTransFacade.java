/*
 * Runs one request and response round trip with an appliance and turns the answer into a map. The
 * exchangeDocument overloads narrow down to the six-argument form. That form builds the request
 * through the "avtrans" AvTransProcessor and sends it with ApplianceSession under the given
 * timeout. AvTransDocumentHelper reads the reply into an AvTransDocument, and the processor then
 * parses it into a map. The checked failures of building, exchanging and reading are rethrown as
 * DSViewException, except in createAvTransDocument, which throws a RuntimeException instead.
 */
package com.valtarex.plugin.utils.parser;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.plugin.common.exception.application.ApplicationException;
import com.valtarex.plugin.common.session.ApplianceSession;
import com.valtarex.plugin.common.ssl.TimeoutException;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.utils.parser.exception.ParseException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.jdom.Document;

/**
 * Exchanges avtrans documents with an appliance: builds the request from a path, an
 * action and a payload map, sends it through the ApplianceSession and reads the
 * response into a map.
 */
public class AvTransFacade {
    private static Logger logger = LoggerUtil.getLogger();
    /**
     * Created on the first getInstance call and returned on every later call; the private
     * constructor leaves getInstance as the only way to obtain it.
     */
    private static AvTransFacade singleton = null;

    private AvTransFacade() {
    }

    public static AvTransFacade getInstance() {
        if (singleton == null) {
            singleton = new AvTransFacade();
        }
        return singleton;
    }

    public Map exchangeDocument(Map applianceMap, String path, String action, int timeout) throws DSViewException {
        // Passes an empty HashMap rather than null, so the request always has a payload map.
        return exchangeDocument(applianceMap, path, action, new HashMap(), timeout);
    }

    public Map exchangeDocument(Map applianceMap, String path, String action, Map payload, int timeout)
            throws DSViewException {
        // Wraps the single path under "path", which the six-argument form and the error messages
        // read back.
        Map paths = new HashMap();
        paths.put("path", path);
        Map options = new HashMap();
        // The options map handed to response parsing starts with the appliance's "AvctType".
        options.put("AvctType", applianceMap.get("AvctType"));
        return exchangeDocument(applianceMap, paths, action, payload, timeout, options);
    }

    /**
     * @param paths "path" and, optionally, "pathvar" (a List or a String)
     * @param options filled with the options of the response's parameters
     * @return the response's payload; "newCardId" when the appliance answered for another path;
     *         a root error as "com.valtarex.gsp.global.error"
     */
    public Map exchangeDocument(Map applianceMap, Map paths, String action, Map payload, int timeout, Map options)
            throws DSViewException {
        AvTransDocument response = getAvTransDocument(applianceMap, paths, action, payload, timeout);
        Map map = getMapFromAvTransDocument(response, options);
        // If "path" was "x" and the response names "y", the map gets "newCardId"="y". If the
        // response names "x", or no new path, nothing is added.
        if (response.getNewPath() != null && !response.getNewPath().equals(paths.get("path"))) {
            map.put("newCardId", response.getNewPath());
        }
        return map;
    }

    public AvTransDocument getAvTransDocument(Map applianceMap, Map paths, String action, Map payload, int timeout)
            throws DSViewException {
        // Built once so that each build, exchange or read error message names the action, the path
        // and the appliance's "AvctAddress".
        String what = action + " " + paths.get("path") + " on " + applianceMap.get("AvctAddress");
        Document request;
        try {
            request = createDocument(paths, action, payload);
        } catch (ApplicationException ex) {
            throw new DSViewException("cannot build the request " + what, ex);
        }
        Document response;
        try {
            // IOException and TimeoutException are caught separately so the message says which one
            // stopped the exchange.
            response = ApplianceSession.getInstance().exchangeDocument(applianceMap, request, timeout);
        } catch (IOException ex) {
            throw new DSViewException("error exchanging " + what, ex);
        } catch (TimeoutException ex) {
            throw new DSViewException("timeout exchanging " + what, ex);
        }
        try {
            // The helper's generic result is cast to AvTransDocument.
            return (AvTransDocument) new AvTransDocumentHelper().convert(response);
        } catch (ParseException ex) {
            throw new DSViewException("cannot read the response to " + what, ex);
        }
    }

    public Map getMapFromAvTransDocument(AvTransDocument document, Map options) throws DSViewException {
        try {
            // The "avtrans" processor is looked up on each call. Its ApplicationException becomes
            // a DSViewException whose message carries no action or address.
            return AvTransProcessor.getInstance("avtrans").parseGetResponse(document, options);
        } catch (ApplicationException ex) {
            throw new DSViewException("cannot read the response", ex);
        }
    }

    /**
     * @return a request without session id; ApplianceSession sets it
     */
    public Document createAvTransDocument(Map paths, String action, Map payload) {
        try {
            return createDocument(paths, action, payload);
        } catch (ApplicationException ex) {
            throw new RuntimeException("cannot build the request " + action + " " + paths.get("path"), ex);
        }
    }

    /**
     * @return the map of a response read from a file (tests without an appliance)
     */
    public Map getResponseFromFile(String fileName) throws DSViewException {
        try {
            AvTransDocument document = (AvTransDocument) new AvTransDocumentHelper().convert(new File(fileName));
            // Parses with a fresh empty options map, so no "AvctType" reaches the processor.
            return getMapFromAvTransDocument(document, new HashMap());
        } catch (ParseException ex) {
            throw new DSViewException("error reading file " + fileName, ex);
        }
    }

    private Document createDocument(Map paths, String action, Map payload) throws ApplicationException {
        Map elements = new HashMap();
        elements.put("paths", paths);
        elements.put("payload", payload);
        elements.put("action", action);
        // Every request built here gets an empty session string and the fixed source "dsview".
        elements.put("session", "");
        elements.put("source", "dsview");
        logger.fine("request " + action + " " + paths);
        return AvTransProcessor.getInstance("avtrans").createDocument(elements);
    }
}
