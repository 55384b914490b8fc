/*
 * Command-line entry point that calls init, run and end in that order on a fresh instance; init
 * and end have empty bodies. run fetches the avtrans processor instance and builds a document
 * helper and empty maps, and any exception raised there is reported only by printing its message
 * to standard output.
 */
package com.valtarex.plugin.utils.parser;

import java.util.HashMap;
import java.util.Map;

public class TryParser {
    public static void main(String[] args) {
        TryParser cmd = new TryParser();
        cmd.init();
        cmd.run(args);
        cmd.end();
    }

    public void init() {
    }

    private void end() {
    }

    public void run(String[] args) {
        try {
            String outputFileNames = "/home/someuser/avtrans.xml";
            AvTransProcessor avTransProcessor = AvTransProcessor.getInstance("avtrans");
            HashMap<String, Map<String, HashMap<String, String>>> requestMap = new HashMap<String, Map<String, HashMap<String, String>>>();
            AvTransDocumentHelper avTransDocumentHelper = new AvTransDocumentHelper();
            HashMap<String, String> paths = new HashMap<String, String>(5);
        }
        catch (Exception e) {
            // The exception is not rethrown, so main returns normally even when run fails.
            System.out.println("Parsing Exception " + e.getMessage());
        }
    }
}
