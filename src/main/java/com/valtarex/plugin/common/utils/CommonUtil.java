package com.valtarex.plugin.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the plug-in's properties files, by name, from its resource path.
 */
public class CommonUtil {

	private static String resourcePath = "";
	private static Map<String, Properties> cache = new HashMap<String, Properties>();

	public static void setResourcePath(String path) {
		resourcePath = path;
	}

	/**
	 * @return the properties of &lt;resource path&gt;&lt;name&gt;.properties, read once
	 */
	public static synchronized Properties getInstance(String name) throws IOException {
		Properties properties = cache.get(name);
		if (properties == null) {
			properties = getInstanceButDontCache(name);
			cache.put(name, properties);
		}
		return properties;
	}

	/**
	 * @return the properties of &lt;resource path&gt;&lt;name&gt;.properties, read now
	 */
	public static Properties getInstanceButDontCache(String name) throws IOException {
		String resource = resourcePath + name + ".properties";
		InputStream in = CommonUtil.class.getClassLoader().getResourceAsStream(resource);
		if (in == null) {
			throw new IOException("missing resource " + resource);
		}
		try {
			Properties properties = new Properties();
			properties.load(in);
			return properties;
		} finally {
			in.close();
		}
	}
}
