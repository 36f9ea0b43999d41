/*
 * Downloads the strings.xml text for the given language folder and keeps the raw body as the
 * result.
 */
package com.melvinor.api.content;

import android.content.Context;
import android.text.TextUtils;

import com.melvinor.api.APIGetMethod;

public class UpdateAppText extends APIGetMethod {

	private String mLang;
	private String mXML;
	
	public UpdateAppText(Context context, String langName) {
		super(context);
		mLang = langName;
		setCacheable(false);
	}
	
	public String getResult() {
		return mXML;
	}

	@Override
	protected String getURL() {
		return new StringBuilder()
		.append(getBaseAPIURL()).append("ver/lang/").append(mLang).append("/strings.xml")
		.toString();
	}

	@Override
	protected boolean parse(String doc) {
		mXML = doc;
		// An empty or null body makes the request report failure.
		return !TextUtils.isEmpty(mXML);
	}

}
