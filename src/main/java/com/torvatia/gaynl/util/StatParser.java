/*
 * Turns one JSON key/value pair into a Stat, or returns null when the key is missing or empty.
 */
package com.torvatia.gaynl.util;

import com.torvatia.gaynl.model.Stat;

import org.json.JSONObject;

public class StatParser {
	
	
	private static final String KEY_KEY = "key";
	private static final String KEY_VALUE = "value";
	
	
	public static Stat parseJson(JSONObject statData)
	{
		Stat result = new Stat();
		
		String keyString = statData.optString(KEY_KEY);
		
		if (keyString != null && keyString.length() != 0)
		{
			result.setKey(keyString);
			// A missing value becomes an empty string.
			result.setValue(statData.optString(KEY_VALUE));
		}
		else
		{
			result = null;
		}
		
		return result;
	}

}
