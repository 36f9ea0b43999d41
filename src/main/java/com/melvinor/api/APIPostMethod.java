/*
 * Builds a form-encoded POST for APIMethod. The body is filled from the name/value pairs that a
 * subclass adds in getParams.
 */
package com.melvinor.api;

import android.content.Context;

import com.melvinor.common.Logger;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class APIPostMethod extends APIMethod {
	public APIPostMethod(Context context) {
		super(context);
	}

	/**
	 * APIMethod calls this again on every retry, so getParams runs once per attempt and fills a
	 * fresh list each time.
	 */
	protected HttpRequestBase buildRequest(String url) {
		HttpPost retVal = new HttpPost(url);
		try {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			getParams(params);
			retVal.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
		} catch (Exception ex) {
			Logger.l(ex);
		}
		
		return retVal;
	}
	
	abstract protected void getParams(ArrayList<NameValuePair> params);

}
