/*
 * Resolves names to the public constant values visible on this class, including those inherited
 * from DSViewConstantsInterface. The name-to-value map is built by reflection on the first lookup,
 * and any key that maps to no non-null value is returned unchanged.
 */
package com.valtarex.plugin.common;

import com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class DSViewConstantsHelper implements DSViewConstantsInterface{

	private static Map<Object,Object> dsviewConstants = null; 
	
	public static boolean isDsviewConstantsMapPopulated(){
		if(dsviewConstants == null){
			// The map is assigned before it is filled, so later calls never rebuild it, even if it
			// stays empty.
			dsviewConstants = new HashMap<Object,Object>();
			DSViewConstantsHelper dsviewConstantsInstance = new DSViewConstantsHelper();
			Class<DSViewConstantsHelper> dsconstants = DSViewConstantsHelper.class;
			Field[] fields = dsconstants.getFields();
			for(Field f:fields){
				try {
					dsviewConstants.put(f.getName(), f.get(dsviewConstantsInstance));
				} catch (Exception e) {
					//ignore
				} 
				
			}
		}
		return (!dsviewConstants.isEmpty());
	}
	
	public static Object getDSViewConstantValue(Object key){
		if(isDsviewConstantsMapPopulated()){
			if(dsviewConstants.get(key) != null ){
				return dsviewConstants.get(key);
			}else{
				return key;
			}
		}else{
			return key;
		}
	}
	
	
}
