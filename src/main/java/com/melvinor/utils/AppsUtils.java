/*
 * Looks up installed packages through PackageManager: whether a package is installed, its display
 * label, and the last-modified time of its APK file. The first two scan the whole
 * installed-application list by package name; the third asks for one package directly.
 */
package com.melvinor.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.melvinor.common.Logger;

import java.io.File;
import java.util.List;
import java.util.ListIterator;

public class AppsUtils {

	public static boolean isAppExists(Context context, String pkgName) {
		boolean retVal = false;
		
		if(!TextUtils.isEmpty(pkgName)) {
		    PackageManager pm = context.getPackageManager();
	        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
	        ListIterator<ApplicationInfo>  iter = apps.listIterator();
	        while(iter.hasNext()) {
	        	ApplicationInfo app = iter.next();
	        	if(app.packageName.equals(pkgName)) {
	        		retVal = true;
	        		break;
	        	}
	        }
		}
		return retVal;
	}
	
	/**
	 * Returns null for an empty name, for a package that is not found, or when the cast of the
	 * label to String throws. The scan does not stop at a match, so the last match is used.
	 */
	public static String getAppName(Context context, String pkgName) {
		String retVal = null;
		
		if(!TextUtils.isEmpty(pkgName)) {
		    PackageManager pm = context.getPackageManager();
	        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
	        ListIterator<ApplicationInfo>  iter = apps.listIterator();
	        while(iter.hasNext()) {
	        	ApplicationInfo app = iter.next();
	        	if(app.packageName.equals(pkgName)) {
	        		try {
	        			retVal = (String)app.loadLabel(pm);
	        		} catch(Exception e) {
	        		    Logger.l(e);
	        		}
	        	}
	        }
		}
		return retVal;
	}

	public static long getPackageInstallTime(Context ctx, String packageName) {
	    long retVal = 0;
	    try {
            ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(packageName, 0);
            String appFile = appInfo.sourceDir;
            File app = new File(appFile);
            // Gives milliseconds since the epoch of the APK file's last change, or 0 if the
            // package lookup throws.
            retVal = app.lastModified();
        } catch (Exception e) {
            Logger.l(e);
        }
	    return retVal;
	}
}
