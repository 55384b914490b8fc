/*
 * Resolves resource keys to localized text through the DSView utility service, which is fetched
 * once when the singleton is first created.
 */
package com.valtarex.plugin.common;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.UtilityService;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalizationHelper {
	private static Logger logger = LoggerUtil.getLogger();

	private static LocalizationHelper singleton = null;

	private UtilityService utilityService;

	/**
	 * A DSViewException here is logged and rethrown unchecked, so getInstance fails and no
	 * instance is stored; the next call tries again.
	 */
	private LocalizationHelper() {
		try {
			utilityService = DSViewHelper.getInstance().getDSViewInterface().getUtilityService();
		} catch (DSViewException exp) {
			logger.log(Level.SEVERE, "Unable to get UtilityService instance", exp);
			throw new RuntimeException("Unable to get UtilityService instance", exp);
		}
	}

	public static LocalizationHelper getInstance() {
		if (singleton == null) {
			singleton = new LocalizationHelper();
		}
		return singleton;
	}

	public final String loadKeyFromNNMProperty(String key) {
		return utilityService.getResource(key);
	}

	/**
	 * Replaces each String value in place with its resolved resource text and leaves other values
	 * untouched, so the map must support Entry.setValue.
	 */
	public void convertValues(Map map) {
		Iterator i = map.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();
			if (entry.getValue() instanceof String) {
				entry.setValue(loadKeyFromNNMProperty((String) entry.getValue()));
			}
		}
	}
}
