/*
 * Hands out one shared factory that builds parsers on request.
 */
package com.valtarex.plugin.utils.parser;

import com.valtarex.plugin.utils.parser.exception.ParserCreateException;
import com.valtarex.plugin.utils.parser.intf.ParserIntf;

public class ParserFactory {
    private static ParserFactory singleton = null;

    private ParserFactory() {
    }

    public static ParserFactory getInstance() {
        if (singleton == null) {
            singleton = new ParserFactory();
        }
        return singleton;
    }

    /**
     * The type argument is ignored, and each call returns a new AvTransParser.
     */
    public ParserIntf create(String parserType) throws ParserCreateException {
        return new AvTransParser();
    }
}
