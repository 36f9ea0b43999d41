/*
 * Posts a test id, a key and the stored login name as form fields to the analytics test endpoint,
 * without caching. parse treats any non-empty reply as success; SendTestAnalyticsThread instead
 * judges success by the HTTP status code.
 */
package com.melvinor.api.user;

import android.content.Context;
import android.text.TextUtils;

import com.melvinor.api.APIPostMethod;
import com.melvinor.common.Pref;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TestAnalytics extends APIPostMethod {

	private String mTestId;
	private String mLoginName;
	private String mKey;
	
	public TestAnalytics(Context context, String testId, String key) {
		super(context);

		mTestId = testId;
		mKey = key;
		// The login name is read once here, so later changes to "user_name" do not affect this
		// request.
		mLoginName = Pref.getPrefString("user_name");

		setCacheable(false);
	}

	@Override
	protected String getURL() {
		return getBaseAPIURL() + "Services/TestAnalytics";
	}

	@Override
	protected boolean parse(String doc) {
		return !TextUtils.isEmpty(doc);
	}

	@Override
	protected void getParams(ArrayList<NameValuePair> params) {
		params.add(new BasicNameValuePair("testId", mTestId));
		params.add(new BasicNameValuePair("loginName", mLoginName));
		params.add(new BasicNameValuePair("key", mKey));
	}

}
