/*
 * POSTs a lock type and the app's partner id to the lockTypePopCount endpoint and exposes the
 * integer that comes back through getCount().
 */
package com.melvinor.api.content;

import android.content.Context;

import com.melvinor.PopsApp;
import com.melvinor.api.APIPostMethod;
import com.melvinor.common.Logger;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GetLockPopsCount extends APIPostMethod {
	private int mType;
	private int mCount;
	private int mPartnerId;
	
	public GetLockPopsCount(Context context, int type) {
		super(context);
		mType = type;
		PopsApp app = (PopsApp)context.getApplicationContext();
		mPartnerId = app.getPartnerId();
	}
	
	public int getCount() {
		return mCount;
	}

	@Override
	protected String getURL() {
		return getBaseAPIURL() + "api/pops/lockTypePopCount";
	}

	@Override
	protected void getParams(ArrayList<NameValuePair> params) {
		// Both values go as form fields, e.g. lockTypeId=2 and partnerId=5.
		params.add(new BasicNameValuePair("lockTypeId", "" + mType));
		params.add(new BasicNameValuePair("partnerId", "" + mPartnerId));
	}

	@Override
	protected boolean parse(String doc) {
		
		Logger.l("GetLockPopsCount: " + doc);
		
		// A reply such as {"Value":4} sets mCount to 4; when it can't be read, the error is
		// logged, mCount keeps its earlier value (0 on a new instance) and parse still returns
		// true.
		try {
			JSONObject obj = new JSONObject(doc);
			mCount = obj.getInt("Value");
			Logger.l("count=" + mCount);
		} catch(Exception e ) {
			Logger.l(e);
		}
		
		return true;
	}
	
}
