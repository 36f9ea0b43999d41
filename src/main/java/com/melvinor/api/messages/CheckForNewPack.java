/*
 * Requests ver/pack.json without caching; parse ignores the body and always reports false.
 */
package com.melvinor.api.messages;

import android.content.Context;

import com.melvinor.api.APIGetMethod;

public class CheckForNewPack extends APIGetMethod {

	public CheckForNewPack(Context context) {
		super(context);
		setCacheable(false);
	}

	@Override
	protected String getURL() {
		return new StringBuilder()
		.append(getBaseAPIURL()).append("ver/pack.json")
		.toString();
	}

	@Override
	protected boolean parse(String doc) {
		return false;
	}

}
