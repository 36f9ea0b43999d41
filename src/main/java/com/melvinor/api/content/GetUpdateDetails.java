/*
 * Fetches the update descriptor from ver/update_data.json and keeps its version code and download
 * URL for the getters. parse reads both values from the nested "data" object, and the getters only
 * hold data after parse has run.
 */
package com.melvinor.api.content;

import android.content.Context;
import android.text.TextUtils;

import com.melvinor.api.APIGetMethod;
import com.melvinor.common.Logger;

import org.json.JSONObject;

public class GetUpdateDetails extends APIGetMethod {

	private final String KEY_VERSION_CODE = "version_code";
	private final String KEY_URL = "url";
	private final String KEY_DATA = "data";

	/**
	 * Stays 0 on a fresh instance unless a parsable version code arrives.
	 */
	private int mVersion;
	private String mURL;
	
	public GetUpdateDetails(Context context) {
		super(context);
		setCacheable(false);
	}
	
	public int getVersion() {
		return mVersion;
	}
	
	public String getDownloadURL() {
		return mURL;
	}

	@Override
	protected String getURL() {
		return new StringBuilder()
		.append(getBaseAPIURL()).append("ver/update_data.json")
		.toString();
	}

	@Override
	protected boolean parse(String doc) {
		Logger.l(doc);
		try {
			JSONObject json = new JSONObject(doc);
			
			// Both keys are read before either field is set, so a missing "url" throws and leaves
			// mVersion unset too.
			JSONObject data = json.getJSONObject(KEY_DATA);
			
			String verCode = data.getString(KEY_VERSION_CODE);
			String url = data.getString(KEY_URL);
			
			if (!TextUtils.isEmpty(verCode)) {
				// -1 doubles as the "not parsed" marker, so a real code of -1 is ignored as well.
				int code = -1;
				try {code = Integer.parseInt(verCode);} catch(Exception ex) {Logger.l(ex);}
				if (-1 != code) {
					mVersion = code;
				}
			}
			
			if (!TextUtils.isEmpty(url)) {
				mURL = url;
			}
				
		} catch (Exception e) {
			Logger.l(e);
		}
		
		// The fields are filled as a side effect, and the return value is false whatever the
		// document holds.
		return false;
	}

}
