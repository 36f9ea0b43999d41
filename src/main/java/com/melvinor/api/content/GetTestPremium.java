/*
 * Asks the testPremium service whether a test applies to this user and country, and turns the JSON
 * reply into a TestRequest. parse() upper-cases the first letter of each key, renames Type and Id
 * to TestType and TestId, and passes the rebuilt JSON string to TestRequest.
 */
package com.melvinor.api.content;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.melvinor.api.APIGetMethod;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.common.data.TestRequest;

import java.util.Iterator;

import org.json.JSONObject;

public class GetTestPremium extends APIGetMethod {
	private String mUserId;
	private TestRequest mTestRequest;
	private String mCountry;

	public GetTestPremium(Context context) {
		super(context);
		mUserId = Pref.getPrefString("user_id_new");
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    // The SIM country comes first; the network country is used when the SIM gives none.
	    mCountry = tm.getSimCountryIso();
	    if (TextUtils.isEmpty(mCountry)) {
	    	mCountry = tm.getNetworkCountryIso();
	    }
		setCacheable(false);
	}
	
	public TestRequest getResult() {
		return mTestRequest;
	}

	@Override
	protected String getURL() {
		String url = getBaseAPIURL() + "/service/testPremium?userId=" + mUserId +
				"&country=" + mCountry;
		
		return url;
	}

	@Override
	protected boolean parse(String doc) {

		try {

			Logger.l("GetTestPremium-response: " + doc);
			
			if (!TextUtils.isEmpty(doc)) {
				JSONObject out = new JSONObject();
				JSONObject in = new JSONObject(doc);
				for (Iterator<?> iter = in.keys(); iter.hasNext(); ) {
					String key = iter.next().toString();
					// Values are copied as strings, so {"price":3} becomes "Price":"3".
					String value = in.getString(key);
					// An empty key makes substring throw; the exception is caught and parse
					// returns false.
					key = key.substring(0, 1).toUpperCase() + key.substring(1);
					if (key.equals("Type")) {
						key = "TestType";
					}
					else if (key.equals("Id")) {
						key = "TestId";
					}
					out.put(key, value);
				}
				mTestRequest = new TestRequest(out.toString());
				return true;
			}
			else {
				// An empty reply means no test: getResult() stays null and parse returns false.
				Logger.l("GetTestPremium is empty - no test");
			}
		} catch (Exception e) {
			Logger.l(e);
		}
		
		return false;		
	}
	
}
