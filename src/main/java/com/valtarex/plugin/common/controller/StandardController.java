/*
 * Connects a card form in the host UI to the parser gateway, reading device values into the form
 * and sending the user's edits back. populateCard fetches values and options for the current deck
 * through ParserGateway.getValues, fills FormData fields and option maps, and keeps hidden-field
 * lists in the user session. execute reads the form back and sends either the field values or the
 * selected table rows, with the control action, to the gateway. The instance fields values,
 * options and populate carry state between the two: once execute clears populate, later
 * populateCard calls reuse the stored response instead of querying again. Static helpers cover
 * topology update, discovery through a shared configuration that setBaseConfiguration must set
 * first, and extraction of global errors and warnings from a response map.
 */
package com.valtarex.plugin.common.controller;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContext;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.RepositoryService;
import com.valtarex.dsview.external.nmmapi.UtilityService;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.DeckController;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.plugin.common.BaseConfigManagement;
import com.valtarex.plugin.common.controller.controllers.SerialController;
import com.valtarex.plugin.common.controller.controllers.SerialPowerController;
import com.valtarex.plugin.common.utils.Utils;
import com.valtarex.plugin.utils.parser.MutiValuedList;
import com.valtarex.plugin.utils.parser.Text;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Generic controller that reads card values through the parser and sends
 * field or table row actions back through it.
 */

public class StandardController extends DeckController {
	
	/**
	 * Passed to ParserGateway.enableStub by the instance methods before each gateway call; the
	 * static getPath does not set it.
	 */
	private static final boolean ENABLE_STUB = false; 


    // member variables
    private boolean populate = true;
    /**
     * Option maps keyed by property name. populateCard stores its options here at the end,
     * actionOnFields creates an empty map when it is null, and actionOnRows replaces it with a new
     * map. When populate is false, populateCard starts from this map.
     */
    private Map options = null;
    /**
     * The last parser response. populateCard stores what it displayed, execute resets it to a new
     * map, and the action methods replace it with the gateway's result. It is read by populateCard
     * when populate is false, and by postPopulate and the two previous-firmware helpers.
     */
    private Map values = null;
    
    /**
     * Prompt classifications that execute sends as a MutiValuedList rather than as a single
     * string, including an empty list when the field has no values.
     */
    private static final Set MULTI_LIST_CLASSIFICATION = new HashSet();
    private static final Set SINGLE_CLASSIFICATION = new HashSet();  
    
    static {
    	  MULTI_LIST_CLASSIFICATION.add("multilist");
          MULTI_LIST_CLASSIFICATION.add("membership");
          MULTI_LIST_CLASSIFICATION.add("orderedmembership");
    };

    // Clues that we watch for
    private static final String CLUE_TOPOLOGY_CHANGE = "TOPOLOGY_CHANGE";
    /**
     * Matched as a substring of the response's clue string in postPopulate.
     */
    private static final String CLUE_DLS_LICENSE     = "DLS_LICENSE";

    /**
     * Shared by every instance and used by doDiscovery; it stays null until setBaseConfiguration
     * is called.
     */
    private static BaseConfigManagement baseConfiguration = null;
    
    public static void setBaseConfiguration( BaseConfigManagement baseConfig ){
        baseConfiguration = baseConfig;
    }

    /**
     * @return unique keyValue of the appliance that the user clicked in the tree. 
     * The unique keyValue will have been already provided to this controller in
     * the targetResourceList.  Note: it is permissible for this model not to be given
     * this unique keyValue, in which case null is returned.
     */
    
    protected String getKeyValue()
    {
        // Stays null when the target resource list is empty, which is how populateCard tells it is
        // not in a dialog.
        String retval = null;
    	    	
    	//get the ipaddress of the selected Device Topo object from TreeContext object controller data
    	ControllerData cd = getControllerData();
    	List targetResourceList = cd.getTargetResourceList();    	
        int actualTargetResourceListSize = targetResourceList.size();
    	
        //if the controller is a child under the device top node, the one last item in the list 
        //is the ip address value
    	if( actualTargetResourceListSize!=0 ) {    		
    		// Takes the last element, so a list ["unitA", "row7"] gives "row7".
    		retval = (String)targetResourceList.get(actualTargetResourceListSize-1);    		
    	}
        
        Utils.logger.fine("keyValue is [" + retval+ "]");
    	
        return retval;
    }

	/**
	 * @param path
	 * @param action 
	 * @param values
	 * @return Map
	 * 		errorMap - All the errors from both the parser and 
	 * 				   from the Valtarex appliance.  
	 */
	private Map test_actionOnFields(String path, String action, Map values) {
	    ControllerData cd = getControllerData();
	    Map unitMap = cd.getControllerEntityMap();
	    
	    String cardId = cd.getCardId();
	    List keyValues = cd.getTargetResourceList();
	    
	    ParserGateway.enableStub(StandardController.ENABLE_STUB);
	    Map errorMap = Collections.EMPTY_MAP;
	    
	    try {
	        errorMap = ParserGateway.actionOnFields(unitMap, path, keyValues, values, action, new HashMap<>());
	    } catch (DSViewException e) {
	        String errorKey = e.getMessageKey();
	        
	        if (errorKey != null) {
	            cd.addError(null, StandardController.getStringFromResources(errorKey));
	            
	            String s = (String)unitMap.get("AvctAddress");
	        } else {
	            cd.addError(null, StandardController.getStringFromResources("error.generic"));
	        }
	    }
	    
	    return errorMap;
	}
	
