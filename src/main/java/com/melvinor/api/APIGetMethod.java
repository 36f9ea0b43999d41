/*
 * Supplies a plain HTTP GET for APIMethod's shared request path; subclasses still give the URL and
 * parse the response.
 */
package com.melvinor.api;

import android.content.Context;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class APIGetMethod extends APIMethod {
	public APIGetMethod(Context context) {
		super(context);
	}
	
	protected HttpRequestBase buildRequest(String url) {
		return new HttpGet(url);
	}
	
}
