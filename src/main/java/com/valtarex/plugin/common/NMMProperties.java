/*
 * Loads a named classpath properties resource into one shared instance; setResourceFileName must
 * be called before the first getInstance, as later changes do not reload.
 */
package com.valtarex.plugin.common;

import com.valtarex.plugin.common.exception.application.ApplicationException;
import com.valtarex.plugin.common.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class NMMProperties extends Properties {
	private static NMMProperties singleton = null;
	private static String resourceFileName = null;

	public static void setResourceFileName(String filename) {
		resourceFileName = filename;
	}

	public static NMMProperties getInstance() throws ApplicationException {
		if (singleton == null) {
			NMMProperties properties = new NMMProperties();
			properties.load();
			// Set only after load succeeds, so a failure leaves singleton null and the next call
			// retries.
			singleton = properties;
		}
		Utils.logger.fine(">>.common.NMMProperties getInstance: " + resourceFileName);
		return singleton;
	}

	private NMMProperties() {
	}

	public void load() throws ApplicationException {
		try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(resourceFileName)) {
			// A missing resource yields a null stream, whose NullPointerException is wrapped
			// below.
			this.load(in);
		} catch (IOException | RuntimeException e) {
			throw new ApplicationException("unable to load appliance properties at " + resourceFileName, e);
		}
	}
}
