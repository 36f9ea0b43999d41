/*
 * Asks the Bitly v3 shorten endpoint for a short link: the constructor adjusts and URL-encodes the
 * long URL, getURL() puts it in the query, and parse() keeps the plain-text reply as the result.
 */
package com.melvinor.api.content;

import android.content.Context;
import android.text.TextUtils;

import com.melvinor.api.APIGetMethod;
import com.melvinor.common.Logger;

import java.net.URLEncoder;

public class GetBitlyLink extends APIGetMethod {
	private String mURL;
	private String mShortURL;

	public GetBitlyLink(Context context, String url) {
		super(context);
		setCacheable(false);
		
		//make sure the query string is preceded by a slash
		int qMarkIndex = url.indexOf('?');
		if (qMarkIndex > 0) {
			char prevQMarkChar = url.charAt(qMarkIndex - 1);
			if ('/' != prevQMarkChar) {
				url = url.substring(0, qMarkIndex) + "/?" + url.substring(qMarkIndex + 1);
			}
		}
		
		// Encoded because the whole URL is sent as the value of the longUrl query parameter.
		mURL = URLEncoder.encode(url);
	}
	
	public String getResult() {
		return mShortURL;
	}
	
	@Override
	protected String getURL() {
		return "https://api-ssl.bitly.com/v3/shorten?access_token=YOUR_BITLY_ACCESS_TOKEN&format=txt&longUrl=" + 
				mURL;
	}

	@Override
	protected boolean parse(String doc) {
		try {

			Logger.l("GetBitlyLink-response: " + doc);
			
			// With format=txt the body is the short link itself, so a reply not starting with
			// "http" counts as a failure and getResult() stays null.
			if (!TextUtils.isEmpty(doc) && doc.startsWith("http")) {
				mShortURL = doc;
				return true;
			}
		} catch (Exception e) {
			Logger.l(e);
		}
		
		return false;
	}
}
