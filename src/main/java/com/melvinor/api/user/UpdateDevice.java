/*
 * Sends the device record with a new push registration code to the server and reports whether the
 * update succeeded. The constructor sets the code on the base class's device object. getParams
 * sends partner id, login name and that device as JSON in the "user" field. parse reads "Success"
 * and "ResultCode" into the base result and error message, which DeviceUpdater checks through
 * getResult to save or retry the code.
 */
package com.melvinor.api.user;

import android.content.Context;

import com.google.gson.Gson;
import com.melvinor.api.messages.C2DMConstants;
import com.melvinor.common.Logger;
import com.melvinor.popscommon.schema.CommonUser;
import com.melvinor.popscommon.tools.JsonUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UpdateDevice extends UserMethodBase implements C2DMConstants {

	public UpdateDevice (Context context, String code) {
		super(context);
		
		// getCommonDevice must already return a device right after super(context), or this line
		// throws.
		getCommonDevice().setC2DMRegistrationCode(code);
	}

	@Override
	protected String getURL() {
		return getBaseAPIURL() + "api/user/updateDevice";
	}
	@Override
	protected void getParams(ArrayList<NameValuePair> params) {
		// Create user object
		CommonUser commonUser = new CommonUser ();
		commonUser.setPartnerID (getPartnerID());
		commonUser.setLoginName (getLoginName ());
		commonUser.setCommonDevice (getCommonDevice ());

		// Convert user object into JSON
		String updateUserData = JsonUtils.toJson (commonUser);
		Logger.l(updateUserData);

		// Set user object as post parameter
		params.add (new BasicNameValuePair("user", updateUserData));
	}

	@Override
	protected boolean parse(String doc) {
		boolean retVal = false;
		try {
			JSONObject jsonDoc = new JSONObject(doc);

			Gson gson = buildGson ();
			// A malformed reply or missing key is logged, parse returns false and setResult is not
			// called.
			retVal = gson.fromJson(jsonDoc.get("Success").toString(), boolean.class);

			if (!retVal) {
				String errorMessage = jsonDoc.get("ResultCode").toString();
				setErrorMessage(errorMessage);
				Logger.l("error code: " + errorMessage);
			}
			setResult (retVal);

		} catch (Exception e) {
			Logger.l(e);
		}

		return retVal;
	}

}
