/*
 * Drives a configuration-integrity card: populateCard fills the form fields option, trustedMD5,
 * md5Checksum and validationResult from a parser "get" on units.overview.configIntegrity, and
 * executeExecute sends the submitted form fields through ParserGateway with the "integrity"
 * action. The map that action returns serves both as the error report and as the new field values
 * written back to the form. After a successful action the populate flag is cleared, so a later
 * populateCard on the same instance returns at once and leaves the values just written in place.
 */
package com.valtarex.plugin.common.controller;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.DeckController;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.plugin.common.LocalizationHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.common.utils.Utils;
import com.valtarex.plugin.utils.parser.Text;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigIntegrityController extends DeckController {
	private static Logger logger = LoggerUtil.getLogger();
	/**
	 * Starts true and is set false only after a successful executeExecute; nothing shown sets it
	 * back, so from then on populateCard does nothing for this controller instance.
	 */
	private boolean populate = true;
	
	public ConfigIntegrityController() {
		logger.info("ConfigIntegrityController");
	}
	
	public void populateCard() {
		if (populate == false) {
			return;
		}
		ControllerData cd = getControllerData();
		cd.getCardId();
		FormData fd = cd.getCardForm();
		Map unitMap = cd.getControllerEntityMap();
		// Defaults to the immutable empty map so that, if the exchange fails, the four
		// setPropertyValue calls below store null values instead of failing on a missing map.
		Map values = Collections.EMPTY_MAP;
		List pathVars = null;
		Map options = new HashMap();
		
		
		//start constructing page
		logger.info("EXECUTING populateCard for configIntegrity");
		// The field names are passed as the key list; ParserGateway.createPaths places a non-empty
		// list under "pathvar" next to the path.
		pathVars = new LinkedList();
		pathVars.add("trustedMD5");
		pathVars.add("option");
		pathVars.add("md5Checksum");
		pathVars.add("validationResult");
		
		try {
			// The same options map is passed as both the options and the payload argument.
			values = ParserGateway.getValues(unitMap, "units.overview.configIntegrity", pathVars, options, options);
		} catch (Throwable ex) {
                    logger.log(Level.SEVERE, "error exchanging document: " + ex.getMessage());
                    cd.addError(null, StandardController.getStringFromResources("error.generic"));
		}
  		                    
  		fd.setPropertyValue("option", (String) values.get("option"));

  		fd.setPropertyValue("trustedMD5", (String) values.get("trustedMD5"));

  		fd.setPropertyValue("md5Checksum", (String) values.get("md5Checksum"));

  		fd.setPropertyValue("validationResult", (String) values.get("validationResult"));
	}
	
	public void executeExecute() {
		logger.info("EXECUTING execute execute command");
		ControllerData cd = getControllerData();
		FormData fd = cd.getCardForm();
		Map values = new HashMap();
		String errorMsg = null;
		Map unitMap = cd.getControllerEntityMap();
		List keyValues = cd.getTargetResourceList();
		Map errorMap = Collections.EMPTY_MAP;
		Map options = new HashMap();
		List valueList;
		// Set only when the first value of the option field equals "md5-validate"; it turns on the
		// checksum length check and the write-back of md5Checksum and validationResult.
		Boolean md5Validate = false;
		Boolean haserror = false;
		
		logger.info("EXECUTING executeExecute");
		valueList = fd.getPropertyValues("option");
	    if (valueList != null && !valueList.isEmpty()) { 
	    	if ("md5-validate".equals(valueList.get(0))) {
	    		md5Validate = true;
	    	}
	    	
	    	Iterator iter = fd.getPropertyNames().iterator();
	        while(iter.hasNext()) {
	        	String fieldName = (String) iter.next();
	        	String fieldValue;
	        
	        	// A field with no value is sent as an empty string, so every form property reaches
	        	// the values map unless it fails the length check.
	        	valueList = fd.getPropertyValues(fieldName);
	        	if (valueList != null && !valueList.isEmpty()) {
	        		fieldValue = (String)valueList.get(0);
	        	}
	        	else {	
        			fieldValue = "";
	        	}
	        	
	        	// Only md5Checksum is length-checked, and only in validate mode: a 51-character
	        	// checksum with option md5-validate records a field error and is left out of
	        	// values, while with any other option the same text passes.
	        	if ((fieldValue.length() > 50) && (md5Validate == true) && ("md5Checksum".equals(fieldName))) {
	        		cd.addError(fieldName, LocalizationHelper.getInstance().loadKeyFromNNMProperty("error.exceeded.max-size"));
	        		haserror = true;
	        	}
	        	else {
	        		values.put(fieldName, fieldValue);
	        		// log the input values of the web page
	        		Utils.logger.fine("fill form name=[" + fieldName + "] value=[" + fieldValue + "]");
	        	}
	        		
	        }
	        // Returning here means no exchange happens when the checksum was rejected; the loop
	        // still runs to the end first.
	        if(haserror) return;
	        try {
		    	errorMap = ParserGateway.actionOnFields(unitMap, "units.overview.configIntegrity", keyValues, values, "integrity", options);
			} catch (Throwable ex) {
	            logger.log(Level.SEVERE, "error exchanging document: " + ex.getMessage());
	            cd.addError(null, StandardController.getStringFromResources("error.generic"));
	            return;
			}
	    	
          	// A null global message is taken as success; otherwise the label key of the Text
          	// stored under error/httpsError, when non-empty, is localized and shown in place of
          	// the global message.
          	String globalErrorMsg = StandardController.getGlobalErrorMessages(errorMap);

          	if (globalErrorMsg != null) {
	    		if ((errorMap != null) && (errorMap.get("error") != null)) {
	    			Map retErrors = (Map) errorMap.get("error");
	    			Text text = (Text) retErrors.get("httpsError");
	    			errorMsg = text.getLabel_key();
	                if ((errorMsg != null) && (0 != errorMsg.compareTo(""))) {
	                	cd.addError(null, LocalizationHelper.getInstance().loadKeyFromNNMProperty(errorMsg));
	                }
	                else {
	                	cd.addError(null, globalErrorMsg);
	                }
	    		}
	    		else {
	    			cd.addError(null, globalErrorMsg);
	    		}
          	}
          	
          	if (globalErrorMsg == null) {
          		//save data
          		
          		fd.setPropertyValue("option", (String) errorMap.get("option"));
                
          		fd.setPropertyValue("trustedMD5", (String) errorMap.get("trustedMD5"));
          		
          		if (md5Validate == true) {
              		fd.setPropertyValue("md5Checksum", (String) errorMap.get("md5Checksum"));
 
              		fd.setPropertyValue("validationResult", (String) errorMap.get("validationResult"));              		
          		}
          		
          		// Keeps the next populateCard from overwriting these results with a fresh get.
          		populate = false; 
          	}
            return;
	    }
	    else {
	    	// Reached when the option field is missing or empty; nothing is sent.
	    	cd.addError(null, LocalizationHelper.getInstance().loadKeyFromNNMProperty("error.empty"));
	    	return;
	    }
	}

}
