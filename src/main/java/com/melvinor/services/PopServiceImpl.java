/*
 * Base class for a message service. It keeps each service's enabled flag, account and
 * CommonServiceItem list in a SharedPreferences file named "service_2_" plus the service name, and
 * leaves the actual listening to the subclass's startManager, stopManager and isStarted. The
 * constructor loads that file or, on first construction, writes defaults. start and stop then log
 * stats events, flip the enabled flag and call the subclass hooks, and activation also reports the
 * service to the server on a background thread.
 */
package com.melvinor.services;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.ImageView;

import com.melvinor.PopsApp;
import com.melvinor.api.user.AddService;
import com.melvinor.common.Logger;
import com.melvinor.common.data.PopMessage;
import com.melvinor.common.services.PopService;
import com.melvinor.common.stats.GoogleStatsProvider;
import com.melvinor.popscommon.schema.CommonServiceItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONObject;

public abstract class PopServiceImpl implements PopService {
	private Context mContext;
	private String mAccount;
	private int mIndex;
	private boolean mEnabled;
	private List<CommonServiceItem> mCommonServiceItems;

	/**
	 * Reports the service name, account and items to the server with AddService, off the calling
	 * thread; the result is only logged.
	 */
	private class AddServiceToPopsThread extends Thread {
		private Context mContext;
		private PopService mService;

		public AddServiceToPopsThread(Context context, PopService service) {
			mContext = context;
			mService = service;
		}

		@Override
		public void run() {
			AddService method = new AddService(mContext, mService.getName(), mService.getAccount(),
					mService.getCommonServiceItems());
			method.call();
			if (method.getResult()) {
				Logger.l("AddService result: " + mService.getName() + " added");
			} else {
				Logger.l("AddService result: " + mService.getName() + " error adding to server");
			}
		}
	}

	/**
	 * getName() is reached here through getPrefName, so a subclass's getName must work before the
	 * subclass's own fields are set.
	 */
	protected PopServiceImpl(Context context, int index) {
		mContext = context;
		mIndex = index;
		SharedPreferences pref = context.getSharedPreferences(getPrefName(),
				Context.MODE_PRIVATE);
		// An empty preferences file means first construction: the enabled flag comes from
		// isInitiallyEnabled (false unless overridden). It is saved at once, so later
		// constructions take the load branch.
		if (pref.getAll().isEmpty()) {
			mEnabled = isInitiallyEnabled();
			// save data
			save(context);
		} else {
			loadFromPref(pref);
		}
	}

