package com.valtarex.plugin.common.utils;

import java.io.IOException;
import java.util.logging.Logger;

public class MetaDataUtil {

	private static Logger logger = LoggerUtil.getLogger();

	// ============================================================
	// Methods
	// ============================================================
    /*
	    Check if a conversion is required based on the data type of the form field and return the value 
	*/
	public String getMetaData(String parameterName, String dataType) throws IOException {
	
	    String retVal = null;
		
        if(!conversionRequired(parameterName, dataType)) {
            PropertiesUtil dsviewProps = PropertiesUtil.getInstance();
            String propertyDataType = dsviewProps.getProperty(parameterName);
            retVal = propertyDataType;
        }
			
	    return retVal;
	}

	
    /*
        Return the metadata info
    */
    public String getMetaData(String parameterName) throws IOException {

        String retVal = null;
        
        if(!conversionRequired(parameterName, "String")) {
            PropertiesUtil dsviewProps = PropertiesUtil.getInstance();
            String propertyDataType = dsviewProps.getProperty(parameterName);
            retVal = propertyDataType;
        }
            
        return retVal;
    }
	
	/*
	    Check if a conversion is required based on the data type of the form field 
	*/
	public boolean conversionRequired(String parameterName, String dataType) throws IOException {
		PropertiesUtil dsviewProps = PropertiesUtil.getInstance();
		String propertyDataType = dsviewProps.getProperty(parameterName);
		if (propertyDataType == null) {
			return Boolean.TRUE;
		} else {
			return propertyDataType.trim().equalsIgnoreCase(dataType);
		}
	}


}
