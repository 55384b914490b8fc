/*
 * Callback that adds content for a reflected field to a JDOM element.
 */
package com.valtarex.plugin.utils.parser.intf;

import java.lang.reflect.Field;

import org.jdom.Element;

public interface DocumentTypeHandler {
    public void addContent(Element element, Field field);
}