	public void save(Context context) {
		SharedPreferences pref = context.getSharedPreferences(getPrefName(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		saveToPref(edit);
		edit.commit();
	}

	public void start(Context context) {
		// The subclass's isStarted decides whether the service already runs, not mEnabled, so a
		// repeated start does nothing.
		if (isStarted()) {
			Logger.l(getName() + " service already started");
		} else {
			// stats
			boolean trackNewlyInstalled = isEnabled();
			// Activation stats and the AddService call are skipped only when the app object
			// "ignore_service_stats" is Boolean true (services restarted on app start). The context
			// is cast to PopsApp, so it must be the application object.
			Boolean ignoreStats = (Boolean) (((PopsApp) getContext())
					.getObject("ignore_service_stats"));
			// A null object counts as not ignoring, so stats and the server report happen unless
			// the flag was set to true.
			if (ignoreStats == null || !ignoreStats) {
				String statsEvent = "/settings/[service]?action=activate".replace("[service]", getFriendlyName());
				GoogleStatsProvider.getInstance(context).trackPageView(statsEvent);
				new AddServiceToPopsThread(context, this).start();
			}
			Logger.l("start service " + getName());
			// Only the in-memory flag changes; it reaches preferences only when save is called.
			mEnabled = true;
			startManager(context);
		}
	}

	public void stop() {
		if (!isStarted()) {
			Logger.l(getName() + " service already stopped");
		} else {
			// stats
			String statsEvent = "/settings/[service]?action=deactivate"
					.replace("[service]", getFriendlyName());
			GoogleStatsProvider.getInstance(getContext()).trackPageView(
					statsEvent);
			Logger.l("stop service " + getName());
			mEnabled = false;
			stopManager();
		}
	}

	public int getIndex() {
		return mIndex;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public String getAccount() {
		return mAccount;
	}

	public List<CommonServiceItem> getCommonServiceItems() {
		return mCommonServiceItems;
	}

	public Intent getShareMessageIntent(Context context, PopMessage message,
			String signature, String skinURL) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("video/*");
		return sendIntent;
	}

	public void setAccount(String account) {
		mAccount = account;
	}

	public void setCommonServiceItems(List<CommonServiceItem> commonServiceItems) {
		mCommonServiceItems = commonServiceItems;
	}

	public void processIncomingMessage(Object message) {
	}

	@Override
	public boolean updateContactImage(Context context, PopMessage message,
			ImageView contactImage) {
		// A sender id of -1 means there is no contact to look up. The result is true only when a
		// photo stream exists and decodes to a bitmap, which then replaces the image view's
		// content.
		boolean retVal = false;
		long senderId = message.getSenderId();
		if (-1 != senderId) {
			ContentResolver cr = context.getContentResolver();
			Uri uri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, senderId);
			try {
				InputStream input = ContactsContract.Contacts
						.openContactPhotoInputStream(cr, uri);
				if (input != null) {
					Bitmap bm = BitmapFactory.decodeStream(input);
					if (bm != null) {
						contactImage.setImageBitmap(bm);
						retVal = true;
					}
					input.close();
					input = null;
				}
			} catch (Exception e) {
				Logger.l(e);
			}
		}
		return retVal;
	}

	public void markAsRead(PopMessage message) {
	}

	protected boolean isInitiallyEnabled() {
		return false;
	}

	protected Context getContext() {
		return mContext;
	}

	abstract protected void startManager(Context context);

	abstract protected void stopManager();

	abstract protected boolean isStarted();

	/**
	 * All items go into one JSON object keyed by each item's data key, so items sharing a key keep
	 * only the last value, and an item whose put throws is skipped. With a null list the
	 * "common_service_items" key is not written, so a value saved earlier stays in the file.
	 */
	protected void saveToPref(SharedPreferences.Editor editor) {
		savePrefBoolean(editor, "is_enabled", mEnabled);
		savePrefString(editor, "account",
				(mAccount == null) ? "" : mAccount);
		if (mCommonServiceItems != null) {
			JSONObject json = new JSONObject();
			for (ListIterator iter = mCommonServiceItems.listIterator(); iter
					.hasNext();) {
				CommonServiceItem commonServiceItem = (CommonServiceItem) iter
						.next();
				try {
					json.put(commonServiceItem.getServiceDataKey(),
							commonServiceItem.getValue());
				} catch (Exception e) {
					// ignore
				}
			}
			savePrefString(editor, "common_service_items",
					json.toString());
		}
	}

	/**
	 * Missing keys load as false and null. Items are rebuilt as key/value string pairs from the
	 * stored JSON. If parsing fails partway, the list keeps the items read before the failure, and
	 * an empty or missing string leaves mCommonServiceItems as it was.
	 */
	protected void loadFromPref(SharedPreferences pref) {
		mEnabled = loadPrefBoolean(pref, "is_enabled");
		mAccount = loadPrefString(pref, "account");
		String commonServiceItems = loadPrefString(pref, "common_service_items");
		if (!TextUtils.isEmpty(commonServiceItems)) {
			mCommonServiceItems = new ArrayList<CommonServiceItem>();
			try {
				JSONObject json = new JSONObject(commonServiceItems);
				Iterator iter = json.keys();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					String value = json.getString(key);
					mCommonServiceItems.add(new CommonServiceItem(key, value));
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}

	protected void savePrefInt(SharedPreferences.Editor editor, String pref,
			int value) {
		editor.putInt(encString(pref), value);
	}

	protected void savePrefLong(SharedPreferences.Editor editor, String pref,
			long value) {
		editor.putLong(encString(pref), value);
	}

	protected void savePrefFloat(SharedPreferences.Editor editor, String pref,
			float value) {
		editor.putFloat(encString(pref), value);
	}

	/**
	 * A null value is not written, which leaves any earlier value for that key in place.
	 */
	protected void savePrefString(SharedPreferences.Editor editor, String pref,
			String value) {
		if (value != null) {
			editor.putString(encString(pref), encString(value));
		}
	}

	protected void savePrefBoolean(SharedPreferences.Editor editor,
			String pref, boolean value) {
		editor.putBoolean(encString(pref), value);
	}

	/**
	 * The numeric loaders return -1 when the key is absent.
	 */
	protected int loadPrefInt(SharedPreferences pref, String name) {
		return pref.getInt(decString(name), -1);
	}

	protected long loadPrefLong(SharedPreferences pref, String name) {
		return pref.getLong(decString(name), -1);
	}

	protected float loadPrefFloat(SharedPreferences pref, String name) {
		return pref.getFloat(decString(name), -1);
	}

	protected String loadPrefString(SharedPreferences pref, String name) {
		String retVal = pref.getString(decString(name), null);
		if (retVal != null) {
			retVal = decString(retVal);
		}
		return retVal;
	}

	protected boolean loadPrefBoolean(SharedPreferences pref, String name) {
		return pref.getBoolean(decString(name), false);
	}

	private String getPrefName() {
		return "service_2_" + getName();
	}

	/**
	 * Keys and values pass through unchanged in both directions, so stored data reads back as
	 * written.
	 */
	private String encString(String value) {
		return value;
	}

	private String decString(String value) {
		return value;
	}
}
