package com.valtarex.plugin.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Helpers to log the content of DSView maps.
 */
public class DebugUtils {

	/**
	 * @return one "key=value" line per leaf of the map; nested maps and lists give
	 *         "key.subkey=value" and "key[i]=value"
	 */
	public static List flattenMapToList(Map map) {
		List lines = new ArrayList();
		flatten("", map, lines);
		return lines;
	}

	private static void flatten(String prefix, Object value, List lines) {
		if (value instanceof Map) {
			for (Iterator i = ((Map) value).entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				flatten(prefix.length() == 0 ? String.valueOf(e.getKey()) : prefix + "." + e.getKey(), e.getValue(), lines);
			}
		} else if (value instanceof List) {
			List list = (List) value;
			for (int i = 0; i < list.size(); i++) {
				flatten(prefix + "[" + i + "]", list.get(i), lines);
			}
		} else {
			lines.add(prefix + "=" + value);
		}
	}
}
