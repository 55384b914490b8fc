/*
 * Routes parser document requests either to AvTransFacade.exchangeDocument or, when the static
 * stub flag is on, to in-memory maps. Real calls build a path map from a path and an optional key
 * list, send a payload with a fixed 120-second timeout and return whatever map the facade gives
 * back. Stub calls read and change the shared static maps stub_values, stub_options and
 * stub_detailsPages, which the static initializer fills and the reset methods replace. All state
 * is static, so enableStub and the reset methods affect every caller at once.
 */
package com.valtarex.plugin.common.controller;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.plugin.common.utils.Utils;
import com.valtarex.plugin.utils.parser.AvTransFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Entry point to the parser document exchange, with an optional in-memory stub.
 */
public class ParserGateway {

    /**
     * 120 * 1000 = 120000 milliseconds, two minutes, used by every facade call in this class.
     */
    private static final int EXCHANGE_DOCUMENT_TIMEOUT = 120 * 1000;
    // stubs
    private static boolean stub = false;
    /**
     * These initial maps are replaced by the reset calls in the static block before any method can
     * be called.
     */
    private static Map stub_values = new HashMap();
    private static Map stub_options = new HashMap();
    private static Set<String> stub_detailsPages = new HashSet<String>();

    static {
        // Order matters: resetStubOptions replaces stub_options with a new map and resetStubTables
        // then adds the hosts table to it; the other way round the hosts table would be lost. For
        // the same reason a later public call to resetStubOptions drops the hosts table.
        resetStubValues();
        resetStubOptions();
        resetStubTables();
        resetStubDetailsPages();
    }
    
    public static void enableStub(boolean enable) {
        ParserGateway.stub = enable;
    }

    /**
     * Example: keys ["a"] and path "x" give {pathvar=[a], path=x}; a null or empty key list gives
     * only {path=x}.
     */
    private static Map createPaths(List keyValues, String path) {
        Map paths = new HashMap();
        if (keyValues != null && !keyValues.isEmpty()) {
            paths.put("pathvar", keyValues);
        }
        paths.put("path", path);
        return paths;
    }

    public static Map getValues(Map unitMap, String path, List keyValues, Map options, Map payload) throws DSViewException{
     
        if (ParserGateway.stub) {
            // The stub sees only the first key, cast to String, or null when the list is null or
            // empty.
            return getValuesStub(unitMap, path, keyValues == null || keyValues.isEmpty() ? null : (String)keyValues.get(0), options);

        } else {
            return getValuesImplementation(unitMap, path, keyValues, options, payload);
        }
    }

    private static Map getValuesStub(Map unitMap, String path, String keyValue, Map options) {
        // On a details page a null key means adding a row, so a fresh empty map leaves the form
        // blank; a key overwrites hostname in the shared stub_values, which later calls on any
        // path then return.
        if (stub_detailsPages.contains(path)) {
            Utils.logger.fine("on a details page.");
            if (keyValue == null) {
                Utils.logger.fine("adding. leaving all fields blank.");
                return new HashMap();
            } else {
                stub_values.put("hostname", keyValue);
            }
        }
        // The live shared map is returned, not a copy, so caller changes to it alter the stub
        // state.
        return stub_values;
    }

    private static Map getValuesImplementation(Map unitMap, String path, List keyValues, Map options, Map payload) throws DSViewException {
        int timeout = ParserGateway.EXCHANGE_DOCUMENT_TIMEOUT;
        String action = "get";
        Map values = new HashMap();
        AvTransFacade facade = AvTransFacade.getInstance();
        Map paths = ParserGateway.createPaths(keyValues, path);
        try {
            Utils.logger.fine("paths = [" + paths + "]");
            values = facade.exchangeDocument(unitMap, paths, action, payload, timeout, options);
        } catch (DSViewException e) {
            Utils.logger.fine("caught DSViewException: " + e.getMessage());
            // The exception is logged and printed, then rethrown unchanged to the caller.
            e.printStackTrace();
            throw e;
        }
        Utils.logger.fine("values = [" + values + "]");
        Utils.logger.fine("options = [" + options + "]");
        return values;
    }