	/**
	 * @param action 
	 * @param values
	 * @return Map
	 * 		errorMap - All the errors from both the parser and 
	 * 				   from the Valtarex appliance.  
	 */
	private Map actionOnFields(String action, Map values) {
	    // Sends the card's field values to the gateway with the action and returns the gateway's
	    // map, or an immutable empty map if the gateway throws.
	    ControllerData cd = getControllerData();
	    Map unitMap = cd.getControllerEntityMap();
	    String cardId = cd.getCardId();
	    // Actions use the card id as the parser path, while getValues uses the deck id.
	    String path = cardId;
	    List keyValues = cd.getTargetResourceList();

	    ParserGateway.enableStub(StandardController.ENABLE_STUB);
	    
	    // Created only when missing, so options kept from the last populateCard are passed along
	    // with the field values.
	    if (options == null) {
	    	options = new HashMap();
	    }
	    
	    Map errorMap = Collections.EMPTY_MAP;
	    
	    try {
	        errorMap = ParserGateway.actionOnFields(unitMap, path, keyValues, values, action, options);
	    } catch (DSViewException e) {
	        String errorKey = e.getMessageKey();
	        
	        // A message key on the exception is localized and added as a card-level error; without
	        // one, the generic error text is used instead.
	        if (errorKey != null) {
	            cd.addError(null, StandardController.getStringFromResources(errorKey));
	            
	            String s = (String)unitMap.get("AvctAddress");
	        } else {
	            cd.addError(null, StandardController.getStringFromResources("error.generic"));
	        }
	    }

	    // Stored so that a following populateCard, with populate cleared by execute, shows this
	    // response.
	    this.values = errorMap;
	    
	    return errorMap;
	}

	/**
	 * @param action
	 * @param tableName
	 * @param rows
	 * @param hidden
	 * @return Map
	 * 		errorMap - All the errors from both the parser and 
	 * 				   from the Valtarex appliance.  
	 */
	private Map actionOnRows(String action, String tableName, Set rows, List hidden) {
	    // Sends the selected rows of one table, plus the hidden-field list, to the gateway and
	    // stores the result in the values field just as actionOnFields does.
	    ControllerData cd = getControllerData();
	    Map unitMap = cd.getControllerEntityMap();
	    String cardId = cd.getCardId();
	    String path = cardId;

	    // Each row action starts with fresh options, so options kept from the last populateCard
	    // are dropped here and are empty in any later populateCard that reuses them.
	    options = new HashMap();
	    
	    ParserGateway.enableStub(StandardController.ENABLE_STUB);
	    
	    List targetResourceList = cd.getTargetResourceList();
	    Map errorMap = Collections.EMPTY_MAP;
	    
	    try {
	    	errorMap = ParserGateway.actionOnRows(unitMap, path, tableName, rows, action, options, targetResourceList, hidden);
	    } catch (DSViewException e) {
	        String errorKey = e.getMessageKey();
	        
	        if (errorKey != null) {
	            cd.addError(null, StandardController.getStringFromResources(errorKey));
	            
	            String s = (String)unitMap.get("AvctAddress");
	        } else {
	            cd.addError(null, StandardController.getStringFromResources("error.generic"));
	        }
	    }

	    values = errorMap;
	    
	    return errorMap;
	}

	/**
	 * Gets the values of the current deck from the parser.
	 *  
	 * @param keyValue
	 * @param options
	 * @return Map
	 * 		values - Only the values from the Valtarex appliance.
	 */
    protected Map getValues(String keyValue, Map options)
    {
        // Builds the gateway request from the controller data and returns the response map; on a
        // gateway exception an error is added to the card and an immutable empty map is returned.
        ControllerData cd = getControllerData();
        Map targetUnitMap = cd.getTargetEntityMap();
        Map unitMap = cd.getControllerEntityMap();
        String cardId = cd.getCardId();

        // Values are read for the whole deck, not only the current card.
        String path = cd.getDeckId(); 
        Map values = Collections.EMPTY_MAP;
 
        // Both entity maps' addresses are logged for tracing, but only the controller entity map
        // goes to the gateway.
        String ipAddress = (String) unitMap.get("AvctAddress");   
        Utils.logger.fine("unitMap  ipAddress = " + ipAddress);
        ipAddress = (String) targetUnitMap.get("AvctAddress");   
        Utils.logger.fine("unitMap2  ipAddress = " + ipAddress);        
        Utils.logger.fine("path = " + path);

        List keyValues = cd.getTargetResourceList();
        
        Map payload = new HashMap();
        
        Map sessionMap = getUserSessionMap();
        // Session key for the hidden-field list, built as deck id, card id and "hidden" joined
        // with dots; deck "d1" and card "c2" give "d1.c2.hidden". populateCard and execute use the
        // same format.
        String hiddenKey = cd.getDeckId() + "." + cd.getCardId() + ".hidden" ;
        if (sessionMap != null &&  sessionMap.containsKey(hiddenKey) ) { 
        	// The hidden list saved by an earlier populateCard goes back to the parser in the
        	// payload; it is read here but not removed from the session.
        	payload.put( "com.valtarex.hidden", sessionMap.get(hiddenKey) );
        }

        ParserGateway.enableStub(StandardController.ENABLE_STUB);
        
        try {
            values = ParserGateway.getValues(unitMap, path, keyValues, options, payload);
        } catch (DSViewException e) {
            String errorKey = e.getMessageKey();
            
            if (errorKey != null) {
                cd.addError(null, StandardController.getStringFromResources(errorKey));
            } else {
                cd.addError(null, StandardController.getStringFromResources("error.generic"));
            }
        }

        Utils.logger.fine("values = [" + values + "]");
        return values;
    }
	
