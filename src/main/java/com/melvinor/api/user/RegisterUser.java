/*
 * Registers the user and device with the server. getParams builds a user with partner id, login
 * name, device and a single "sms" service, and sends it as JSON in the "user" field. parse stores
 * any returned "Value" id in the "user_id_new" preference, then reads "Success" and "ResultCode"
 * into the base class through setResult and setErrorMessage. call always goes through the base
 * overload with the argument 2000.
 */
package com.melvinor.api.user;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.popscommon.schema.CommonService;
import com.melvinor.popscommon.schema.CommonUser;
import com.melvinor.popscommon.tools.JsonUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegisterUser extends UserMethodBase {

	public RegisterUser(Context context) {
		super(context);
	}

	protected String getWebServiceCommand () {
		return "api/user/registerUser";
	}

	@Override
	protected void getParams(ArrayList<NameValuePair> params) {

		// Create user object
		CommonUser commonUser = new CommonUser ();
		commonUser.setPartnerID (getPartnerID());
		commonUser.setLoginName (getLoginName ());
		commonUser.setCommonDevice (getCommonDevice ());

		ArrayList <CommonService> userActiveServices = new ArrayList <CommonService> ();
		
		// The sms service uses the login name as its own service login.
		CommonService sms = new CommonService ("sms", getLoginName ());
		userActiveServices.add (sms);
		
		commonUser.setCommonService (userActiveServices);

		// Convert user object into JSON
		String registerUserData = JsonUtils.toJson (commonUser);
		Logger.l(registerUserData);

		// Set user object as post parameter
		params.add(new BasicNameValuePair("user", registerUserData));
	}

	@Override
	protected String getURL() {
		return getBaseAPIURL() + getWebServiceCommand ();
	}

	@Override
	protected boolean parse(String doc) {
		boolean retVal = false;
		try {
			JSONObject jsonDoc = new JSONObject(doc);
			Logger.l (jsonDoc.toString());

			// The id lookup has its own try, so a missing "Value" key is logged and "Success" is
			// still read.
			try {
				String id = jsonDoc.getString ("Value");
				// An empty id leaves the stored "user_id_new" unchanged.
				if (!TextUtils.isEmpty(id))  Pref.setPrefString("user_id_new", id);
			} catch (Exception e) {
				Logger.l(e);
			}

			Gson gson = buildGson ();
			retVal = gson.fromJson(jsonDoc.get("Success").toString(), boolean.class);
			if (!retVal) {
				String errorMessage = jsonDoc.get("ResultCode").toString();
				setErrorMessage(errorMessage);
				Logger.l("error code: " + errorMessage);
			}
			// setResult is reached only when "Success" parsed; on any exception parse returns
			// false without updating the base result.
			setResult (retVal);
		} catch (Exception e) {
			Logger.l(e);
		}

		return retVal;
	}

	@Override
	public String call() {
		return super.call(2000);
	}

}
