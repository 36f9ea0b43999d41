/*
 * Sends an SMS request through a GET whose query carries the number and message text. The raw
 * reply text is kept as the result.
 */
package com.melvinor.api.messages;

import android.content.Context;

import com.melvinor.api.APIGetMethod;
import com.melvinor.common.Logger;

import java.net.URLEncoder;

public class SMSServlet extends APIGetMethod {
	
	private String mNumber;
	private String mMessage;
	private String mResult;
	
	public SMSServlet(Context context, String number, String message) {
		super(context);
		// URL-encodes with the platform default charset, so "a b" becomes "a+b", keeping the query
		// string intact.
		mNumber = URLEncoder.encode(number);
		mMessage = URLEncoder.encode(message);
		// Starts empty so getResult never returns null before parse has run.
		mResult = "";
		setCacheable(false);
	}
	
	public String getResult() {
		return mResult;
	}

	@Override
	protected String getURL() {
		return new StringBuilder()
		.append(getBaseAPIURL()).append("services/SMSServlet?num=")
		.append(mNumber).append("&text=").append(mMessage)
		.toString();
	}

	@Override
	protected boolean parse(String doc) {
		try {
			Logger.l("SMSServlet response: " + doc);
			mResult = doc;
		} catch (Exception e) {
			Logger.l(e);
		}
		
		// Any reply, including an empty one, counts as success.
		return true;
	}
}