	/**
	 * Gets the path specified from the parser.
	 *  
	 * @param path
	 * @param cd
	 * @return Map
	 * 		values - Only the values from the Valtarex appliance.
	 */
	public static Map getPath(String path, ControllerData cd) {
	    // Reads an arbitrary parser path with no key values and empty option and payload maps;
	    // errors are added to the given controller data and an immutable empty map is returned.
	    Map values = Collections.EMPTY_MAP;
	    
	    try {
	    	values = ParserGateway.getValues(cd.getControllerEntityMap(), path, null, new HashMap(), new HashMap());
	    } catch (DSViewException e) {
	        String errorKey = e.getMessageKey();
	        
	        if (errorKey != null) {
	            cd.addError(null, StandardController.getStringFromResources(errorKey));
	        } else {
	            cd.addError(null, StandardController.getStringFromResources("error.generic"));
	        }
	    }
	    
	    return values;
	}
	
	/**
	 * Returns the first property that is not a prompt and is multi-valued, or null when no
	 * property qualifies.
	 */
	private String getTableName(FormData fd) {
		Iterator iter = fd.getPropertyNames().iterator();
		
		while(iter.hasNext()) {
			String propertyName = (String)iter.next();			
			boolean isMultiValued = fd.isPropertyMultiValued(propertyName);
			
			// getPromptClassification throwing IllegalArgumentException is the only sign used here
			// that a property is not a prompt; prompts are logged and skipped.
			try {
				Utils.logger.fine("[" + propertyName + "] classification is: [" + fd.getPromptClassification(propertyName) + "]");
			} catch (IllegalArgumentException e) {				
				Utils.logger.fine("property is not a prompt...");
				Utils.logger.fine("[" + propertyName + "] multivalued-ness is: [" + isMultiValued + "]");
				
				// A non-prompt property that is not multi-valued is only logged, and the search
				// goes on to the next property.
				if (isMultiValued) {			
					Utils.logger.fine("the property is a table!");		
					return propertyName;
				} else {
					Utils.logger.info("this is an unknown case!  a property that is a not a prompt, but is not multivalued!  Check with Northwind for a better way to find out if a property is a table. [" + propertyName + "]");
				}
			}
		}

		Utils.logger.fine("no properties were tables.");
		
		return null;
	}
	
	/**
	 * Adds the <-key, table-> entry to the option parameter.
	 * 
	 * This method is intended to retrieve the table
	 * from the values parameter, and put it into this options parameter. 
	 * The key of the entry will be the property name of the table.
	 * The value of the entry will be the rows.
	 * 
	 * @param fd
	 * @param options
	 * @param values
	 * @return options
	 */
	private Map addTableToOptions(FormData fd, Map options, Map values) {		
		// The table name comes from the form, so the rows are looked up in the response under the
		// same property name.
		String tableName = getTableName(fd);

		if (tableName == null) {
			Utils.logger.fine(" tableName is NULL. addTableToOptions won't work.");
		}		
				
		// Moves the table's rows out of the response and into options, so the property loop in
		// populateCard treats them as that property's option map rather than as a field value.
		if (values != null) {
			Map rows = (Map)values.get(tableName);
		
			options.put(tableName, rows);
			
			values.remove(tableName);
		}
		
		return options;		
	}
	
	
	
