/*
 * Requests the pops of one pop group, optionally for a given partner, and uses GetPopsBase for
 * parsing.
 */
package com.melvinor.api.content;

import android.content.Context;

import com.melvinor.common.data.PopGroup;

public class GetPopsByPopGroup extends GetPopsBase {
	private int mPartnerId;
	private PopGroup mPack;
	
	public GetPopsByPopGroup(Context context, PopGroup pack) {
		super(context);
		mPack = pack;
	}
	
	public GetPopsByPopGroup(Context context, int partnerId, PopGroup pack) {
		super(context);
		mPack = pack;
		mPartnerId = partnerId;
	}
	
	public GetPopsByPopGroup(Context context, PopGroup pack, String cachedResult) {
		super(context);
		mPack = pack;
		// Parses a saved response right away, so getResult() is filled without a request.
		parse(cachedResult);
	}

	@Override
	protected String getURL() {
		String retVal = getBaseAPIURL() + "api/pops/getPopsByPopGroup?requestedPageId=1" +
				"&partnerId=";
		// A partner id of 0, the field's default in the first and third constructors, falls back
		// to the one from GetContentMethod.
		if (mPartnerId > 0) {
			retVal += mPartnerId;
		}
		else {
			retVal += getPartnerId();
		}
		
		retVal += "&popGroupId=" + mPack.getId() + "&" + getCommonParams();
		return retVal;
	}
}
