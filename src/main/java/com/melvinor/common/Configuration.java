/*
 * Wraps the private "configuration" SharedPreferences file holding server hosts, protocol,
 * intervals and feature switches. The constructor writes defaults only when the file is empty, so
 * later writes survive restarts until resetToDefault rewrites them. Setters that validate return
 * false and write nothing when the input is rejected, and each write is committed synchronously.
 * Writing defaults also asks PartnerInitializator for a partner id, passing this instance so it
 * can read the operator override keys.
 */
package com.melvinor.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;

public class Configuration {	
	private static final String KEY_API_CACHE = "api_cache";
	private static final String KEY_NETWORK_OPERATOR_NAME = "network_operator_name";
	private static final String KEY_NETWORK_OPERATOR_CODE = "network_operator_code";
	private static final String KEY_SIM_OPERATOR_CODE = "sim_operator_code";

	private static final String KEY_ENABLE_GOOGLE_ANALYTICS = "google_analytics";
	private SharedPreferences mPref;

	private Context mContext;

	private static final String KEY_PARTNER_ID = "partner_id";
	private static final String KEY_API_SERVER = "api_server";
	private static final String KEY_MEDIA_SERVER = "media_server";
	private static final String KEY_LOGGER = "logger";
	private static final String KEY_UPDATE_INTERVAL = "update_interval";
	private static final String KEY_PING_INTERVAL = "ping_interval";
	private static final String KEY_API_PROTOCOL = "api_protocol";
	private static final String KEY_CACHE_IMAGES = "cache_images";
	private static final String KEY_SHOW_API_RESPONSE = "show_api_response";
	private static final String KEY_FAST_ALARMS = "use_fast_alarms";
	private static final String KEY_BUG_SENSE = "bugsense";
	private static final String KEY_LOG_URL = "log_url";
	

	public Configuration(Context context) {
		mContext = context;
		mPref = mContext.getSharedPreferences("configuration", Context.MODE_PRIVATE);
		// getAll() is empty on first run or after app data is cleared; if even one key exists, no
		// defaults are written at all.
		if (mPref.getAll().isEmpty()) {
			setDefaultValues();
		}
	}
	
	/**
	 * Overwrites every default key and recomputes the partner id; keys that have no default, such
	 * as the operator override keys, keep their stored values.
	 */
	public void resetToDefault() {
		setDefaultValues();
	}
	