    public static Map setValuesStub(Map unitMap, String path, List keyValues, Map values){
        Utils.logger.fine("setValuesStub()");
        Utils.logger.fine("values = [" + values + "]");
        if (stub_detailsPages.contains(path)) {
            Utils.logger.fine("on a details page.");
            // Only a null key list counts as adding here; an empty list skips the hosts row but
            // still copies the values below.
            if (keyValues == null) {
                Map rows = (Map)stub_options.get("hosts");
                Utils.logger.fine("adding.");
                // The new row is keyed by hostname and has the same shape as the seeded rows:
                // hostname, ip address, alias; the hosts table must exist in stub_options.
                rows.put(values.get("hostname"), 
                         Arrays.asList( 
                                        (String)values.get("hostname"),
                                        (String)values.get("ipaddress"), 
                                        (String)values.get("alias") ));
            }
        }
        {
            String fieldName;
            // Every value is cast to String when copied into stub_values, so the values given here
            // must be strings.
            for (Iterator it = values.keySet().iterator(); it.hasNext();) {
                fieldName = (String)it.next();
                stub_values.put(fieldName, (String)values.get(fieldName));
            }
        }
        // Always null, so stub saves report no errors through actionOnFields.
        return null;
    }
    
    public static Map actionOnFields(Map unitMap, String path, List keyValues, Map values, String action, Map options) throws DSViewException{
    
        int timeout = ParserGateway.EXCHANGE_DOCUMENT_TIMEOUT;
        Map errorMap = new HashMap();
        AvTransFacade facade = AvTransFacade.getInstance();
        Map paths = ParserGateway.createPaths(keyValues, path);
       
        // The field values are sent as the payload unchanged.
        Map payload = values;
        
        if (ParserGateway.stub) {
            // Only "save" is simulated; any other action, such as "integrity", gets an empty map
            // and changes nothing.
            if ("save".equals(action)) {
                return ParserGateway.setValuesStub(unitMap, path, keyValues, values);
                
            } else {
                Utils.logger.fine("action ["+action+"] on fields is not stubbed!");
                return errorMap;
            }
        } else {
            Utils.logger.fine("paths = [" + paths + "]");
            errorMap = facade.exchangeDocument(unitMap, paths, action, payload, timeout, options);            
            Utils.logger.fine("errorMap = [" + errorMap + "]");
            return errorMap;
        }
    }
    
    /**
     * Rows are removed from the named stub table by key and unknown keys are ignored; a missing
     * table is only logged, and the result is always an empty map.
     */
    public static Map deleteRowsStub(Map unitMap, String path, String tableName, Set rows){
        Iterator it = rows.iterator();
        String row;
        Map table = (Map)stub_options.get(tableName);
        Map retval = new HashMap();
        if (table == null) {
            Utils.logger.fine("table not found in stub_options!");
            return retval;
        }
        while (it.hasNext()) {
            row = (String)it.next();
            table.remove(row);
        }
        return retval;
    }

