/*
 * Acts as a dynamic-proxy handler: each call is forwarded to the wrapped target and its elapsed
 * milliseconds are logged, except for getOperationalStatus. The logger is a child of the
 * LoggerUtil logger, named by the target's simple class name.
 */
package com.valtarex.plugin.common.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Logs the time taken by each method invoked on the target.
 *
 */
public class TimerInvocationHandler implements InvocationHandler {
	private Object target;
	private Logger logger;

	public TimerInvocationHandler(Object target){
		this.target=target;
		// Strips the package, so a.b.Foo becomes Foo; a name without a dot is kept whole.
		String cls = target.getClass().getName();
		int idx = cls.lastIndexOf(".");
		if(idx>=0){
			cls=cls.substring(idx+1);
		}
		logger=Logger.getLogger(LoggerUtil.getLogger().getName()+"."+cls);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		long startTime=System.currentTimeMillis();
		try {
			return method.invoke(target, args);
		}
		catch (InvocationTargetException ex) {
			// Unwrapping lets proxy callers see the target's own exception rather than the
			// reflection wrapper.
			throw ex.getCause();
		}
		finally {
			long endTime = System.currentTimeMillis();
			String cls = method.getDeclaringClass().getName();
			int idx = cls.lastIndexOf(".");
			if(idx>=0){
				cls=cls.substring(idx+1);
			}
			if(!"getOperationalStatus".equals(method.getName())){
				String typeAndIpOfAppliace=getApplianceIpAndTypeFromArgs(args);
				if(typeAndIpOfAppliace==null){
					logger.info("time to execute '"+cls+"."+method.getName()+"' method - "+(endTime-startTime));
				} else {
					// For example, 2500 ms logs as 2500 (millisec) or 2.5 (sec).
					logger.info("time to execute '"+cls+"."+method.getName()+"' method - "+(endTime-startTime)+" (millisec) or "+((endTime-startTime)/1000.0)+" (sec) for "+typeAndIpOfAppliace);
				}
			}
		}
	}

	public Object getTarget() {
		return target;
	}

	private String getApplianceIpAndTypeFromArgs(Object[] args){
		String ipAndType=null;
		if(args!=null && args.length>0){
			for(int i=0; i<args.length; i++){
				// Only the first Map argument whose AvctAddress and AvctType values are strings is
				// used; absent keys show as null. A failing cast is swallowed and the search moves
				// on to the next argument.
				if(args[i] instanceof Map){
					try{
						Map map=(Map)args[i];
						String address=(String)map.get("AvctAddress");
						String type=(String)map.get("AvctType");
						ipAndType=" Appliance IP:"+address+" Appliance Type: "+type+" ";
						return ipAndType;
					} catch(Throwable e){
						//do nothing, not an appliance path type
					}
				}
			}
		}
		return ipAndType;
	}
}
