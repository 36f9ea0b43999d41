/*
 * Null-tolerant readers for JSON fields: a missing key gives an empty string, 0, 0.0 or false,
 * while a key that is present but cannot be converted still throws JSONException to the caller.
 */
package com.melvinor.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils 
{
	/**
	 * Turns null into an empty string; any other value comes back unchanged.
	 */
	static public String getSafeString(String str)
	{
		if (str == null)
		{
			str = "";
		}
		return str;
	}
	static public String getJSONString(JSONObject jsonObj, String key) throws JSONException 
	{
		return jsonObj.has(key) ? jsonObj.getString(key) : "";
	}

	static public int getJSONInt(JSONObject jsonObj, String key) throws JSONException 
	{
		return jsonObj.has(key) ? jsonObj.getInt(key) : 0;
	}
	static public long getJSONLong(JSONObject jsonObj, String key) throws JSONException 
	{
		return jsonObj.has(key) ? jsonObj.getLong(key) : 0;
	}
	static public double getJSONDouble(JSONObject jsonObj, String key) throws JSONException 
	{
		return jsonObj.has(key) ? jsonObj.getDouble(key) : 0.0;
	}
	static public boolean getJSONBoolean(JSONObject jsonObj, String key) throws JSONException 
	{
		return jsonObj.has(key) ? jsonObj.getBoolean(key) : false;
	}
}