	/**
	 * This method will retrieve all data for the requested card 
	 * and will populate the card for viewing.
	 */
	public void populateCard() {    	
		
	    // Each call works on the current card form; the order below matters because a newCardId in
	    // the response replaces the form before any field is filled.
	    ControllerData cd = getControllerData();
	    cd.getControllerEntityMap();
	    FormData fd = cd.getCardForm();
	    Map values = Collections.EMPTY_MAP;
	    Map options = new HashMap();
	    String cardId = cd.getCardId();
	    String deckId = cd.getDeckId();
	    
	    // A non-null key value means a specific row was chosen, so the session is marked as
	    // editing an existing entry rather than adding one.
	    String keyValue = getKeyValue(); 
	    
		Utils.logger.fine("welcome to the standard controller.");
		
		Map sessionMap = getUserSessionMap();
		
		if (keyValue == null) {
			Utils.logger.fine("not in a dialog");		
		} else {
			Utils.logger.fine("in a dialog.  keyValue is [" + keyValue + "]");
			sessionMap.put("adding", "false"); // this is to indicate that we're editing a list
			sessionMap.put("keyValue", keyValue);
			Utils.logger.fine("sessionMap = " + sessionMap);
		}		
		
		// On a fresh display the values are queried; after execute cleared populate, the stored
		// response and options from that action are used instead.
		if (populate == true) {    
		    values = getValues(keyValue, options);    
		} else {
			if (this.options != null) {
				options = this.options;
			}
			
			values = this.values;
			
			Utils.logger.fine("populate is false");
		}
		
		// A response may move the form to another card; the card id, form and deck id are
		// refreshed so fields and the hidden-field key match the new card.
		if( values.containsKey("newCardId") ) {
			cardId = (String) values.remove("newCardId");
		    cd.setCardId(cardId);
		    fd = cd.getCardForm();
		    deckId = cd.getDeckId();			
		}

		// A non-empty hidden-field list from the response is saved in the session under the
		// deck.card.hidden key, where getValues and execute read it back.
		if (values != null && values.containsKey("com.valtarex.hidden")) {			
			List hiddenFields = (List) values.get("com.valtarex.hidden");
			if (hiddenFields != null && !hiddenFields.isEmpty()) {
				sessionMap.put( deckId + "." + cardId + ".hidden", hiddenFields);
			} 
		}
		
		// report global errors from the response
		String globalErrorMsg = getGlobalErrorMessages( values );
		// getGlobalErrorMessages removes the global error list from values, so it is not read
		// again as a field value.
		if( globalErrorMsg != null ){
		    cd.addError( null, globalErrorMsg );
		}
		
		// Must run before the property loop so the table's rows are found in options.
		addTableToOptions( fd, options, values );

		// Each form property is filled from the response by type: a String is used as is, a
		// non-empty List is set directly, a Map gives its first key localized, and a Text is
		// localized and formatted.
		Iterator iter = fd.getPropertyNames().iterator();
				
		while (iter.hasNext()) {
			String szPropertyName = (String) iter.next();
			
			Utils.logger.fine("HANDLING PROPERTY [" + szPropertyName + "]");
						
			List valueList = null;
			String value = null;
            Object obj = values.get( szPropertyName );

            boolean localized = false;

			if (obj instanceof String) {
				//if it's a String, great, that's our answer. Don't need to do anything
				Utils.logger.fine("obj is a String");
				value = (String)obj;
			} else if (obj instanceof List && ((List)obj).size() > 0) {
				Utils.logger.fine("obj is a List");
				valueList = (List)obj;
				fd.setPropertyValues(szPropertyName, valueList);
                // When the list has an option map, its Text entries are replaced in place by
                // localized strings; the localized flag then skips the column-label pass below.
                if( options.get( szPropertyName ) != null){
                    Map optionMap = (Map) options.get( szPropertyName );
                    Iterator it = optionMap.entrySet().iterator();
                    while( it.hasNext() ){
                        Map.Entry entery = (Map.Entry) it.next();
                        String key = (String) entery.getKey();
                        Text text = (Text) entery.getValue();
		                Utils.logger.fine("key found: " + key);
                        
                        String comboUiString;
                        if( text.needLocalization() ){
                            comboUiString = getStringFromResources( text.getLabel_key() );
                        }else{
                            comboUiString = text.getText();
                        }
                        entery.setValue( comboUiString );
                    }
                    localized = true;
                }

			} else if (obj instanceof Map) {				
				// Only the first key is used; with an unordered map the choice among several keys
				// is not fixed.
				Map valueMap = (Map)obj;
				
				if (!valueMap.isEmpty()) {
					value = (String)valueMap.keySet().iterator().next();
					value = getStringFromResources(value);
				}
			} else if( obj instanceof Text ){
			    // A Text is either a resource key to look up or literal text; arguments are then
			    // filled in, so "Port {0}" with argument 3 becomes "Port 3".
			    Text text = (Text) obj;
		        Utils.logger.fine("key found: " + szPropertyName);
                    
                String msg;
                if( text.needLocalization() ){
                    msg = getStringFromResources( text.getLabel_key() );
                }else{
                    msg = text.getText();
                }
            
                if( text.hasArgument() ){
                    msg = MessageFormat.format(msg, text.toArrayArgument());
                }
                value = msg;
            }
			
			Utils.logger.fine("value is " + value);
			// Single values are wrapped in a one-element list because the form stores every
			// property as a list.
			if (value != null) {
				valueList = new LinkedList();
				valueList.add(value);

				Utils.logger.fine("setting ui field [" + szPropertyName + "] to " + valueList);

				fd.setPropertyValues(szPropertyName, valueList);
			}
			
			// opsMap is the form's own option map for the property; optionMap is the parser's
			// options for it.
			Map opsMap = fd.getPropertyOptionsMap(szPropertyName);
			Map optionMap = (Map)options.get(szPropertyName);
						
			if (optionMap != null) {
				// A hidden-field list inside a property's options is moved to the session and
				// removed from the map, so it does not show up as a choice.
				if (optionMap.containsKey("com.valtarex.hidden")) {
				    List hiddenFields = (List) optionMap.get("com.valtarex.hidden");
					if (hiddenFields != null && !hiddenFields.isEmpty()) {
					    sessionMap.put( deckId + "." + cardId + ".hidden", hiddenFields);
						optionMap.remove("com.valtarex.hidden");
					}
				}
								
				Utils.logger.fine("putting options for " + szPropertyName + ", optionMap = " + optionMap);

				Set entryset = optionMap.entrySet();

				// For list-valued option entries, each element that is also a key in options is
				// replaced by the localized string stored under that key.
				if( !localized ){
				  Iterator it = entryset.iterator();
	              while( it.hasNext() ){
	                  Map.Entry antry = (Map.Entry) it.next();
	                  if( antry != null ){
	                      Object entryValue = antry.getValue();
	                      if( entryValue != null && entryValue instanceof List ){
	                          List tabelcols = (List) entryValue;
	                          ListIterator it1 = tabelcols.listIterator();
	                          while( it1 != null && it1.hasNext() ){
	                              String col = (String) it1.next();
	                              if( options.containsKey( col ) ){
	                                  it1.set( getStringFromResources((String) options.get( col )) );
	                              }
	                          }
	                      }
	                  }
	              }
				}

				// The form's options are rebuilt from the parser's options: Text values are
				// localized, empty lists are left out and other values are copied.
				// convertOptionsToPropertyOptions applies the same rule.
				if( opsMap != null && optionMap != null && optionMap.size() > 0) {

				    opsMap.clear();
				    Iterator it = optionMap.entrySet().iterator();
		            while( it.hasNext() ){
		                Map.Entry entery = (Map.Entry) it.next();
		                String key = (String) entery.getKey();
                        Object opValue = entery.getValue();
                        if( opValue instanceof Text ){
                            Text text = (Text) opValue;
                            if( text.needLocalization() ){
                                opValue = getStringFromResources( text.getLabel_key() );
                            }else{
                                opValue = text.getText();
                            }
                        }else if(  opValue instanceof List ){
                            if( ((List)opValue).isEmpty() ){
                                continue;
                            }
                        }
		                opsMap.put(key, opValue );
		            }
				}
			}
		}
			
		// Each property named in the hide-prompt list gets a hide marker; see hidePrompt.
		if( values.containsKey("com.valtarex.hidePrompt") ){
		    List toHideFields = (List) values.get("com.valtarex.hidePrompt");
		    if( toHideFields != null ){
		        Iterator iter1 = toHideFields.iterator();
		        while( iter1.hasNext() ){
		            String szPropertyName = (String) iter1.next();
		            hidePrompt( fd, szPropertyName );
		        }
		    }
		}

		// Same as the previous block, using the marker that also hides the section label.
		if( values.containsKey("com.valtarex.hidePromptAndSection") ){
		    List toHideFields = (List) values.get("com.valtarex.hidePromptAndSection");
		    if( toHideFields != null ){
		        Iterator iter1 = toHideFields.iterator();
		        while( iter1.hasNext() ){
		            String szPropertyName = (String) iter1.next();
		            hidePromptAndSectionLabel( fd, szPropertyName );
		        }
		    }
		}
		
		try{
		    // Stored before the hooks because supportPreviousFwPopulate and postPopulate read
		    // these fields.
		    this.values = values;
		    this.options = options;
		    supportPreviousFwPopulate(cd);
		    postPopulate();
		}catch( Throwable th ){
		    // Any failure in the hooks is logged so the already filled card is still shown.
		    Utils.logger.log( Level.SEVERE, "post polulate error", th );
		}
	}
    /**
     * Replaces the contents of opsMap with optionMap's entries: Text values become localized
     * strings and empty lists are dropped. For {"a": Text "Alpha", "b": []} opsMap ends as {"a":
     * "Alpha"}. Nothing changes when either map is null or optionMap is empty.
     */
    private void convertOptionsToPropertyOptions(Map optionMap, Map opsMap) {
        if( opsMap != null && optionMap != null && optionMap.size() > 0) {
            opsMap.clear();
            Iterator it = optionMap.entrySet().iterator();
            while( it.hasNext() ){
                Map.Entry entery = (Map.Entry) it.next();
                String key = (String) entery.getKey();
                Object opValue = entery.getValue();
                if( opValue instanceof Text ){
                    Text text = (Text) opValue;
                    if( text.needLocalization() ){
                        opValue = getStringFromResources( text.getLabel_key() );
                    }else{
                        opValue = text.getText();
                    }
                }else if(  opValue instanceof List ){
                    if( ((List)opValue).isEmpty() ){
                        continue;
                    }
                }
                opsMap.put(key, opValue );
            }
        }
    }	
/**
 * Adjusts two card ids after population: the plain serial card only gets an error asking for an
 * appliance upgrade, and the serial multi-edit card gets its combo field filled from the
 * multi_pinout value and options.
 */
private void supportPreviousFwPopulate(ControllerData cd) {
        
        
        String newCardId = cd.getCardId();
        if( newCardId.equals("1;serial") ){     // serial controller
            String errorMessage = getStringFromResources("error.applianceUpgrade.required");
            cd.addError( null, errorMessage);
        }else if( newCardId.equals("1;serial.multi_edit") ){    // serial multiedit
            FormData fd = cd.getCardForm();
            // serial multiEdit create combo from multi_pinout
            List value = (List) this.values.get("multi_pinout");
            fd.setPropertyValues( "multi_pinout_combo", value );
            
            Map multi_pinout = (Map) this.options.get( "multi_pinout" );
            // The combo's option map is rebuilt from the multi_pinout options so it offers the
            // same choices.
            Map multi_pinout_options = fd.getPropertyOptionsMap( "multi_pinout_combo" );
            convertOptionsToPropertyOptions( multi_pinout, multi_pinout_options );
        }
    }
    
