/*
 * Wraps one private SharedPreferences file behind static getters and setters, and holds the string
 * keys the app stores in it. init must run first, because every other method reads sPref and
 * throws NullPointerException while it is null. Writes come in two forms. The Editor overloads
 * only stage a value in an editor from startBatchSets, which the caller must then commit or apply.
 * The key-only overloads open an editor, put the value and commit in one call. The Enc pair
 * encrypts both key and value with a password-based cipher salted by the device's ANDROID_ID and
 * stores them Base64-encoded.
 */
package com.melvinor.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.provider.Settings;

import com.melvinor.utils.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class Pref {

	/**
	 * Name of the preferences file; every key constant below is read and written in this one file,
	 * opened with MODE_PRIVATE.
	 */
	private static final String PREF_NAME = "com.melvinor";
	/**
	 * Set by init and shared by every static method; it is the class's only mutable state.
	 */
	private static SharedPreferences sPref;
	
	public static void init(Context context) {
		sPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);			
	}
	
	/**
	 * Returns a fresh editor. Values put through the Editor overloads below stay pending until the
	 * caller calls commit or apply on it, so a group of settings lands in one write.
	 */
	public static Editor startBatchSets() {
		return sPref.edit();
	}
	
	/**
	 * Only stages the value in the given editor; nothing reaches storage until the caller commits
	 * that editor.
	 */
	public static void setPrefString(Editor editor, String key, String value) {
		Logger.l(4, "setPrefString " + key + "=" + value);
		editor.putString(key, value);
	}
	
	public static void setPrefLong(Editor editor, String key, long value) {
		Logger.l(4, "setPrefLong " + key + "=" + value);
		editor.putLong(key, value);
	}
	
	public static void setPrefBoolean(Editor editor, String key, boolean value) {
		Logger.l(4, "setPrefBoolean " + key + "=" + value);
		editor.putBoolean(key, value);
	}
	
	public static void setPrefInt(Editor editor, String key, int value) {
		Logger.l(4, "setPrefInt " + key + "=" + value);
		editor.putInt(key, value);
	}
	
	/**
	 * Uses commit(), so the write has finished when this returns; the boolean result of commit is
	 * discarded, so a failed write is not reported.
	 */
	public static void setPrefString(String key, String value) {
		Logger.l(4, "setPrefString " + key + "=" + value);
		Editor e = sPref.edit();
		e.putString(key, value);
		e.commit();
	}
	
	/**
	 * Both key and value are encrypted, so the entry is stored under the ciphertext of the key.
	 * Lookup works because encrypt gives the same output for the same input on the same device,
	 * which lets getPrefStringEnc recompute that name. If encrypt fails it returns null, and that
	 * null is passed on as the key or value.
	 */
	public static void setPrefStringEnc(Context context, String key, String value) {
		setPrefString(encrypt(context, key), encrypt(context, value));
	}
	
	public static void setPrefLong(String key, long value) {
		Logger.l(4, "setPrefLong " + key + "=" + value);
		Editor e = sPref.edit();
		e.putLong(key, value);
		e.commit();
	}
	
	public static void setPrefBoolean(String key, boolean value) {
		Logger.l(4, "setPrefBoolean " + key + "=" + value);
		Editor e = sPref.edit();
		e.putBoolean(key, value);
		e.commit();
	}
	
	public static void setPrefInt(String key, int value) {
		Logger.l(4, "setPrefInt " + key + "=" + value);
		Editor e = sPref.edit();
		e.putInt(key, value);
		e.commit();
	}
	
	/**
	 * A missing key returns null.
	 */
	public static String getPrefString(String key) {
		return sPref.getString(key, null); 
	}
	
	/**
	 * Rebuilds the stored name by encrypting the key the same way setPrefStringEnc did, then
	 * decrypts the value it finds. A missing entry yields null, and so does a value whose
	 * decryption throws, because decrypt catches the error and returns null.
	 */
	public static String getPrefStringEnc(Context context, String key) {
		String val = getPrefString(encrypt(context, key));
		if (val != null) {
			val = decrypt(context, val);
		}
		// the decrypted value is not logged, only whether it was found
		Logger.l("getPrefStringEnc: " + (val != null ? "found" : "not found"));
		return val;
	}
	
	/**
	 * A missing key reads as false.
	 */
	public static boolean getPrefBoolean(String key) {
		return sPref.getBoolean(key, false);
	}
	
	public static boolean getPrefBoolean(String key, boolean defaultVal) {
		return sPref.getBoolean(key, defaultVal);
	}
	
	/**
	 * Uses -1 as the value for a missing key, so a stored -1 cannot be told apart from an absent
	 * key; use the two-argument form when -1 is a valid value.
	 */
	public static long getPrefLong(String key) {
		return sPref.getLong(key, -1);
	}
	
	/**
	 * The boxed default is unboxed when getLong is called, so passing null throws
	 * NullPointerException even when the key exists.
	 */
	public static long getPrefLong(String key, Long defaultVal) {
		return sPref.getLong(key, defaultVal);
	}

	/**
	 * As with getPrefLong, -1 stands for both a stored -1 and a missing key.
	 */
	public static int getPrefInt(String key) {
		return sPref.getInt(key, -1);
	}
	
	public static int getPrefInt(String key, int defaultValue) {
		return sPref.getInt(key, defaultValue);
	}
	
	/**
	 * Commits at once. An entry written by setPrefStringEnc is stored under the encrypted key, so
	 * passing its plain key does not remove it.
	 */
	public static void remove(String key) {
		Editor e = sPref.edit();
		e.remove(key);
		e.commit();
	}


	/**
	 * Password for the key derivation. It is the same on every install, so the only per-device
	 * input to the derived key is the ANDROID_ID salt set in encrypt and decrypt.
	 */
	private static final char[] PASSWORD_CHARS = { 'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 'd', 'e', 'r' };

	/**
	 * Converts the text to UTF-8 bytes, with a null property encrypting an empty array. It derives
	 * a key from PASSWORD_CHARS with PBEWithMD5AndDES, using the device's ANDROID_ID as salt and
	 * 20 iterations, and returns the ciphertext as Base64 text. With password, salt and count
	 * fixed, the same input always gives the same output, which is what lets an encrypted key be
	 * looked up again. Any exception is logged and null is returned.
	 */
	private static String encrypt(Context context, final String property) {
		try {
			byte[] in;
			if (property != null) {
				in = property.getBytes("utf-8");
			} else {
				in = new byte[0];
			}

			final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			final SecretKey key = factory.generateSecret(new PBEKeySpec(PASSWORD_CHARS));
			final Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
			// The salt is the device's Settings.Secure.ANDROID_ID. Entries written under one ID
			// therefore encrypt to different names under another ID and are not found once that ID
			// changes.
			pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("utf-8"), 20));

			// Base64 output is ASCII, so building the String as UTF-8 loses nothing.
			return new String(Base64.encode(pbeCipher.doFinal(in), 2), "utf-8");
		} catch (Exception e) {
			Logger.l(e);
		}
		return null;
	}

	/**
	 * Reverses encrypt: it Base64-decodes the stored text, with null decoding as an empty array,
	 * and builds the same key and parameters from PASSWORD_CHARS and ANDROID_ID. It returns the
	 * plaintext as UTF-8. Any exception is logged and gives null.
	 */
	private static String decrypt(Context context, final String property) {
		try {
			byte[] in;
			if (property != null) {
				in = Base64.decode(property, 0);
			} else {
				in = new byte[0];
			}
			final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			final SecretKey key = factory.generateSecret(new PBEKeySpec(PASSWORD_CHARS));
			final Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
			pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("utf-8"), 20));

			return new String(pbeCipher.doFinal(in), "utf-8");
		} catch (Exception e) {
			Logger.l(e);
		}
		return null;
	}

	/**
	 * All keys below are plain strings in the one preferences file, and the nested classes only
	 * group them. Two constants with the same string therefore share one entry:
	 * Update.LAST_UPDATE_TIME and UpdateManager.LAST_UPDATE_TIME both read and write
	 * "last_update_time".
	 */
	public static final String FACEBOOK_USER_ID = "fb_user_id";
	public static final String VISIBLE_PACKS = "visible_packs";
	public static final String LAST_VISIBLE_PACKS_UPDATE = "last_visible_packs_update";
	public static final String FIRST_POP_SET_TIME = "first_pop_set_time";
	public static final String LAST_POP_SET_TIME = "last_pop_set_time";
	public static final String POP_SET_COUNT = "pop_set_count";
	public static final String POP_SHOW_COUNT = "pop_show_count";
	public static final String LAST_NOTIFICATION_TIME = "last_notification_time";
	public static final String IMAGE_CROPPER_HINT_SEEN = "image_cropper_hint_seen";
	public static final String UNLOCK_PACK_PRICE = "unlock_pack_price";
	public static final String SHOW_NO_SIM_POPUP = "show_no_sim_popup";
	public static final String DEFAULT_POP_FIRST_CREATED = "default_pop_first_created";
	public static final String SHOW_LOGIN_FACEBOOK = "show_login_facebook";
	public static final String LAST_SHUFFLE_UPDATE = "last_shuffle_update_";
	public static final String OPENSCREEN_TOOLTIP_SEEN = "openscreen_tooltip_seen";
	public static final String SHOW_DID_YOU_KNOW_POPUP = "show_did_you_know_popup";
	public static final String VIEW_SHUFFLE_COUNT = "view_shuffle_count";
	public static final String SHARE_WITH_HINT = "share_with_hint";
	public static final String TEMP_PARTNER_ID = "temp_partner_id";
	public static final String WHATSAPP_LOGIN_NOTIFY_SEEN = "whatsapp_login_notify_seen";
	
	public static class Featured {
		public static final String FEATURED_PACKS = "featured_packs";
	}
	
	public static class Guide {
		public static final String SHOW_POPOUT_SEND_GUIDE = "show_popout_send_guide";
		public static final String SHOW_POPOUT_GUIDE = "show_popout_guide";
		public static final String SHOW_INFORM_FRIENDS_ON_SET_COUNT = "show_infrom_friends_on_set_count";
		public static final String SHOW_SET_GUIDE = "show_set_guide";
		public static final String POP_REPLY_BALLOON_COUNT = "pop_reply_ballon_count";
		public static final String POP_IN_SET_BALLOON_COUNT = "pop_in_set_ballon_count";
		public static final String SHOW_CONTACT_PICK_GUIDE = "show_contact_pick_guide";
		public static final String SHOW_GALLERY_GUIDE = "show_gallery_guide";
		public static final String SMS_APP_ALERT_SHOW_AGAIN_COUNT = "sms_app_alert_show_again_count";
		public static final String FIRST_TIME_GUIDE_SEEN = "first_time_guide_seen";
	}

	public static class Data {
		public static final String CUSTOM_POP_ID = "custom_pop_id";
	}

	public static class Update {
		public static final String VERSION_CODE = "version_code";
		public static final String LAST_UPDATE_TIME = "last_update_time";
		public static final String LAST_SERVER_UPDATE_TIME = "last_server_update_time";
		public static final String NEW_POPS = "new_pops";
		public static final String NEW_PACKS = "new_packs";
		public static final String SHOW_WHATS_NEW = "show_whats_new_message";
		public static final String FORCED_UPDATE = "forced_update";
		public static final String URL = "url";
		public static final String LAST_CHECK_FOR_NEW_PACK = "last_check_for_new_pack";
		public static final String LAST_NEW_PACK_APK_NOTIFY = "last_new_pack_apk_notify";
	}

	public static class User {
		public static final String IS_REGISTERED = "is_registered";
		public static final String C2DM_CODE = "c2dm_code";
		public static final String REGISTER_TYPE = "register_type";
		public static final String USER_ID = "user_id_new";
		public static final String USER_NAME = "user_name";
		public static final String PRIMARY_EMAIL = "primary_email";
	}

	public static class Facebook {
		public static final String FRIENDS_LIST_CACHE = "friends_list_cache";
		public static final String LAST_SET_FACEBOOK_SHARE_TIME = "last_set_facebook_share_time";
		public static final String FIRST_FACEBOOK_LOGIN = "first_facebook_login";
		public static final String SHOW_ACTIVATION_SCREEN = "show_acitvation_screen";
	}

	public static class InstallParams {
		public static final String INVITOR_ID = "invitor_id";
		public static final String INITIAL_PACK = "initial_pack";
		public static final String REFERRER_SENT = "referrer_sent";
		public static final String REFERRER = "referrer";
		public static final String INSTALL_TIME = "install_time";
		public static final String UTM_TERM = "utm_term";
		public static final String UTM_CONTENT = "utm_content";
		public static final String UTM_CAMPAIGN = "utm_campaign";
	}

	public static class Server {
		public static final String LAST_SERVER_MESSAGE = "last_server_message";
	}

	public static class SMS {
		public static final String LAST_NEW_SMS_TIME = "last_new_sms_time";
	}

	public static class Test {
		public static final String LAST_TEST = "last_test";
		public static final String PROMO_POP = "promo_pop";
		public static final String PREMIUM_TEST = "premium_test";
		public static final String TEST_POP = "test_pop";
		public static final String TEST_ACTIVATED = "test_activated";
		public static final String SHOW_INCOMING_POP_ALERT_COUNT = "show_incoming_pop_alert_count";
		public static final String SHOW_CANCEL_MESSAGE = "show_cancel_message";
		public static final String LAST_TEST_SHOWN_ID = "last_test_shown_id";
	}

	public static class Notification {
		public static final String NOTIFICATION_LOG_FILTER = "notification_log_filter";
		public static final String SHOW_NOTIFICATIONS = "show_notifications";
		public static final String SHOW_UPDATES = "show_updates";
	}

	public static class Lock {
		public static final String INVITED_FRIENDS = "invited_friends";
		public static final String POP_UNLOCK_TYPES = "pop_uplock_types";
	}

	public static class Counters {
		public static final String PACKS_SCREEN_SEEN_COUNT = "packs_screen_seen_count";
	}

	public static class Player {
		public static final String SHOW_FIRST_TIME_PLAYER_CONTROL = "show_first_time_player_control";
		public static final String PLAYER_HINT_CANCELLED = "player_hint_cancelled";
		public static final String PLAYER_POP_COUNT = "player_pop_count";
		public static final String LAST_POPIN_ALERT_IN_THREAD_TIME = "last_popin_alert_in_thread_time";
	}

	public static class Stats {
		public static class Install {
			public static final String FIRST_TIME = "first_time_2";
			public static final String START_PAGE_COUNT = "start_page_count";
			public static final String PREV_VERSION_CODE = "prev_version_code";
		}

		public static final String SET_COUNTER = "set_counter";
		public static final String POP_COUNTER = "pop_counter";
		public static final String LAST_DAILY_STATS_SEND_TIME = "last_daily_Stats_send_time";
		public static final String LAST_KEEP_ALIVE_TIME = "last_keep_alive_time";
	}

	public static class Like {
		public static final String LIKED_POPS = "liked_pops";
		public static final String IS_LIKING_POPS = "is_liking_pops";
	}

	public static class DeviceProperties {
		public static final String RESOLUTION_ID = "resolution_id";
		public static final String DEVICE_ID = "device_id";
		/**
		 * This is "user_id", which differs from User.USER_ID ("user_id_new"), so the two constants
		 * name separate entries.
		 */
		public static final String USER_ID = "user_id";
	}

	public static class Setup {
		public static final String SEND_MESSAGE_FIRST_TIME = "send_message_first_time";
		public static final String POPOUT_FIRST_TIME = "popout_first_time";
		public static final String THIRD_PARTY_APPS_HANDLED = "third_party_apps_handled";
		public static final String ACTIVATE_TOP_SERVICES = "activate_top_services";
		public static final String ONE_TIME_MORE_ACTIVATIONS_SERVICES = "onr_time_more_activation_services";
		public static final String FIRST_TIME_VIDEO = "first_time_video_explenation";
		public static final String BETA_FIRST_TIME = "beta_first_time";
		public static final String SETUP_DONE = "setup_done_2";
		public static final String PHONE_NUMBER_ADDED = "phone_number_added";
	}

	public static class AccessibilityService {
		public static final String ACCESSIBILITY_GRANTED = "accessibility_granted_2";
		public static final String FIRST_ACCESSIBILITY_GRANTED = "first_accessibility_granted_2";
		public static final String ACTIVATION_CALLER = "activation_caller";
		public static final String ACTIVATION_CALLER_DATA = "activation_caller_data";
		public static final String ACTIVATE_SERVICE_NAME = "activate_service_name";
		public static final String ACTIVATE_FB_JSON = "activate_fb_json";
	}

	public static class Intro {
		public static final String INITIAL_LOG_POPULATED = "initial_log_populated";
		public static final String SHOW_INTRO = "show_intro";
		public static final String TRIED_DEVICE_NUMBER_AUTHENTICATION = "device_auth";
		public static final String FIRST_RUN_FROM_INTRO = "first_run_from_intro";

	}
	
	public static class Eula {
		public static final String EULA_ACCEPTED = "eula_accepted";
	}

	public static class RateUs {
		public static final String RateUsFirstAttemptTime = "rate_first_time";
		public static final String RateUsSecondAttemptTime = "rate_second_time";
		public static final String HasRatedUs = "has_rated_us";
	}
	
	/**
	 * These keys are stored in plain form unless a caller passes them through setPrefStringEnc;
	 * nothing in this class encrypts them on its own.
	 */
	public static class Email {
		public static class Gmail {
			public static final String GMAIL_LOGIN_USING_2STEP_AUTH = "gmail_login_using_2step_auth";
			public static final String GMAIL_PASSWORD = "gmail_password";
			public static final String GMAIL_USERNAME = "gmail_username";
		}
		
		public static class Hotmail {
			public static final String HOTMAIL_USERNAME = "hotmail_username";
			public static final String HOTMAIL_PASSWORD = "hotmail_password";
		}
	}

	public static class PopsSettings {
		public static final String NEW_CONTENT_ENABLED = "notifications_enabled";
		public static final String PRIVACY = "_privacy_enabled";
		public static final String INFORM_FRIENDS_ON_SET = "infrom_friends_on_set";
		public static final String LANGUAGE = "language";
		public static final String PAUSE_MODE_END_TIME = "pause_mode_end_time";
		public static final String PAUSE_MODE_START_TIME = "pause_mode_start_time";
		public static final String POPS_SOUND = "sound";
		public static final String VIBRATE = "vibrate";
		public static final String OPEN_SCREEN_POPS = "on_screen_pops";
		public static final String BLOCK_POP_OUT = "block_pop_out";
		public static final String AUTO_SHARE = "facebook_share";
		public static final String MISSED_POPS = "missed_pops";
		public static final String NOTIFICATION_CONTENT_TIMING = "notification_content_timing";
		public static final String NOTIFICATION_CONTENT = "notification_content";
		/**
		 * Unlike the String key constants around them, these four are int values rather than key
		 * names, and 0 and 1 each appear twice.
		 */
		public static final int NOTIFICATION_CONTENT_TIMING_START = 0;
		public static final int NOTIFICATION_CONTENT_TIMING_END = 1;
		public static final int NOTIFICATION_CONTENT_SHOW= 0;
		public static final int NOTIFICATION_CONTENT_HIDE= 1;
		public static final String POP_DISMISS_TIME = "pop_dismiss_time";
		public static final String FIRST_SETALL_FROM_SHUFFLE = "first_setall_from_shuffle";
		
		public static class Shuffle {
			public static final String SHUFFLE_ENABLED = "shuffle_pops";
			public static final String SHUFFLE_LIST = "shuffle_pops_list";
		}
		
		public static class Rating {
			public static final String SHOW_RATING_DIALOG = "show_rating_dialog";
			public static final String GIFT_POP_POSITION_IN_GALLERY = "gift_pop_position_in_gallery";
			public static final String CHECK_FOR_USER_MARKET_RATING = "check_for_user_market_rating";
		}
		
		public static class SleepMode {
			public static final String SLEEP_MODE_ENABLE = "sleep_mode_enable";
			public static final String SLEEP_MODE_ENABLE_NOTIFICATION = "sleep_mode_notification";
			public static final String SLEEP_MODE_ENABLE_NOTIFICATION_IN_APP = "sleep_mode_notification_in_app";
			
			public static final String SLEEP_MODE_FROM_HOUR = "sleep_mode_from_h";
			public static final String SLEEP_MODE_FROM_MINUTES = "sleep_mode_from_m";
			public static final String SLEEP_MODE_TO_HOUR = "sleep_mode_to_h";
			public static final String SLEEP_MODE_TO_MINUTES = "sleep_mode_to_m";
		}
	}

	public static class UpdateManager {
		public static final String LAST_PACKAGES_COUNT = "last_packages_count";
		public static final String LAST_UPDATE_TIME = "last_update_time";
	}

	public static class PopsGallery {
		public static final String FIRST_TIME_POP_GALLERY = "pops_gallery_first_time";
	}

	public static class DeutscheDialog {
		public static final String DEUTSCHE_GIFT_SHOWN = "deutsche_gift_dialog";
		public static final String ATNT_UPDATE_LAST_SHOW_TIME = "atnt_updatE_last_show_time";
	}
}