	public void clearImageCache() {
		try {
			// Filters by extension only, so any file in the app's files directory ending in .jpg,
			// .gif or .png is deleted, whatever created it.
			File[] files = mContext.getFilesDir().listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".jpg") || filename.endsWith(".gif") || filename.endsWith(".png");
				}
			});
			// listFiles returns null when the directory cannot be read, and then nothing is
			// deleted.
			if (files != null) {
				for (int i = 0 ; i < files.length ; i++) {
					Logger.l("delete: " + files[i].getName());
					// deleteFile takes a bare name relative to the files directory, which is why
					// getName() is passed instead of the full path.
					mContext.deleteFile(files[i].getName());
				}
			}
		} catch (Exception e) {
			Logger.l("Error while cleanup old image files");
		}
		
	}
	
	public boolean isInDebugMode() {
		return (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
	
	public int getPartnerId() {
		return PartnerInitializator.PARTNER_DEFAULT;
	}
	
	public boolean setPartnerId(int partnerId) {
		boolean result = false;
		// Zero and negative ids are rejected and the stored value stays unchanged.
		if (partnerId > 0) {
			mPref.edit().putInt(KEY_PARTNER_ID, partnerId).commit();
			result = true;
		}
		return result;
	}
	
	public String getAPIServer() {
		return mPref.getString(KEY_API_SERVER, null);
	}
	
	public boolean setAPIServer(String server) {
		boolean result = false;
		if (server != null) {
			mPref.edit().putString(KEY_API_SERVER, server).commit();
			result = true;
		}
		return result;
	}
	
	public String getMediaServer() {
		return mPref.getString(KEY_MEDIA_SERVER, null);
	}
	
	public boolean setMediaServer(String server) {
		boolean result = false;
		if (server != null) {
			mPref.edit().putString(KEY_MEDIA_SERVER, server).commit();
			result = true;
		}
		return result;			
	}
	
	public boolean isLogEnabled() {
		return mPref.getBoolean(KEY_LOGGER, false);
	}
	
	public void setLogEnabled(boolean enable) {
		mPref.edit().putBoolean(KEY_LOGGER, enable).commit();
	}
	
	public long getUpdateInterval() {
		// -1 means no interval is stored under this key.
		return mPref.getLong(KEY_UPDATE_INTERVAL, -1);
	}
	
	public boolean setUpdateInterval(long value) {
		boolean result = false;
		// Zero and negative values return false and leave the old interval in place.
		if (value > 0) {
			mPref.edit().putLong(KEY_UPDATE_INTERVAL, value).commit();
			result = true;
		}
		
		return result;
	}
	
	public long getPingInterval() {
		return mPref.getLong(KEY_PING_INTERVAL, -1);
	}
	
	public boolean setPingInterval(long value) {
		boolean result = false;
		if (value > 0) {
			mPref.edit().putLong(KEY_PING_INTERVAL, value).commit();
			result = true;
		}
		return result;
	}
	
	public String getAPIProtocol() {
		return mPref.getString(KEY_API_PROTOCOL, null);
	}
	
	public boolean setAPIProtocol(String value) {
		boolean result = false;
		if (value != null && (value.equals("http://") || value.equals("https://"))) {
			mPref.edit().putString(KEY_API_PROTOCOL, value).commit();
			result = true;
		}
		return result;
	}

	public boolean isCachingImages() {
		// The missing-key default of true matches the value setDefaultValues writes.
		return mPref.getBoolean(KEY_CACHE_IMAGES, true);
	}
	
	public void enableCacheImages(boolean enable) {
		mPref.edit().putBoolean(KEY_CACHE_IMAGES, enable).commit();
	}
	
	public boolean isCachingAPICalls() {
		return mPref.getBoolean(KEY_API_CACHE, true);
	}
	
	public void enableCacheAPICalls(boolean enable) {
		mPref.edit().putBoolean(KEY_API_CACHE, enable).commit();
	}
	
	public boolean shouldShowAPIResponse() {
		return mPref.getBoolean(KEY_SHOW_API_RESPONSE, false);
	}
	
	public void setShowAPIResponse(boolean show) {
		mPref.edit().putBoolean(KEY_SHOW_API_RESPONSE, show).commit();			
	}
	
	public boolean isUsingFastAlarms() {
		return mPref.getBoolean(KEY_FAST_ALARMS, false);
	}
	
	public void setUsingFastAlarms(boolean useFastAlarms) {
		mPref.edit().putBoolean(KEY_FAST_ALARMS, useFastAlarms).commit();			
	}
	
	public boolean isGoogleAnalyticsEnabled() {
		return mPref.getBoolean(KEY_ENABLE_GOOGLE_ANALYTICS, false);
	}
	
	public void setGoogleAnalyticsEnabled(boolean enable) {
		mPref.edit().putBoolean(KEY_ENABLE_GOOGLE_ANALYTICS, enable).commit();			
	}

	public void setLogURL(String url) {
		mPref.edit().putString(KEY_LOG_URL, url).commit();
	}
	
	public boolean isBugsenseEnabled() {
		return mPref.getBoolean(KEY_BUG_SENSE, false);
	}
	
	public void setBugsenseEnabled(boolean enable) {
		mPref.edit().putBoolean(KEY_BUG_SENSE, enable).commit();			
	}
	
	public String getNetworkOperatorName() {
		return mPref.getString(KEY_NETWORK_OPERATOR_NAME, null);
	}

	public String getNetworkOperatorCode() {
		return mPref.getString(KEY_NETWORK_OPERATOR_CODE, null);
	}
	
	public String getSimOperatorCode() {
		return mPref.getString(KEY_SIM_OPERATOR_CODE, null);
	}
	
	public String getLogURL() {
		return mPref.getString(KEY_LOG_URL, null);
	}

	
	
	private void setDefaultValues() {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(KEY_API_SERVER, "ws.appservice.example");
		editor.putString(KEY_MEDIA_SERVER, "cdn.appservice.example");
		editor.putBoolean(KEY_LOGGER, false);
		// 43200000 equals 12*60*60*1000, half of the ping default on the next line.
		editor.putLong(KEY_UPDATE_INTERVAL, 43200000);
		editor.putLong(KEY_PING_INTERVAL, 24*60*60*1000);
		editor.putString(KEY_API_PROTOCOL,"https://");
		editor.putBoolean(KEY_CACHE_IMAGES, true);
		editor.putBoolean(KEY_API_CACHE, true);
		editor.putBoolean(KEY_SHOW_API_RESPONSE, false);
		editor.putBoolean(KEY_FAST_ALARMS, false);
		editor.putBoolean(KEY_ENABLE_GOOGLE_ANALYTICS, true);
		editor.putBoolean(KEY_BUG_SENSE, true);
		editor.putString(KEY_LOG_URL, "log1.appservice.example");

		if (isInDebugMode() || true) {
			editor.putBoolean(KEY_LOGGER, true);
		}
	    editor.commit();
	
	    // set partner id
		mPref.edit().putInt(KEY_PARTNER_ID, PartnerInitializator.getPartnerId(mContext, this)).commit();
	}
	
	/**
	 * Reads key=value lines from pops_configuration.ini in the external storage root into the
	 * given editor, which the caller must commit. Lines with no '=' or with more than one are
	 * skipped, and a read error silently ends the load.
	 */
	private void setDefaultValuesFromFile(SharedPreferences.Editor editor) {
		try {
			File file = new File(Environment.getExternalStorageDirectory(),"pops_configuration.ini");
			BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
			String line = "";
			try {
				line = bufferedReader.readLine();
				while (line != null) {
					String[] tokens = line.split("=");
					if (2 == tokens.length) {
						addDefaultValue(editor, tokens[0], tokens[1]);
					}
					line = bufferedReader.readLine();
				}
			} catch (Exception e) {
			}
			// Reached after a clean read and also after a read error, since the inner catch
			// swallows it; a missing file throws earlier and skips this.
			bufferedReader.close();
		} catch (Exception e) {
		}		
	}

	private void addDefaultValue(SharedPreferences.Editor editor, String key, String value) {
		// Stores each key with the type its getter reads, because reading a value back as a
		// different type fails; unknown keys, including the host and URL keys, go in as strings.
		if (key.equals(KEY_PARTNER_ID)) {
			try {
				// Non-numeric or non-positive ids write nothing, e.g. "partner_id=abc" or
				// "partner_id=0".
				int valueInt = Integer.parseInt(value);
				if (valueInt > 0) {
					editor.putInt(key, valueInt);
				}
			} catch (Exception e) {
				
			}
		} else if (key.equals(KEY_LOGGER) || 
				key.equals(KEY_CACHE_IMAGES) || 
				key.equals(KEY_API_CACHE) || 
				key.equals(KEY_SHOW_API_RESPONSE) || 
				key.equals(KEY_FAST_ALARMS) || 
				key.equals(KEY_ENABLE_GOOGLE_ANALYTICS) || 
				key.equals(KEY_BUG_SENSE)) {
			try {
				// parseBoolean never throws: "true" in any case gives true, and anything else,
				// such as "yes" or "1", gives false and is still written.
				boolean valueBool = Boolean.parseBoolean(value);
				editor.putBoolean(key, valueBool);
			} catch (Exception e) {
				
			}
		} else if (key.equals(KEY_UPDATE_INTERVAL) || key.equals(KEY_PING_INTERVAL)) {
			try {
				long valueLong = Long.parseLong(value);
				// Same positive-only rule as setUpdateInterval and setPingInterval.
				if (valueLong > 0) {
					editor.putLong(key, valueLong);
				}
			} catch (Exception e) {
				
			}
		} else {
			editor.putString(key, value);
		}
	}
}
