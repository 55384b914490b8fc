/*
 * Contract for an action document whose path, payload and global error are JDOM elements, while
 * type, session and source are plain strings. hasGlobalError lets callers test for an error
 * without fetching the element.
 */
package com.valtarex.plugin.utils.parser.intf;

import org.jdom.Element;

public interface ActionDocumentIntf {
    public void setActionPath(Element actionPath);

    public Element getActionPath();

    public void setActionType(String actionType);

    public String getActionType();

    public void setSession(String session);

    public String getSession();

    public void setSource(String source);

    public String getSource();

    public void setPayload(Element payload);

    public Element getPayload();

    public void setGlobalError(Element globalError);

    public Element getGlobalError();

    public boolean hasGlobalError();
}
