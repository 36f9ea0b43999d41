package com.melvinor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melvinor.PopsApp;
import com.melvinor.PopsEventService;
import com.melvinor.common.Logger;
import com.melvinor.utils.PopUtils;

import java.io.File;
import java.io.FilenameFilter;

public class PackageUpdateReceiver extends BroadcastReceiver {
	public static final String EXTRA_PACKAGE_NAME = "package_name";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// getDataString() is expected to be "package:<name>"; a null data string throws and is
			// logged by the catch.
			String packageName = intent.getDataString()
					.replace("package:", "");
			if (!TextUtils.isEmpty(packageName)) {
				// Revalidate any installed/uninstalled service
				PopsApp.getInstance(context).revalidateInstalledServices(
						intent.getAction(), 
						packageName);
				// Only packages under "com.melvinor.packs." have pack files to add or remove.
				if (packageName.startsWith("com.melvinor.packs.")) {
					Logger.l("PackageUpdateReceiver onReceive: " + intent.getAction() + ", " + packageName);
					if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
						removePack(context, packageName);
					} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
						// Newly added packs are passed to the service with action 9 and the
						// package name.
						Intent intentSrv = new Intent(context, PopsEventService.class);
						intentSrv.putExtra("action", 
								PopsEventService.ACTION_INSTALL_PACK);
						intentSrv.putExtra("data", packageName);
						context.startService(intentSrv);
					}
				}
			}
		} catch (Exception e) {
			Logger.l(e);
		}
	}
	
	private void removePack(Context context, String packageName) {
		Logger.l("removing pack: " + packageName);
		File packFile = getJSONByPackageName(context, packageName);
		if (packFile != null) {
			Logger.l("delete: " + packFile.getName());
			packFile.delete();
		}
	}
	
	/**
	 * Returns the shortest ".json" file name in external storage that contains the package name, so
	 * a pack whose name starts with this one's does not match first; null if the directory is
	 * unset, unreadable or has no match.
	 */
	private File getJSONByPackageName(Context context, String packageName) {
		File retVal = null;
		String filesPath = PopUtils.getExternalStorageDirectory(context);
		if (!TextUtils.isEmpty(filesPath)) {
			File path = new File(filesPath);
			File[] files = path.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".json");
				}
			});
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					String jsonName = files[i].getName();
					if (jsonName.contains(packageName) && (retVal == null || jsonName.length() < retVal.getName().length())) {
						retVal = files[i];
					}
				}
			}
		}
		return retVal;
	}
}
