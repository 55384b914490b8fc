/*
 * Holds the parts of one avtrans document as plain fields. Each field is null until its setter is
 * called, and nothing stored is checked. AvTransParser.createGetDocument fills the request side:
 * path element, action, session, source and payload. AvTransParser.parseGetResponse and
 * AvTransFacade read the payload, global error and new path of a response.
 */
package com.valtarex.plugin.utils.parser;

import com.valtarex.plugin.utils.parser.intf.ActionDocumentIntf;

import org.jdom.Element;

/**
 * The parts of an avtrans document: the request DSView writes, or the response of
 * the appliance as read by AvTransDocumentHelper.
 */
public class AvTransDocument implements ActionDocumentIntf {
    /**
     * Set from the "paths" element that AvTransParser.createGetDocument receives.
     */
    private Element actionPath;
    private String actionType;
    private String session;
    private String source;
    /**
     * AvTransParser.parseGetResponse turns this element into the result map through
     * AvTransDocumentHelper.
     */
    private Element payload;
    /**
     * Null means the response had no root error, and hasGlobalError is derived from exactly that.
     */
    private Element globalError;
    private Element identity;
    private String version;
    private String newPath;

    public void setActionPath(Element actionPath) {
        this.actionPath = actionPath;
    }

    public Element getActionPath() {
        return this.actionPath;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getActionType() {
        return this.actionType;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getSession() {
        return this.session;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return this.source;
    }

    public void setPayload(Element payload) {
        this.payload = payload;
    }

    public Element getPayload() {
        return this.payload;
    }

    public void setGlobalError(Element globalError) {
        this.globalError = globalError;
    }

    public Element getGlobalError() {
        return this.globalError;
    }

    /**
     * AvTransParser.parseGetResponse adds the global error list and warning flag to its map only
     * when this returns true.
     */
    public boolean hasGlobalError() {
        return this.globalError != null;
    }

    public void setIdentity(Element identity) {
        this.identity = identity;
    }

    public Element getIdentity() {
        return this.identity;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** @param newPath the path the response is for */
    public void setNewPath(String newPath) {
        this.newPath = newPath;
    }

    /**
     * AvTransFacade.exchangeDocument compares this with the requested "path". It adds the value as
     * "newCardId" only when it is non-null and different.
     */
    public String getNewPath() {
        return this.newPath;
    }
}
