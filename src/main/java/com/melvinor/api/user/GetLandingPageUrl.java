/*
 * Reuses SetPopEmail's multipart request, with email, name, pop id, last message and contact
 * thumbnail, but posts it to a landing-page endpoint and keeps the returned "Value" string as the
 * result.
 */
package com.melvinor.api.user;

import android.content.Context;

import com.melvinor.common.Logger;

import org.json.JSONObject;

public class GetLandingPageUrl extends SetPopEmail {

	private String mResult;

	public GetLandingPageUrl(Context context, String email,
			String name, String popId, String lastMessage, long contactId) {
		super(context, email, name, popId, lastMessage, contactId);
	}

	public String getResult() {
		return mResult;
	}

	@Override
	protected String getURL() {
		return getBaseAPIURL() + "api/userPops/getLandingPageUrl";
	}

	@Override
	protected boolean parse(String doc) {
		Logger.l("GetLandingPageUrl result: " + doc);

		try {
			JSONObject jsonDoc = new JSONObject(doc);
			mResult = jsonDoc.getString("Value");
		} catch (Exception e) {
			Logger.l(e);
		}

		// Returns true even when the reply cannot be parsed; getResult then stays null.
		return true;
	}
}
