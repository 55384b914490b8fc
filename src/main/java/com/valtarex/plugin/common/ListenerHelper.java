/*
 * Holds the one shared event handler and server handler, with the instance created on the first
 * getInstance call. The listeners fetch their handlers here, so the handlers must be set before
 * notifications arrive or the getters return null.
 */
package com.valtarex.plugin.common;

public class ListenerHelper {
	
	private NmmEventHandlerInterface m_eventHandler;
	private NmmServerHandlerInterface m_serverHandler;
	private static ListenerHelper instance;
	
	private ListenerHelper(){
	}
	
	public static ListenerHelper getInstance(){
		if(instance == null){
			instance = new ListenerHelper();
		}
		return instance;
	}
	
	public void setNmmEventHandler(NmmEventHandlerInterface eventHandler){
		m_eventHandler = eventHandler;
	}
	
	public NmmEventHandlerInterface getNmmEventHandler(){
		return m_eventHandler;
	}
	
	public void setNmmServerHandler(NmmServerHandlerInterface serverHandler){
		m_serverHandler = serverHandler;
	}
	
	public NmmServerHandlerInterface getNmmServerHandler(){
		return m_serverHandler;
	}
	
}
