/*
 * Fetches a server update timestamp from Services/UpdatedTime and exposes the JSON "Value" field
 * as a long through getResult once parse has run.
 */
package com.melvinor.api.content;

import android.content.Context;
import android.text.TextUtils;

import com.melvinor.api.APIGetMethod;
import com.melvinor.common.Logger;

import org.json.JSONObject;

public class GetUpdateTime extends APIGetMethod {

	private long mUpdateTime;
	
	public GetUpdateTime(Context context) {
		super(context);
		setCacheable(false);
	}
	
	public long getResult() {
		return mUpdateTime;		
	}

	@Override
	protected String getURL() {
		return new StringBuilder()
		.append(getBaseAPIURL()).append("Services/UpdatedTime")
		.toString();
	}

	@Override
	protected boolean parse(String doc) {
		boolean retVal = false;
		// Any non-empty document returns true, even if JSON parsing throws, and then mUpdateTime
		// keeps its earlier value (0 on a fresh instance).
		if (!TextUtils.isEmpty(doc)) {
			try {
				JSONObject json = new JSONObject(doc);
				mUpdateTime = json.getLong("Value");
			} catch (Exception ex) {
				Logger.l(ex);
			}
			retVal = true;
		}
		
		return retVal;
	}
	
}