    public static Map actionOnRows(Map unitMap, String path, String tableName, Set rows, String action, Map option, List pathVars, List hidden) throws DSViewException{
        int timeout = ParserGateway.EXCHANGE_DOCUMENT_TIMEOUT;
        AvTransFacade facade = AvTransFacade.getInstance();
        Map payload = new HashMap();

        // rows must not be null in either mode, since its iterator is taken before the stub check.
        Iterator it = rows.iterator();
        String row;
        List rowsList = new ArrayList();
        Map errorMap = new HashMap();

        if (ParserGateway.stub) {
            if ("del".equals(action)) {
                return deleteRowsStub(unitMap, path, tableName, rows);
            } else {
                Utils.logger.fine("action ["+action+"] on rows is not stubbed!");
                return errorMap;
            }
        }

        // Row keys are copied in the set's iteration order into a list sent under the table name.
        while (it.hasNext()) {
            row = (String)it.next();
            Utils.logger.fine(" row: "+row+" ");
            rowsList.add(row);
        }
        payload.put(tableName, rowsList);

        if (hidden != null) {
            // Hidden entries travel in the same payload under a fixed key.
            payload.put("com.valtarex.hidden", hidden);
        }

        // The path variables come from pathVars, not from the rows.
        Map paths = ParserGateway.createPaths(pathVars, path);
        errorMap = facade.exchangeDocument(unitMap, paths, action, payload, timeout, option);

        Utils.logger.fine("errorMap = [" + errorMap + "]");
        return errorMap;
    }
    
    public static Map getOptions(Map unitMap, String path) {
        
        if (ParserGateway.stub) {
            return getOptionsStub(unitMap, path);
        } else {
            return getOptionsImplementation(unitMap, path);
        }
    }
    
    private static Map getOptionsStub(Map unitMap, String path) {
        
        // Returns the live shared options map, holding the status combo and the hosts table.
        return ParserGateway.stub_options;
    }

    private static Map getOptionsImplementation(Map unitMap, String path) {
        int timeout = ParserGateway.EXCHANGE_DOCUMENT_TIMEOUT;
        String action = "getOptions";
        Map options = new HashMap();
        AvTransFacade facade = AvTransFacade.getInstance();
        Utils.logger.fine("options = [" + options + "]");
        return options;
    }

    /**
     * Public, so callers can restore the default field values after stub saves; it swaps in a new
     * map rather than clearing the old one, so maps handed out earlier keep their contents.
     */
    public static void resetStubValues() {
        ParserGateway.stub_values = new HashMap();
        ParserGateway.stub_values.put("interface", "eth0");
        ParserGateway.stub_values.put("status", "enabled");
        ParserGateway.stub_values.put("method", "static");
        ParserGateway.stub_values.put("method6", "stateless");
        ParserGateway.stub_values.put("address", "1.1.1.1");
        ParserGateway.stub_values.put("address6", "6.6.6.6");
        ParserGateway.stub_values.put("mask", "255.255.252.0");
        ParserGateway.stub_values.put("mask6", "255.255.252.0");
        ParserGateway.stub_values.put("associateWithMac", "true");
        ParserGateway.stub_values.put("macaddress", "MM:AA:CC:11:22:33");
    // tables
        ParserGateway.stub_values.put("hostname", "myhostname"); // hosts.details
        ParserGateway.stub_values.put("ipaddress", "9.9.9.9"); // hosts.details
        ParserGateway.stub_values.put("alias", ""); // hosts.details
    }

    /**
     * Each row maps a hostname to a list of hostname, address and alias, the shape setValuesStub
     * adds.
     */
    private static void resetStubTables() {
        HashMap rows;
        rows = new HashMap();
        rows.put("hosta.example", Arrays.asList("hosta.example", "172.26.29.128", ""));
        rows.put("hostb.example", Arrays.asList("hostb.example", "172.26.29.127", ""));
        ParserGateway.stub_options.put("hosts", rows);

    }

    public static void resetStubOptions() {
        Map oneCombo;
        ParserGateway.stub_options = new HashMap();
        oneCombo = new HashMap();
        // Each combo entry maps a choice to itself.
        oneCombo.put("yes", "yes");
        oneCombo.put("no", "no");
        ParserGateway.stub_options.put("status", oneCombo);
    }
    private static void resetStubDetailsPages() {
        ParserGateway.stub_detailsPages = new HashSet<String>();
        // Only this path is treated as a details page by the stub get and save.
        ParserGateway.stub_detailsPages.add("units.applianceSettings.network.hosts.details");
    }
}
