package com.melvinor.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.melvinor.common.Logger;

public class VersionUtils {

	/** The app's versionName, or "" if it can't be read. */
	public static String getVersion(Context context) {
		String retVal = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// versionName can itself be null when the manifest sets none, and that null is
			// returned as it is.
			retVal = pi.versionName;
		} catch (Exception e) {
			Logger.l(e);
		}
		return retVal;
	}

	/** The app's versionCode, or -1 if it can't be read. */
	public static int getVersionCode(Context context) {
		// -1 can never be a real versionCode, so callers can tell a failed read apart.
		int retVal = -1;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			retVal = pi.versionCode;
		} catch (Exception e) {
			Logger.l(e);
		}
		return retVal;
	}
}
