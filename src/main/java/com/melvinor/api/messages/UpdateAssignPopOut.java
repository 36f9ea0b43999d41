/*
 * Posts an update to an assigned pop-out, naming it by URL and sending new text. The URL is cut at
 * its first '&' and line breaks in the text become HTML breaks, both at construction. Every reply
 * is only logged and counts as success.
 */
package com.melvinor.api.messages;

import android.content.Context;
import android.text.TextUtils;

import com.melvinor.api.APIPostMethod;
import com.melvinor.common.Logger;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateAssignPopOut extends APIPostMethod implements C2DMConstants {

	private String mURL;
	private String mText;

	public UpdateAssignPopOut(Context context, String url, String text) {
		super(context);

		// The url must be non-null because prepareURL calls indexOf on it.
		mURL = prepareURL(url);
		
		mText = text;
		if (!TextUtils.isEmpty(mText)) {
			// For example "a\nb" is sent as "a<br/>b"; null or empty text is passed through
			// unchanged.
			mText = mText.replace("\n", "<br/>");
		}
		
		setCacheable(false);
	}

	@Override
	protected String getURL() {
		return new StringBuilder()
			.append(getBaseAPIURL())
			.append("api/userPops/updateAssignPopOut")
			.toString();
	}

	@Override
	protected void getParams(ArrayList<NameValuePair> params) {
		params.add(new BasicNameValuePair(KEY_URL, mURL));
		params.add(new BasicNameValuePair(KEY_TEXT, mText));
		
		Logger.l("UpdateAssignPopOut params: " + params.toString());
	}

	@Override
	protected boolean parse(String doc) {
		Logger.l("UpdateAssignPopOut result: " + doc);

		return true;
	}

	//cut off the query part starting at the first '&'
	private String prepareURL(String url) {
		// For example "p?id=5&t=9" becomes "p?id=5", and a string with no '&' is returned as is.
		int cutIndex = url.indexOf('&');
		if (-1 != cutIndex) {
			return url.substring(0, cutIndex);
		} else {
			return url;
		}
	}
}
