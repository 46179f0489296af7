/*
 * A HashMap whose values are read as strings, with typed getters that parse the stored string and
 * fall back to a default.
 */
package com.ralleren.tvslide4droid;

import java.util.HashMap;

public class StringHashMap<K, V> extends HashMap<K, V> {
	public int getInt(String key, int defaultValue) {
		String str = (String) get(key);
		int iVal = defaultValue;
		if (str != null) {
			// A missing key and an unparsable value such as "abc" both yield defaultValue, but a
			// stored non-String value makes the cast above throw.
			try {iVal = Integer.parseInt(str);} catch (Exception e) {}
		}
		return iVal;
	}
	public float getFloat(String key, float defaultValue) {
		String str = (String) get(key);
		float fVal = defaultValue;
		if (str != null) {
			try {fVal = Float.parseFloat(str);} catch (Exception e) {}
		}
		return fVal;
	}
	public String getString(String key, String defaultValue) {
		String str = (String) get(key);
		return (str == null) ? defaultValue : str;
	}
}
