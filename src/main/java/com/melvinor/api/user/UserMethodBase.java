/*
 * Collects the identity and device data that user-related POST API calls can send. The constructor
 * reads the partner id from the application object and the stored email and login name, turns
 * caching off, then builds a CommonDevice from build properties, telephony, display size, locale
 * and the saved referrer. Subclasses read these through the protected getters and report their
 * outcome with setResult and setErrorMessage, which callers read back through getResult and
 * getErrorMessage.
 */
package com.melvinor.api.user;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.melvinor.PopsApp;
import com.melvinor.api.APIPostMethod;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.popscommon.schema.CommonDevice;
import com.melvinor.popscommon.schema.CommonDeviceSettings;
import com.melvinor.utils.VersionUtils;

import java.util.ArrayList;
import java.util.Locale;

public abstract class UserMethodBase extends APIPostMethod {
	protected static final String KEY_SUCCESS = "Success";
	protected static final String KEY_USER = "user";
	protected static final String KEY_ERROR_CODE = "ResultCode";

	protected String mErrorMessage;
	protected boolean mResult;

	private int mPartnerId;

	private CommonDevice mCommonDevice;
	private String mEmail;
	private String mLoginName;

	public UserMethodBase(Context context) {
		super(context);

		// Casts the application context to PopsApp, so this constructor throws ClassCastException
		// in any process whose application class is something else.
		mPartnerId = ((PopsApp) context.getApplicationContext()).getPartnerId();
		mEmail = Pref.getPrefString("primary_email");
		mLoginName = Pref.getPrefString("user_name");
		setCacheable(false);
		// Runs last because initCommonDevice reads mEmail, which must already be loaded from
		// preferences by this point.
		setDeviceData(context);
	}

	public boolean getResult() {
		return mResult;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	protected int getPartnerID() {
		return mPartnerId;
	}

	protected String getEmail() {
		return mEmail;
	}

	protected CommonDevice getCommonDevice() {
		return mCommonDevice;
	}

	protected void setResult(boolean result) {
		mResult = result;
	}

	protected void setErrorMessage(String msg) {
		mErrorMessage = msg;
	}

	protected String getLoginName() {
		return mLoginName;
	}

	protected void initCommonDevice(Context context, CommonDevice commonDevice) {
		commonDevice.setManufacturer(Build.MANUFACTURER);
		commonDevice.setOSVersion(Build.VERSION.RELEASE);
		commonDevice.setTypeName(Build.MODEL);
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Only a null SIM country falls back to the network country; an empty string is kept and
		// later dropped by addCommonDeviceSettings.
		String countryISO2 = tm.getSimCountryIso();
		if (countryISO2 == null) {
			countryISO2 = tm.getNetworkCountryIso();
		}
		commonDevice.setCountryISO2(countryISO2);
		commonDevice.setPopsVersion(VersionUtils.getVersion(context));
		// If anything in this block throws, the settings list is never attached, while the
		// manufacturer, version, model and country set above stay filled.
		try {
			ArrayList<CommonDeviceSettings> cds = new ArrayList<CommonDeviceSettings>();
			addCommonDeviceSettings(cds, "googleAccountId", mEmail);
			addCommonDeviceSettings(cds, "country", countryISO2);
			addCommonDeviceSettings(cds, "mobile_op",
					tm.getNetworkOperatorName());
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			addCommonDeviceSettings(cds, "screen_x", "" + display.getWidth());
			addCommonDeviceSettings(cds, "screen_y", "" + display.getHeight());
			addCommonDeviceSettings(cds, "locale", Locale.getDefault()
					.getLanguage());
			// Nested so a malformed referrer loses only the referrer entries; the settings
			// gathered before it still get attached.
			try {
				// referrer is a query-like string: key1=value1&key2=value2
				String referrer = Pref.getPrefString("referrer");
				if (!TextUtils.isEmpty(referrer)) {
					String[] referrerParts = referrer.split("&");
					for (String part : referrerParts) {
						if (!TextUtils.isEmpty(part)
								&& (part.indexOf("=") >= 0)) {
							// Example: "a=1&b&c=2=3&d=" adds only a=1, because b has no '=', c
							// splits into three parts, and d splits into one part since split
							// drops trailing empty strings.
							String[] keyValue = part.split("=");
							if (2 == keyValue.length) {
								addCommonDeviceSettings(cds, keyValue[0],
										keyValue[1]);
							}
						}
					}
				}
			} catch (Exception e) {
				Logger.l(e);
			}
			commonDevice.setCommonDeviceSettings(cds);
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	protected void addCommonDeviceSettings(ArrayList<CommonDeviceSettings> cds,
			String key, String value) {
		// Null or empty values are skipped, so a key with no data never appears in the list.
		if (!TextUtils.isEmpty(value)) {
			cds.add(new CommonDeviceSettings(key, value));
		}
	}

	private void setDeviceData(Context context) {
		mCommonDevice = new CommonDevice();
		String deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		mCommonDevice.setDeviceId(deviceId);
		initCommonDevice(context, mCommonDevice);
	}
}
