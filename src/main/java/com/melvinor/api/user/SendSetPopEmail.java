/*
 * Posts an invite email request for one recipient. The form carries the "to" address, the device
 * language and the fixed kind "invite", URL-encoded. buildRequest fills the form from getParams,
 * onRequestDone does nothing, and parse only logs the reply.
 */
package com.melvinor.api.user;

import android.content.Context;

import com.melvinor.api.APIPostMethod;
import com.melvinor.common.Logger;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

public class SendSetPopEmail extends APIPostMethod {

	private String mTo;
	
	public SendSetPopEmail(Context context, String to) {
		super(context);
		
		mTo = to;
		
		setCacheable(false);
	}

	@Override
	protected void onRequestDone() {

	}
	
	@Override
	protected HttpRequestBase buildRequest(String url) {
		HttpPost retVal = new HttpPost (url);
		try {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			getParams(params);
			// If encoding fails, the exception is logged and the post is sent without a body.
			retVal.setEntity(new UrlEncodedFormEntity(params));
		} catch (Exception e) {
			Logger.l(e);
		}
		return retVal;
	}
	
	@Override
	protected void getParams(ArrayList<NameValuePair> params) {
		
		params.add (new BasicNameValuePair ("to", mTo));		
		// getLanguage gives only the language code, for example "en" for an en_US locale.
		params.add (new BasicNameValuePair ("locale", Locale.getDefault().getLanguage()));
		params.add (new BasicNameValuePair ("email", "invite"));
	}

	@Override
	protected String getURL() {
		return getBaseAPIURL() + "Services/SendSetPopEmail";
	}

	@Override
	protected boolean parse(String doc) {
		Logger.l("SendSetPopEmail result: " + doc);
		// Always reports failure, whatever the reply says.
		return false;
	}
}
