/*
 * Posts a request that attaches one service, given by a type and a login name plus optional items,
 * to the current user, and reads back a success flag. The constructor stores the inputs and turns
 * off caching. getParams wraps them in a user object that is sent as JSON in the "user" form
 * field. parse fills mResult and mErrorMessage, which getResult and getErrorMessage expose once
 * the request has finished.
 */
package com.melvinor.api.user;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.melvinor.api.APIPostMethod;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.popscommon.schema.CommonService;
import com.melvinor.popscommon.schema.CommonServiceItem;
import com.melvinor.popscommon.schema.CommonUser;
import com.melvinor.popscommon.tools.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AddService extends APIPostMethod {

	protected boolean mResult;
	protected String mErrorMessage;

	private String mServiceType;
	private List<CommonServiceItem> mCommonServiceItem;
	private String mServiceLoginName;
	
	public AddService(Context context, String serviceType, String serviceLoginName, List<CommonServiceItem> commonServiceItems) {
		super(context);

		mServiceType = serviceType;
		mCommonServiceItem = commonServiceItems;
		// An empty or null login name is sent as "none"; for example "" becomes "none".
		mServiceLoginName = TextUtils.isEmpty(serviceLoginName) ? "none" : serviceLoginName;
		
		setCacheable(false);
	}
	
	public boolean getResult() {
		return mResult;
	}
	
	public String getErrorMessage() {
		return mErrorMessage;
	}
	
	@Override
	protected void getParams(ArrayList<NameValuePair> params) {
		
		// Create user object
		CommonUser commonUser = new CommonUser ();
		
		CommonService newService = new CommonService (mServiceType, mServiceLoginName);
		// With a null list setCommonServiceItem is never called, so the service is sent without
		// explicit items.
		if (mCommonServiceItem != null) {
			newService.setCommonServiceItem(mCommonServiceItem);
		}

		ArrayList <CommonService> serviceList = new ArrayList <CommonService> ();
		serviceList.add(newService);

		commonUser.setCommonService(serviceList);
		// The user is identified by the stored "user_name" preference, not by any constructor
		// argument.
		commonUser.setLoginName (Pref.getPrefString("user_name"));

		// Convert user object into JSON
		String registerUserData = JsonUtils.toJson (commonUser);
		Logger.l(registerUserData);

		// Set user object as post parameter
		params.add(new BasicNameValuePair("user", registerUserData));
	}

	@Override
	protected String getURL() {
		return getBaseAPIURL() + "api/user/addService";
	}

	@Override
	protected boolean parse(String doc) {
		// Resetting first means malformed JSON or a missing "Success" key ends with a false
		// result, and the exception is only logged.
		mResult = false;
		try {
			JSONObject jsonDoc = new JSONObject(doc);
			Gson gson = buildGson ();
			mResult = gson.fromJson(jsonDoc.get("Success").toString(), boolean.class);
			if (!mResult) {
				// mErrorMessage holds the server's "ResultCode" value and keeps an older value
				// when a later call succeeds.
				mErrorMessage = jsonDoc.get("ResultCode").toString();
				Logger.l("error code: " + mErrorMessage);
			}

		} catch (Exception e) {
			Logger.l(e);
		}
		
		return mResult;
	}
}