    /**
     * Copies the multi-edit combo's selected value back under multi_pinout; execute calls this
     * after resetting values, so the entry is sent along with the field values.
     */
    private void supportPreviousFwExecute(ControllerData cd) {
        
        String newCardId = cd.getCardId();
        if( newCardId.equals("1;serial.multi_edit") ){    // serial multiEdit
            FormData fd = cd.getCardForm();
            
            String value = fd.getPropertyValue("multi_pinout_combo");
            this.values.put("multi_pinout", value );
        }
    }
    
	protected void prePopulate(){};
	/**
	 * Acts only on the license clue: when the response's clue string contains it,
	 * SerialController.postExecute is called with the current controller data.
	 */
	protected void postPopulate(){
	    if( this.values != null ){
	        String clues = (String) this.values.get("com.valtarex.clue");
	        if( clues != null ){
	            clues = clues.trim();
	            if( clues.contains( CLUE_DLS_LICENSE ) ){
	                // current only do this clue
	                SerialController.postExecute( getControllerData().getControllerEntityMap(), getControllerData() );
	            }
	        }
	    }
	};

	
	/**
	 * Sends the card's fields, or the selected table rows, to the parser
	 * for the current control action.
	 */		
	public void execute() {
	    // The hook runs before any check, including for a null action.
	    preExecute();
		ControllerData cd = getControllerData();
		FormData fd = cd.getCardForm();
		String action = cd.getControlId();	
		
		// A fresh map for this action's request; actionOnFields or actionOnRows later replaces it
		// with the response.
		values = new HashMap();
				
		Utils.logger.fine("execute()");
		
		supportPreviousFwExecute(cd);
		
		Utils.logger.fine("action = [" + action + "]");
				
		// A null action ends here with no gateway call; postExecute is not run.
		if (action == null) {
			Utils.logger.fine("action is null.  we don't want to execute().");
			return;
		}    	

		// The resync action is handed to SerialPowerController and returns early, also skipping
		// postExecute.
		if( "com.valtarex.resync".equals( action ) ){
		    SerialPowerController.postExecute( cd.getControllerEntityMap(), cd );
		    return;
		}

		Map sessionMap = getUserSessionMap();
		String hiddenKey = cd.getDeckId() + "." + cd.getCardId() + ".hidden";
		// The hidden-field list is taken from the session and removed, so it is sent with this
		// action only once.
		if (sessionMap != null && sessionMap.containsKey(hiddenKey)) {
			values.put("com.valtarex.hidden", sessionMap.get(hiddenKey));
			sessionMap.remove(hiddenKey);
		}
		
		// A table in the form decides the path: with none, the individual fields are sent;
		// otherwise the selected rows of that table are sent.
		String tableName = getTableName(fd);
		
		if (tableName == null) {
			// Field values are sent only when the form's default validation adds no errors.
			cd.performDefaultCardValidation();
	
			if (cd.getErrorCount() == 0) {
				Iterator iter = fd.getPropertyNames().iterator();
				
				while(iter.hasNext()) {
					String fieldName = (String)iter.next();					
					String classification = fd.getPromptClassification(fieldName);
					List valueList = fd.getPropertyValues(fieldName);						
					
					// empty multi-list fields are sent as empty lists; other empty fields are not sent
					if (valueList == null || valueList.isEmpty()) {
						String fieldValue;
						
						if ("servicesSettings".equals(cd.getCardId())) {
						    fieldValue = "false";
						} else {
								fieldValue = "";
						}
						
						if (MULTI_LIST_CLASSIFICATION.contains(classification)) {
							MutiValuedList list = new MutiValuedList();

							values.put(fieldName, list);
						}

						Utils.logger.fine(" valueList is NULL....");
					} else {					
						// Multi-list fields send all their values; other fields send only the
						// first element of their value list.
						if (MULTI_LIST_CLASSIFICATION.contains(classification)) {
							MutiValuedList list = new MutiValuedList();
								
							list.addAll(valueList);
								
							values.put(fieldName, list);
							Utils.logger.fine("  field [" + fieldName + "] contains [" + valueList + "]");
						} else {
							String fieldValue = (String)valueList.get(0);
							if (fieldValue == null) {
							    Utils.logger.fine("  fieldValue is null!");
							}
							
							Utils.logger.fine("  field [" + fieldName + "] contains [" + fieldValue + "]");
							
							values.put(fieldName, fieldValue);
						}					
					}
				}
		
				Map errorMap = actionOnFields(action, values);

				Utils.logger.fine("errorMap = [" + errorMap + "]");			    
				 
				// Per-field errors come back under "error" as a map from field name to Text.
				Map mainErrorMsg = (Map) errorMap.get("error");
				
				if (mainErrorMsg == null) {
					// newCardId is removed so it is not read as a field value; a transition clears
					// populate so the next display shows this response.
					String newCardId = (String) errorMap.remove("newCardId");
							
					if (newCardId != null) {						
					    cd.setCardId(newCardId);
					    
					    Utils.logger.fine("transitioning to " + newCardId);
					    
					    this.populate = false;
					}
				} else {
				    Utils.logger.fine("Parser and/or appliance found errors; not transitioning.");
				    
		            // Each field error is localized, formatted with its arguments and attached to
		            // its field on the card.
		            Iterator it = mainErrorMsg.entrySet().iterator();
		            while( it.hasNext() ){
		                Map.Entry entry = (Map.Entry) it.next();
		                String fieldName = (String) entry.getKey();
		                Text text = (Text) entry.getValue();
		                
		                String errorMsg = null;
		                if( text.needLocalization() ){
		                    errorMsg = getStringFromResources( text.getLabel_key() );
		                }else{
		                    errorMsg = text.getText();
		                }
		                
		                if( text.hasArgument() ){
		                    errorMsg = MessageFormat.format( errorMsg, text.toArrayArgument() );
		                }
		                cd.addError( fieldName, errorMsg  );
		            }
				
				    // Cleared so the redisplayed card shows the response, including the entered
				    // values, rather than querying again.
				    this.populate = false;

				}
			} else {
				Utils.logger.fine("client-side validation failed; not transitioning");
			}
		} else {
			Utils.logger.fine("the action is on rows in a table");
        
			// The selected rows are the table property's values; the LinkedHashSet keeps their
			// order and drops duplicates.
			Set rows = new LinkedHashSet(fd.getPropertyValues(tableName));

			Utils.logger.fine("rows = [" + rows + "]");
			
			// The hidden list taken from the session above is passed alongside the rows.
			Map errorMap = actionOnRows(action, tableName, rows, (List) values.get("com.valtarex.hidden"));
			
            Utils.logger.fine("errorMap = [" + errorMap + "]");
            
            // After a delete the table's selection is emptied so no rows remain selected.
            if( "del".equals( action ) ){
                fd.setPropertyValues( tableName, new LinkedList() );
            }
            
            // Unlike the field path, the row path does not look for an error entry; a newCardId
            // alone decides the transition.
            String newCardId = (String) errorMap.remove("newCardId");
            
            if (newCardId != null) {
                cd.setCardId(newCardId);
                
                Utils.logger.fine("transitioning to " + newCardId);
                
                this.populate = false;
            }
		}
		postExecute();
	};
	
