/*
 * Holds one shared Properties instance, loaded lazily from the classpath resource named by
 * setResourceFileName. That name must be set before the first getInstance call, because later
 * changes do not reload the cached instance.
 */
package com.valtarex.plugin.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil extends Properties {

	private static String resourceFileName = null;
	
	public static void setResourceFileName(String filename) {
		resourceFileName = filename;
	}
	
	
	private PropertiesUtil(){
	};
	
	private static PropertiesUtil singleton = null;
	
	public static PropertiesUtil getInstance() throws IOException  {
		if (singleton == null) {
			PropertiesUtil properties = new PropertiesUtil();
			properties.load();
			singleton = properties;
		}
        Utils.logger.fine( ">>.common.utils.PropertiesUtil getInstance: " + resourceFileName );
		return singleton;
	}
	
	
	public void load() throws IOException {
		// A missing resource yields a null stream, which makes load fail.
		try (InputStream ins = getClass().getClassLoader().getResourceAsStream( resourceFileName )) {
			load( ins );
		}
	}

}
