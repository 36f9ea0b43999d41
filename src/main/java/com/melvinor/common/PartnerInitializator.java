/*
 * Picks a numeric partner id for the device by trying sources in order: the mobile carrier, then
 * the device model, then the third part of the app version name, and finally PARTNER_DEFAULT. Each
 * source returns -1 when it cannot decide, which passes the search on to the next one. The carrier
 * checks read the operator name and codes from TelephonyManager, but non-empty values stored in
 * Configuration replace the live ones.
 */
package com.melvinor.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class PartnerInitializator {

	public static final int PARTNER_ID_MB = 35;
	public static final int PARTNER_ID_ATNT = 42;
	public static final int PARTNER_ID_DEUTSCHE = 41;
	public static final int PARTNER_ID_TSTORE = 46;
	public static final int PARTNER_DEFAULT = 20;
	
	public static int getPartnerId(Context context, Configuration configuration) {
		
		int retVal = getPartnerIdByCarrier(context, configuration);
		if (-1 == retVal) {
			retVal = getPartnerIdByDeviceName();
		}
		if (-1 == retVal) {
			retVal = getPartnerFromVersion(context);
		}
		if (-1 == retVal) {
			retVal = PARTNER_DEFAULT;
		}
		return retVal;
	}

	private static int getPartnerIdByCarrier(Context context, Configuration configuration) {
		int retVal = -1;
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperatorName = getNetworkOperatorName(tm, configuration);
		Logger.l("operatorName=" + networkOperatorName);
		if (isDeutscheOperator(networkOperatorName)) {
			String networkOperator =  getNetworkOperator(tm, configuration);
			Logger.l("networkOperator=" + networkOperator);
			if (isDeutscheCountry(networkOperator)) {
				retVal = PARTNER_ID_DEUTSCHE;
			}
		}
		// The SIM check runs whatever the network check found and can only set the same id, so a
		// match in either one is enough.
		String simOperator =  getSimOperator(tm, configuration);
		Logger.l("simOperator=" + simOperator);
		if (isDeutscheAustria(simOperator)) {
			retVal = PARTNER_ID_DEUTSCHE;
		}
		
		return retVal;
	}

	private static boolean isDeutscheOperator(String networkOperatorName) {
		boolean result = false;
		if (!TextUtils.isEmpty(networkOperatorName)) {
			String[] operatorNames = {"Telekom", "Telekom.de", "Telekom D", "T-Mobile.de", "T-Mobile D", "T-Mobile"};
			for (int i = 0 ; i < operatorNames.length ; i++) {
		        // The whole name is compared exactly, ignoring case, not as a substring.
		        if (operatorNames[i].equalsIgnoreCase(networkOperatorName)) {
		        	return true;
		        }
		    }
		}
		return result;
	}

	private static boolean isDeutscheCountry(String networkOperator) {
		try {
			if (!TextUtils.isEmpty(networkOperator)) {
				// network operator code is MCC (3 digits) followed by MNC
				String mcc = networkOperator.substring(0, 3);
				// Example: "26201" gives mcc 262 and mnc 01; a code shorter than three characters
				// throws in substring and ends in the catch, returning false.
				String mnc = networkOperator.substring(3);
				// Compared as strings, so "2621" does not match the first pair, while the second
				// pair accepts both "01" and "1".
				return mcc.equals("262") && mnc.equals("01") || mcc.equals("202") && (mnc.equals("01") || mnc.equals("1"));
			}
		} catch (Exception e) {
			Logger.l("error parsing mmc+mnc in:" + networkOperator);
		}
		return false;
	}
	private static boolean isDeutscheAustria(String simNetworkOperator) {
		try {
			if (!TextUtils.isEmpty(simNetworkOperator)) {
				String mcc = simNetworkOperator.substring(0, 3);
				String mnc = simNetworkOperator.substring(3);
				int mccInt = 0;
				int mncInt = 0;
				try {
					// Parsed as numbers, unlike isDeutscheCountry, so "23203" and "232003" both
					// match; if a parse fails, the values stay 0 and cannot match.
					mccInt = Integer.parseInt(mcc);
					mncInt = Integer.parseInt(mnc);
				} catch (Exception e) {
					Logger.l("error parsing to int " + mcc + "-" + mnc);
				}
				return 232 == mccInt && 3 == mncInt || 202 == mccInt && 1 == mncInt;
			}
		} catch (Exception e) {
			Logger.l("error parsing mmc+mnc in:" + simNetworkOperator);
		}
		return false;
	}

	private static int getPartnerIdByDeviceName() {
		int retVal = -1;
		String deviceName = Build.MODEL;
		if (!TextUtils.isEmpty(deviceName)) {
			if (deviceName.equals("Huawei-U8665")) {
				retVal = PARTNER_ID_ATNT;
			}
		}
		return retVal;
	}

	private static int getPartnerFromVersion(Context context) {
		int retVal = -1;
		// the third component of the version name holds the partner id
		String[] vals = getVersion(context).split("[.]");
		try {
			// Example: version "1.4.35" yields 35; fewer than three parts or a non-numeric third
			// part leaves -1, while "1.0.0" returns 0, which is not -1 and so is kept.
			retVal = Integer.parseInt(vals[2]);
		} catch (Exception ignored) {
		}
		return retVal;
	}
	
	private static String getVersion(Context context) {
		// Stays empty when the package lookup throws.
		String versionName = "";
	    try {
	    	PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_META_DATA);
	    	versionName = pInfo.versionName;
	    } catch (Exception e) {
		}
	    return versionName;
	}
	
	private static String getNetworkOperatorName(TelephonyManager tm, Configuration configuration) {
		String retVal = tm.getNetworkOperatorName();
		String configValue = configuration.getNetworkOperatorName();
		// A non-empty stored value wins over the live telephony value, and the two methods below
		// follow the same rule.
		if (!TextUtils.isEmpty(configValue)) {
			retVal = configValue;
		}
		return retVal;		
	}

	private static String getNetworkOperator(TelephonyManager tm, Configuration configuration) {
		String retVal = tm.getNetworkOperator();
		String configValue = configuration.getNetworkOperatorCode();
		if (!TextUtils.isEmpty(configValue)) {
			retVal = configValue;
		}
		return retVal;	
	}

	private static String getSimOperator(TelephonyManager tm, Configuration configuration) {
		String retVal = tm.getSimOperator();
		String configValue = configuration.getSimOperatorCode();
		if (!TextUtils.isEmpty(configValue)) {
			retVal = configValue;
		}
		return retVal;
	}
}
