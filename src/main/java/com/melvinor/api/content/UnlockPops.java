/*
 * Posts a request to unlock a lock type for the current user. The login name is read from the
 * "user_name" preference once, at construction, and sent with the numeric lock type as form
 * parameters.
 */
package com.melvinor.api.content;

import android.content.Context;

import com.melvinor.api.APIPostMethod;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UnlockPops extends APIPostMethod {

	private String mLoginName;
	private int mType;

	public UnlockPops(Context context, int type) {
		super(context);
		mLoginName = Pref.getPrefString("user_name");
		mType = type;
		setCacheable(false);
		Logger.l("UnlockPops: " + mLoginName + ", " + mType);
	}
	
	@Override
	protected String getURL() {
		return new StringBuilder()
		.append(getBaseAPIURL()).append("/api/pops/unlockUserLockType")
		.toString();
	}

	@Override
	protected void getParams(ArrayList<NameValuePair> params) {
		params.add(new BasicNameValuePair("loginName", mLoginName));
		// The int is sent as its decimal text, for example 3 becomes "3".
		params.add(new BasicNameValuePair("lockTypeId", mType + ""));
	}
	
	@Override
	protected boolean parse(String doc) {
		Logger.l("UnlockPops response: " + doc);
		// The response is only logged, so every reply counts as success.
		return true;
	}

}
