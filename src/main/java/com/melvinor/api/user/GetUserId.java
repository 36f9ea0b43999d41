/*
 * Fetches the user id for the login name stored in "user_name", using an uncached GET, and keeps
 * the reply's "Value" string for getResult.
 */
package com.melvinor.api.user;

import android.content.Context;

import com.melvinor.api.APIGetMethod;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;

import java.net.URLEncoder;

import org.json.JSONObject;

public class GetUserId extends APIGetMethod {

	private String mUserId;
		
	public GetUserId(Context context) {
		super(context);

		setCacheable(false);
	}
	
	public String getResult() {
		return mUserId;
	}
	
	@Override
	protected String getURL() {
		// URLEncoder.encode without a charset uses the platform default encoding to escape the
		// login name as a query value.
		return getBaseAPIURL() + "api/user/getUser?loginName=" + URLEncoder.encode(Pref.getPrefString("user_name"));
	}

	@Override
	protected boolean parse(String doc) {
		try {
			mUserId = new JSONObject(doc).getString("Value");
		} catch (Exception e) {
			Logger.l(e);
		}
		
		// Returns true even when parsing fails, so a failure shows only as a null getResult.
		return true;
	}
}
