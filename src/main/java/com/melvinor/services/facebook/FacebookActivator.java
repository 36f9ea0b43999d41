/*
 * Holds a Facebook user-details JSON response, carries it between Android components as a Parcel,
 * and applies it to the app's "facebook" service. activate copies the id, a display name and each
 * top-level field into that service and saves it. A missing response leaves the service unchanged.
 */
package com.melvinor.services.facebook;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.melvinor.PopsApp;
import com.melvinor.common.Logger;
import com.melvinor.popscommon.schema.CommonServiceItem;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class FacebookActivator implements Parcelable {

	/**
	 * Required by Parcelable; it rebuilds an instance through the protected Parcel constructor.
	 */
	public static final Parcelable.Creator<FacebookActivator> CREATOR = new Parcelable.Creator<FacebookActivator>() {
		
		@Override
		public FacebookActivator createFromParcel(Parcel source) {
			return new FacebookActivator(source);
		}

		@Override
		public FacebookActivator[] newArray(int size) {
			return new FacebookActivator[size];
		}
	};
	
	private JSONObject mGetUserDetailsResponse;
	
	public FacebookActivator(JSONObject facebookResponse) {
		mGetUserDetailsResponse = facebookResponse;
	}
	
	/**
	 * A string that cannot be parsed is logged and leaves the response null, so activate later
	 * skips the update.
	 */
	public FacebookActivator(String facebookResponseJSONString) {
		try {
			mGetUserDetailsResponse = new JSONObject(facebookResponseJSONString);
		} catch(Exception e) {
			Logger.l(e);
		}
	}
	
	public FacebookService activate(Context context) {
        FacebookService fbService = (FacebookService) ((PopsApp) context.getApplicationContext()).getServiceManager().getService("facebook");
        
        if (mGetUserDetailsResponse != null) {
			// set the FacebookService fields
            try {
            	// The id is required: if it is missing or not numeric, the exception skips every
            	// setter and the save below, leaving the service as it was.
            	long id = mGetUserDetailsResponse.getLong("id");
            	String firstName = "";
            	if (mGetUserDetailsResponse.has("first_name")) {
            		firstName = mGetUserDetailsResponse.getString("first_name");
            	}
            	String lastName = "";
            	if (mGetUserDetailsResponse.has("last_name")) {
            		lastName = mGetUserDetailsResponse.getString("last_name");
            	}
            	
            	ArrayList<CommonServiceItem> commonServiceItems = new ArrayList<CommonServiceItem>();
            	
				try {
					Iterator<String> iter = mGetUserDetailsResponse.keys();
					// Each key's value is stored as a string item, and the loop stops at the first
					// value that cannot be read.
					while (iter.hasNext()) {
						String key = iter.next();
						String value = mGetUserDetailsResponse.getString(key); 
						commonServiceItems.add(new CommonServiceItem(key, value));
					}
				} catch (Exception e) {
					// keep the items collected so far
				}
            	
            	
            	// Joins the names with one space only when a last name exists. "Ann" and "Lee"
            	// give "Ann Lee", "Ann" alone gives "Ann", and an empty first name with "Lee"
            	// gives " Lee".
            	String name = firstName;
            	if (!TextUtils.isEmpty(lastName)) {
            		name += " " + lastName;
            	}
            	fbService.setUserId(id);
            	fbService.setAccount(name);
            	fbService.setCommonServiceItems(commonServiceItems);
            	fbService.save(context);
			} catch (Exception e) {
				Logger.l(e);
			}
        }
		
        // The service is returned whether or not it was updated.
        return fbService;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// A null response is written as a null string; the reading constructor then leaves the
		// response null.
		dest.writeString(mGetUserDetailsResponse != null ? mGetUserDetailsResponse.toString() : null);
	}

	protected FacebookActivator(Parcel in) {
		try {
			String jsonString = in.readString();
			// A null or empty string leaves the response null, and a parse failure is ignored
			// silently with the same result.
			if (!TextUtils.isEmpty(jsonString)) {
				mGetUserDetailsResponse = new JSONObject(jsonString);
			}
		} catch(Exception e) {
			
		}
	}

}