	/**
	 * Updates the repository topology with the given discovery result.
	 */
    public static void updateTopology( Map discovery ){
        Utils.logger.fine("GSP TODO: do we need to copy this from MyNmm..?");
        try {
            // Fails with a NullPointerException, not caught here, when the addon context has no
            // platform interface.
            DSViewInterface dsviewInterface = getDsViewInterface();

            RepositoryService repositoryService = dsviewInterface.getRepositoryService();

            Map propertiesMap = new HashMap();

            // Name settings passed to the repository as a nested map under the
            // default-name-settings property.
            Map defaultNamesSettingsMap = new HashMap();
            defaultNamesSettingsMap.put("avctSerial", Boolean.TRUE);
            defaultNamesSettingsMap.put("avctPower", Boolean.TRUE);
            
            propertiesMap.put("AvctClassification", "avctTopologyUpdateProperties");
            propertiesMap.put("AvctDeleteUnitsNoConnections", Boolean.TRUE);
            propertiesMap.put("AvctRemoveOfflineConnections", Boolean.TRUE);
            propertiesMap.put("AvctMergeUnitsByName", Boolean.FALSE);
            propertiesMap.put("AvctDefaultNameSettings", defaultNamesSettingsMap);
            propertiesMap.put("AvctIncludePmdConnections", Boolean.TRUE);
                    
            // The discovery map and these fixed settings go to the repository in one call; a
            // platform exception is only printed.
            repositoryService.updateTopology(discovery, propertiesMap);
        } catch (DSViewException e) {        	
        	// GSP TODO: this is not the best way to deal with exceptions...
            e.printStackTrace();
        } 
    }

