/*
 * Reports which apps in the "com.melvinor.packs." package family are installed, by sending them as
 * device settings. The initCommonDevice override fills the device with one "pack_<name>" =
 * "installed" setting per pack that getInstalledPacks finds. getParams sends partner id, login
 * name and that device as JSON in the "user" field. parse accepts every reply as success without
 * reading it.
 */
package com.melvinor.api.user;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.melvinor.api.messages.C2DMConstants;
import com.melvinor.common.Logger;
import com.melvinor.popscommon.schema.CommonDevice;
import com.melvinor.popscommon.schema.CommonDeviceSettings;
import com.melvinor.popscommon.schema.CommonUser;
import com.melvinor.popscommon.tools.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateDeviceSettings extends UserMethodBase implements C2DMConstants {

	public UpdateDeviceSettings (Context context) {
		super(context);
	}

	@Override
	protected void initCommonDevice(Context context, CommonDevice cd) {
		// The settings list is attached only at the end, so an exception while listing apps leaves
		// the device's settings untouched.
		try {
			ArrayList <CommonDeviceSettings> cds = new ArrayList <CommonDeviceSettings> ();

			ArrayList <String> packs = getInstalledPacks (context);
			for (String  pack : packs) {
				// For example, the pack "cats" becomes the key "pack_cats" with the value
				// "installed"; with no packs the list is empty.
				addCommonDeviceSettings(cds, "pack_" + pack, "installed");								
			}
						
			cd.setCommonDeviceSettings(cds);
		} catch (Exception e) {
			Logger.l(e);
		}		
	}

	@Override
	protected void getParams(ArrayList<NameValuePair> params) {
		// Create user object
		CommonUser commonUser = new CommonUser ();
		commonUser.setPartnerID (getPartnerID());
		commonUser.setLoginName (getLoginName ());
		commonUser.setCommonDevice (getCommonDevice ());

		// Convert user object into JSON
		String registerUserData = JsonUtils.toJson (commonUser);
		Logger.l(registerUserData);

		// Set user object as post parameter
		params.add (new BasicNameValuePair("user", registerUserData));
	}

	@Override
	protected String getURL() {
		return getBaseAPIURL() + "api/user/updateDeviceSettings";

	}
	@Override
	protected boolean parse(String doc) {
		// Always succeeds; the server reply is not examined.
		return true;
	}

	private ArrayList<String> getInstalledPacks(Context context) {
		ArrayList<String> retVal = new ArrayList<String>();

		// Flag 0 asks for no extra metadata; every installed application is scanned.
		List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
		ListIterator<ApplicationInfo> iter = apps.listIterator();
		while(iter.hasNext()){
			ApplicationInfo app = iter.next();
			// Matches only on the package prefix; for example "com.melvinor.packs.cats" gives the pack
			// name "cats".
			if (app.packageName.startsWith("com.melvinor.packs.")) {
				// replace removes every occurrence of the prefix, not only the leading one, and
				// turns spaces into underscores.
				String packName = app.packageName.replace("com.melvinor.packs.", "").replace(" ", "_");
				retVal.add(packName);
			}
		}

		return retVal;
	}
}
