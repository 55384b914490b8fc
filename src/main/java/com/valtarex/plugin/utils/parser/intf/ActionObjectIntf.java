/*
 * Contract for an action object carrying path, type, session and source as strings and an untyped
 * payload, the plain-object counterpart of the element-based action document.
 */
package com.valtarex.plugin.utils.parser.intf;

public interface ActionObjectIntf {
    public void setActionPath(String actionPath);

    public String getActionPath();

    public void setActionType(String actionType);

    public String getActionType();

    public void setSession(String session);

    public String getSession();

    public void setSource(String source);

    public String getSource();

    public void setPayload(Object payload);

    public Object getPayload();
}