    /**
     * Returns the first discovery result, or an immutable empty map when discovery gives no
     * results or throws. baseConfiguration must already be set.
     */
    public static Map doDiscovery(Map uniMap ) {
        Map map = Collections.EMPTY_MAP;

        try {
            List discovery = baseConfiguration.discovery( uniMap, new HashMap());
            if( discovery.size() <= 0 ){
                return map;
            }
            
            return (Map) discovery.get(0);
        } catch (DSViewException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Removes the global error list from the response and joins its entries into one string,
     * numbered when there are several. Errors A, B and C give "1. A<br/>2. B<br/>3. C"; a single
     * error A gives "A". Returns null when the map is null, the key is absent or the joined text
     * is empty; because of the removal, a second call on the same map returns null.
     */
    public static String getGlobalErrorMessages(Map respMap){
        if(respMap!=null) {
            String errKey = "com.valtarex.gsp.global.error";
        
            if(respMap.containsKey(errKey)) {
                List errorList = (List)respMap.remove(errKey);
                StringBuffer allErrMsg = new StringBuffer();
                int ctr=1;  
                ListIterator it1 = errorList.listIterator();
                while( it1 != null && it1.hasNext() ){                
                    if( ctr > 1 ) allErrMsg.append("<br/>").append(ctr).append(". ");
                
                    Text text = (Text) it1.next();
                    
                    String errorMessage;
	                if( text.needLocalization() ){
	                    errorMessage = getStringFromResources( text.getLabel_key() );
	                }else{
	                    errorMessage = text.getText();
	                }
    
	                if( text.hasArgument() ){
	                    errorMessage = MessageFormat.format( errorMessage, text.toArrayArgument() );
	                }
	                allErrMsg.append(errorMessage);  
                    ctr++;
                }
            
                // ctr ends at the entry count plus one, so more than one entry means the first
                // still needs its number.
                if( ctr > 2 )
                    allErrMsg.insert(0,"1. ");
            
                if( allErrMsg.length() > 0 ) {
                    Utils.logger.info("IPDU Operation Error: " + allErrMsg.toString());
                    return allErrMsg.toString();
                }
            }
        }
        return null;
    }
    
    /**
     * Removes and returns the warning flag from the response; false when the map is null or the
     * flag is absent.
     */
    public static boolean isWarning(Map respMap){
    	Boolean isWarning = false;
    	
    	if(respMap!=null) {
            String warnKey = "com.valtarex.gsp.global.isWarning";
            
            if(respMap.containsKey(warnKey)){
            	isWarning = (Boolean)respMap.remove(warnKey);
            }
        }    	
    	return isWarning;
    }
    
    /**
     * Looks up a UI string for a resource key. A missing key returns the key followed by a note
     * that it is missing, and the keys "1" and "0" always give "On" and "Off". Returns null when
     * the utility service cannot be obtained.
     */
    public static String getStringFromResources( String labelKey )
    {
        String uiString = null;

        NmmAddonContextFactory nmmAddonContextFactory = NmmAddonContextFactory.getNmmAddonContextFactory();
        NmmAddonContext nmmAddonContext = nmmAddonContextFactory.getNmmAddonContext();
        DSViewInterface dsViewInterface = nmmAddonContext.getDSView();
        UtilityService utilService = null;
        try{
            utilService = dsViewInterface.getUtilityService();
        }catch( DSViewException e ){
            e.printStackTrace();
            return null;
        }
        uiString = utilService.getResource(labelKey);
        if( uiString == null ){
            Utils.logger.info("nmm.properties needs a fix: " + labelKey + " needs to be added!");
            uiString = labelKey + " (missing in nmm.properties)";
        }

        // These two overrides apply after the lookup, so they win over any resource text for "1"
        // or "0".
        if (labelKey.equals("1")) {
        	Utils.logger.fine("labelKey equal to 1, set uiString to On");
           	uiString = "On";
        }
        if (labelKey.equals("0")) {
        	Utils.logger.fine("labelKey equal to 0, set uiString to Off");
        	uiString = "Off";
        }
        
        Utils.logger.fine( "labelKey: [" + labelKey + "], uiString: [" + uiString + "]" );
        
        return uiString;
    }

    /**
     * The session map of the current addon context; hidden-field lists and dialog state are kept
     * here between requests.
     */
    private Map getUserSessionMap()
    {
        NmmAddonContextFactory nmmAddonContextFactory = NmmAddonContextFactory.getNmmAddonContextFactory();
        NmmAddonContext nmmAddonContext = nmmAddonContextFactory.getNmmAddonContext();
		return nmmAddonContext.getSessionMap();
	}

	/**
	 * Throws a NullPointerException with a message, rather than returning null, when the addon
	 * context has no platform interface.
	 */
	public static final DSViewInterface getDsViewInterface(){
        NmmAddonContextFactory nmmAddonContextFactory = NmmAddonContextFactory.getNmmAddonContextFactory();
        NmmAddonContext nmmAddonContext = nmmAddonContextFactory.getNmmAddonContext();
	    if( nmmAddonContext.getDSView() == null ){
	        throw new NullPointerException("Unable to get the DsViewInterface");
	    }
	    return nmmAddonContext.getDSView();
	}

	/**
	 * Subclasses can override these hooks; execute calls postExecute only at the end of the field
	 * or row path.
	 */
	protected void preExecute(){};
	protected void postExecute(){};
	
	/**
	 * Marks a property's prompt as hidden: the marker goes into its option map when one exists,
	 * and otherwise replaces the property's value.
	 */
	private void hidePrompt( FormData fd, String szProperty ){
	    final String szHidePrompt = "HIDE_PROMPT";
        Map mapOptions = fd.getPropertyOptionsMap( szProperty );
        if( mapOptions != null ){
            mapOptions.put(szHidePrompt, szHidePrompt );
        }else{
            fd.setPropertyValue( szProperty, szHidePrompt );
        }
    }


	/**
	 * Same as hidePrompt, with a marker that also hides the section label.
	 */
	protected void hidePromptAndSectionLabel( FormData fd, String szProperty ){
	    final String szHidePrompt = "HIDE_PROMPT_AND_SECTION_LABEL";
        Map mapOptions = fd.getPropertyOptionsMap( szProperty );
        if( mapOptions != null ){
            mapOptions.put(szHidePrompt, szHidePrompt );
        }else{
            fd.setPropertyValue( szProperty, szHidePrompt );
        }
    }

}
