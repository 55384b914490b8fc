/*
 * Handles a PDU template card in two phases that are split by the initial-request flag. On the
 * initial request, populateCard fills the display and nominal-voltage dropdowns and defaults both
 * to N/A, while execute returns at once. On later requests, populateCard returns at once and
 * execute runs the default card validation. It then collects the non-label fields that have values
 * and sends them nested under avctOperationData.
 */
package com.valtarex.plugin.common.controller;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.plugin.common.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PduApplyTemplateController extends StandardController {

	@Override
	public void execute() {
		/*
		 * Definition: initialize variables
		 */
		ControllerData cd = getControllerData();
		FormData fd = cd.getCardForm();
		cd.getControlId();
		
		// The initial request belongs to populateCard, so nothing is validated or sent here.
		if (cd.isInitialRequest()) {
			return;
		}
		
		Utils.logger.fine("execute()");
		
		/*
		 * Action : verify data validation
		 */
		cd.performDefaultCardValidation();

		/*
		 * Action : create hashMap with data
		 */
		Map mapOperationData = new HashMap();
		Map mapFormData = new HashMap();
		
		Iterator it = fd.getPropertyNames().iterator();
		while (it.hasNext()) {
			String propertyName = (String) it.next();
			String classification = fd.getPromptClassification(propertyName);
			
			// Label prompts hold no input, and null or empty values are dropped, so a blank field
			// is left out of the map rather than sent as an empty string.
			if (!classification.equals("label")) {
				String propertyVaule = fd.getPropertyValue(propertyName);
				if (propertyVaule != null && !propertyVaule.equals("")) {
					mapFormData.put(propertyName, propertyVaule);
				}
			}
		}
		// The form values sit one level down, under avctOperationData, in the map given to
		// sendData.
		mapOperationData.put("avctOperationData", mapFormData);
		
		/*
		 * Action : send data
		 */
		cd.sendData(mapOperationData);
	}

	@Override
	protected void preExecute() {
	}

	@Override
	protected void postExecute() {
	}

	@Override
	public void populateCard() {
		
		/*
		 * Definition: initialize variables
		 */
		ControllerData cd = getControllerData();
		FormData fd = cd.getCardForm();
		cd.getControlId();

		if (!cd.isInitialRequest()) {
			return;
		}
		
		HashMap combo_cyclades_display = new HashMap();
		combo_cyclades_display.put("N/A", "N/A");
		combo_cyclades_display.put("180/I", "Inverted/Current");
		combo_cyclades_display.put("0/I", "Normal/Current");

		// Clearing before putAll leaves only these entries, where each key, such as 180/I, maps to
		// a label, such as Inverted/Current.
		fd.getPropertyOptionsMap("cyclades_pdu_display").clear();
		fd.getPropertyOptionsMap("cyclades_pdu_display").putAll(combo_cyclades_display);

		HashMap combo_normalVoltage = new HashMap();
		combo_normalVoltage.put("N/A", "N/A");
		
		combo_normalVoltage.put("100", "100");
		combo_normalVoltage.put("120", "120");
		combo_normalVoltage.put("200", "200");
		combo_normalVoltage.put("208", "208");
		combo_normalVoltage.put("220", "220");
		combo_normalVoltage.put("230", "230");
		combo_normalVoltage.put("240", "240");
		combo_normalVoltage.put("380", "380");
		combo_normalVoltage.put("400", "400");
		combo_normalVoltage.put("415", "415");
		fd.getPropertyOptionsMap("cyclades_predefined_nominal").clear();
		fd.getPropertyOptionsMap("cyclades_predefined_nominal").putAll(combo_normalVoltage);
		// N/A is a key in both option maps, so both dropdowns start on a listed option.
		fd.setPropertyValue("cyclades_pdu_display", "N/A");
		fd.setPropertyValue("cyclades_predefined_nominal", "N/A");
	}
}
