/*
 * Stores the SMS sender address under the "address" key of PopMessageData's JSON object;
 * getAddress returns null when the key is missing or unreadable, and setAddress logs failures
 * instead of throwing.
 */
package com.melvinor.services.sms;

import com.melvinor.common.Logger;
import com.melvinor.common.data.PopMessageData;

import org.json.JSONException;

public class SMSMessageData extends PopMessageData {

	public SMSMessageData() {
		super();
	}
	
	public SMSMessageData(String data) throws Exception {
		super(data);
	}

	public String getAddress() {
		if (getData().has("address")) {
			try {
				return getData().getString("address");
			} catch (JSONException e) {
				Logger.l(e);
			}
		}
		Logger.l("getAddress - null");
		return null;
	}
	
	public void setAddress(String address) {
		try {
			getData().put("address", address);
		} catch (Exception e) {
			Logger.l(e);
		}
	}
}
