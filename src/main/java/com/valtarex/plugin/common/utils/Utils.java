package com.valtarex.plugin.common.utils;

import java.security.SecureRandom;
import java.util.logging.Logger;

/**
 * Small helpers shared by the plug-in.
 */
public final class Utils {

	/** The plug-in's logger. */
	public static Logger logger = Logger.getLogger("com.valtarex.plugin");

	private static final String FILENAME_CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	private Utils() {
	}

	/**
	 * @return a random name of letters and digits, between minLength and maxLength long
	 */
	public static String generateRandomFilename(int minLength, int maxLength) {
		int length = minLength + random.nextInt(maxLength - minLength + 1);
		StringBuilder name = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			name.append(FILENAME_CHARACTERS.charAt(random.nextInt(FILENAME_CHARACTERS.length())));
		}
		return name.toString();
	}

	/**
	 * Compares dotted versions such as "0.22.0.0" number by number; a missing number counts as 0.
	 * @return less than 0, 0 or more than 0 as v1 is older than, equal to or newer than v2
	 */
	public static int compareVersion(String v1, String v2) {
		String[] a = v1.trim().split("\\.");
		String[] b = v2.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? parseInt(a[i]) : 0;
			int y = i < b.length ? parseInt(b[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	/**
	 * @return the required version when the plug-in is older than it, null otherwise
	 */
	public static String comparePluginVersion(String pluginVersion, String minRequired) {
		return compareVersion(pluginVersion, minRequired) < 0 ? minRequired : null;
	}

	/**
	 * @return the number, or -1 when the text is not a number
	 */
	public static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException ex) {
			return -1;
		}
	}
}
