/*
 * Contract for turning raw bytes, streams or files into action documents, turning an action
 * document or a reader into a JDOM Document, and serializing a Document to a string. Every method
 * signals failure with ParseException.
 */
package com.valtarex.plugin.utils.parser.intf;

import com.valtarex.plugin.utils.parser.exception.ParseException;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;

import org.jdom.Document;

public interface DocumentHelperIntf {
    public ActionDocumentIntf convert(byte[] data) throws ParseException;

    public ActionDocumentIntf convert(InputStream input) throws ParseException;

    public ActionDocumentIntf convert(File file) throws ParseException;

    public Document convert(ActionDocumentIntf actionDocument) throws ParseException;

    public String convertToString(Document document) throws ParseException;

    public Document convert(Reader reader) throws ParseException;
}
