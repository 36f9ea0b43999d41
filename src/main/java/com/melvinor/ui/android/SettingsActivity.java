/*
 * Builds the settings screen: one toggle row per service whose app is installed, a fixed set of
 * preference-backed feature toggles, a sleep-mode time range, a language picker and a feedback
 * action. onCreate inflates everything once. The list of service rows is stored as the tag of the
 * settings container, so onResume and the more/less expander can reach it without a field. Each
 * toggle keeps its on/off state as a Boolean tag on its ImageView. A click flips that tag, swaps
 * the on/off image and then writes a Pref key or starts or stops a PopService. Choosing a
 * different language saves it and restarts MainActivity.
 */
package com.melvinor.ui.android;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melvinor.PopsApp;
import com.melvinor.app.R;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.common.services.PopService;
import com.melvinor.common.services.ServiceManager;
import com.melvinor.services.acc.AccessibilityPopService;
import com.melvinor.services.acc.CalendarService;
import com.melvinor.services.facebook.FacebookService;
import com.melvinor.ui.services.LoginAccessibility;
import com.melvinor.ui.services.LoginFacebook;
import com.melvinor.ui.services.LoginGmail;
import com.melvinor.ui.services.LoginTwitter;
import com.melvinor.ui.utils.FontUtils;
import com.melvinor.ui.utils.FontUtils.Font;
import com.melvinor.utils.VersionUtils;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * Relies on BaseActivity for isInitialized and trackEvent, which every toggle handler here calls
 * to record settings events.
 */
public class SettingsActivity extends BaseActivity {
	
	/**
	 * Called with the new state after a feature toggle has flipped its image and tag; the click
	 * handler ignores the returned value.
	 */
	public interface OnFeatureToggleListener {
		boolean onFeatureToggle(boolean on);
	}
	
	/**
	 * Number of service rows shown before the expander; later rows start GONE. Example: 8
	 * installed services leave rows 6 to 8 hidden and the expander reads "3" plus the "more"
	 * string.
	 */
	private final static int INIT_VISIBLE_SERVICES_COUNT = 5;
	private ViewGroup mSettingsView;
	private TextView mLangSummary;
	private CompoundButton mPauseModeCheckbox;
	private Boolean mIsInPauseModeSubMenu;
	/**
	 * Each entry is "name;iso" as built by buildLanguages, and getLangName, getLangIso and
	 * showLangList split on that semicolon.
	 */
	private ArrayList<String> mLanguages;
	
	private TextView mSleepModeFrom;
	private TextView mSleepModeTo;
	private View mSleepModeTimeSettings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The layout and all rows are built only when isInitialized returns true.
        if (isInitialized()) {
        	setContentView(R.layout.activity_settings);
        	// Fonts are applied only to views present in the layout now; service rows inflated
        	// later get the same font in inflateServiceView.
        	FontUtils.setFontForChilds((ViewGroup)findViewById(R.id.root),Font.REGULAR);
        	// Languages must be loaded before inflateFeatures, because the language row's summary
        	// is looked up through getLangName, which scans mLanguages.
        	mLanguages = buildLanguages(getApplicationContext());
        	mSettingsView = (ViewGroup)findViewById(R.id.settings_list);
        	LayoutInflater inflater = LayoutInflater.from(this);
        	ArrayList<View> servicesViews = inflateServiceViews(inflater);
        	// The row list rides on the container's tag so that onResume and the expander click
        	// handlers can read it back with a cast.
        	mSettingsView.setTag(servicesViews);
        	// Passes the number of rows actually added, which counts only services with an
        	// installed app, not every ordered service.
        	inflateMoreServicesView(servicesViews.size());
        	inflateFeatures(inflater);
        }
	}
	

	@Override
	public void onResume(){
		super.onResume();
		// Runs on every resume, including the first after onCreate. Returning from a login screen
		// started by a toggle therefore re-syncs every service image with the service's real
		// state.
		if (mSettingsView.getTag() != null) {
			Logger.l("recycle settings view");
			// onResume runs on the UI thread, so runOnUiThread executes the Runnable immediately
			// rather than posting it.
			runOnUiThread(new Runnable() {				
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					updateServicesViews((ArrayList<View>)mSettingsView.getTag());					
				}
			});
		}
	}
	
	/**
	 * Walks the parser events of the language_list XML resource and joins each language start
	 * tag's name and iso attributes with a semicolon; a made-up entry name "English", iso "en"
	 * becomes "English;en". Any exception is logged, and the entries gathered up to that point are
	 * returned, possibly none.
	 */
	private ArrayList<String> buildLanguages(Context context) {
		ArrayList<String> retVal = new ArrayList<String>();
		try {
			XmlPullParser xpp = context.getResources().getXml(R.xml.language_list);
			while (XmlPullParser.END_DOCUMENT != xpp.getEventType()) {
				String tag = xpp.getName();
				// The event-type test comes first, so tag.equals runs only on start tags, where
				// getName is non-null; for text or end-document events getName can return null.
				if (XmlPullParser.START_TAG == xpp.getEventType() && tag.equals("language")) {
					String name = xpp.getAttributeValue(null, "name");
					String iso = xpp.getAttributeValue(null, "iso");
					retVal.add(name + ";" + iso);
				}
				// Advancing here is what lets the loop reach END_DOCUMENT; an exception from next
				// ends the walk through the catch.
				xpp.next();
			}

		} catch (Exception e) {
			Logger.l(e);
		}
		return retVal;
	}
	
	/**
	 * Keeps the order from getOrderedServices and skips any service none of whose package names
	 * resolve on the device. The returned list holds exactly the rows added, in display order,
	 * which is the order the expander indexes from INIT_VISIBLE_SERVICES_COUNT.
	 */
	private ArrayList<View> inflateServiceViews(LayoutInflater inflater) {
		ArrayList<View> servicesViews = new ArrayList<View>();
		LinearLayout content = (LinearLayout)mSettingsView.findViewById(R.id.services);
		// The cast requires the application object to be a PopsApp, which supplies the
		// ServiceManager.
		PopsApp app = (PopsApp)mSettingsView.getContext().getApplicationContext();
		ServiceManager sm = app.getServiceManager();
		ArrayList<PopService> services = sm.getOrderedServices();
		for (int i = 0; i < services.size(); i++) {
			PopService service = services.get(i);
			if (isAppExists(service.getPackagesNames())) {
				View item = inflateServiceView(inflater,service);
				content.addView(item);
				// Counts the container's children after the add, so with an empty container the
				// sixth and later rows start hidden.
				if (content.getChildCount() > INIT_VISIBLE_SERVICES_COUNT) {
					item.setVisibility(View.GONE);
				}
				servicesViews.add(item);
			}
		}
		return servicesViews;
	}
	
	private void inflateMoreServicesView(int servicesCount) {
		View expandService = mSettingsView.findViewById(R.id.expand_services);
		expandService.setTag(servicesCount);
		// Below five rows there is nothing to reveal, so the expander is hidden; otherwise it
		// starts in expand mode. For example, 7 rows shows "2" plus the "more" string.
		if (servicesCount < INIT_VISIBLE_SERVICES_COUNT) {
			expandService.setVisibility(View.GONE);
		} else {
			expandService.setVisibility(View.VISIBLE);
			setMoreServicesAsExpand(expandService);
		}
	}

	/**
	 * Reads the total row count from the expander's own tag, set in inflateMoreServicesView. Each
	 * click reveals the hidden rows and then replaces this listener with the collapse one, so the
	 * expander alternates between the two modes.
	 */
	private void setMoreServicesAsExpand(View expandService) {
		Integer servicesCount = (Integer)expandService.getTag();
		TextView expandServiceText = (TextView)expandService.findViewById(R.id.expand_services_text);
		// The subtraction is done on the numbers before any string joins, so a tag of 8 yields "3
		// " followed by the localized "more" text.
		expandServiceText.setText(servicesCount - INIT_VISIBLE_SERVICES_COUNT + " " + getString(R.string.settings_more));
		expandService.setOnClickListener(new View.OnClickListener() {			
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View view) {		
				ArrayList<View> servicesViews = (ArrayList<View>)mSettingsView.getTag();
				for (int i = INIT_VISIBLE_SERVICES_COUNT; i < servicesViews.size(); i++) {
					servicesViews.get(i).setVisibility(View.VISIBLE);					
				}
				setMoreServicesAsLess(view);				
			}			
		});
	}
	
	/**
	 * Mirror of setMoreServicesAsExpand: the click hides every row from index
	 * INIT_VISIBLE_SERVICES_COUNT on and switches the expander back to expand mode and its count
	 * text.
	 */
	private void setMoreServicesAsLess(View expandService) {
		((TextView)expandService.findViewById(R.id.expand_services_text)).setText(R.string.settings_less);
		expandService.setOnClickListener(new View.OnClickListener() {			
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View view) {		
				ArrayList<View> servicesViews = (ArrayList<View>)mSettingsView.getTag();
				for (int i = INIT_VISIBLE_SERVICES_COUNT; i < servicesViews.size(); i++) {
					servicesViews.get(i).setVisibility(View.GONE);					
				}
				setMoreServicesAsExpand(view);			
			}
		});
	}
	
	/**
	 * Sets up the fixed rows in the settings container. Each checkbox row reads its initial state
	 * from a Pref key, and its listener writes the new state back to that same key, so the key
	 * strings in each pair must stay identical.
	 */
	private void inflateFeatures(LayoutInflater inflater) {
		View content = mSettingsView;	
		
		boolean soundInitValue = Pref.getPrefBoolean("sound");
		initFeatureCheckbox(content.findViewById(R.id.sounds),R.string.sounds,0,R.drawable.settings_sounds,soundInitValue, new OnFeatureToggleListener() {			
			@Override
			public boolean onFeatureToggle(boolean on) {
				if (on) {
					SettingsActivity.this.trackEvent("settings","sound-enable",null,null);	
				} else {
					SettingsActivity.this.trackEvent("settings","sound-disable",null,null);
				}
				Logger.l("sound change: " + on);
				Pref.setPrefBoolean("sound", on);
				return true;
			}
		});		
				
		View vibrate = content.findViewById(R.id.vibrate);
		boolean vibrateInitValue = Pref.getPrefBoolean("vibrate");
		initFeatureCheckbox(vibrate,R.string.vibrate,R.string.vibrate_summary,R.drawable.settings_vibrate,vibrateInitValue, new OnFeatureToggleListener() {			
			@Override
			public boolean onFeatureToggle(boolean on) {
				if (on) {
					SettingsActivity.this.trackEvent("settings","vibrate-enable",null,null);	
				} else {
					SettingsActivity.this.trackEvent("settings","vibrate-disable",null,null);
				}
				Logger.l("vibrate change: " + on);
				Pref.setPrefBoolean("vibrate", on);
				return true;
			}
		});
		
		boolean openScreenInitValue = Pref.getPrefBoolean("on_screen_pops");
		initFeatureCheckbox(content.findViewById(R.id.open_screen), R.string.open_screen, R.string.open_screen_summary, R.drawable.settings_open_screen, openScreenInitValue, new OnFeatureToggleListener() {			
			@Override
			public boolean onFeatureToggle(boolean on) {
				if (on) {
					SettingsActivity.this.trackEvent("settings", "open-screen-enable",null,null);
				} else {
					SettingsActivity.this.trackEvent("settings", "open-screen-disable", null, null);
				}
				Logger.l("open screen change: " + on);
				Pref.setPrefBoolean("on_screen_pops", on);
				return true;
			}			
		});
		
		// Sleep mode gets its own setup because its toggle also shows or hides the time range and
		// recolors it.
		initSleepMode(content.findViewById(R.id.sleep_mode));
		
		boolean privacyInitValue = Pref.getPrefBoolean("_privacy_enabled");
		// Unlike the other toggles, privacy changes are only logged and saved; no trackEvent call
		// is made.
		initFeatureCheckbox(content.findViewById(R.id.privacy),R.string.privacy,R.string.privacy_summary,R.drawable.settings_privacy,privacyInitValue, new OnFeatureToggleListener() {			
			@Override
			public boolean onFeatureToggle(boolean on) {
				Logger.l("privacy change: " + on);
				Pref.setPrefBoolean("_privacy_enabled", on);
				return true;
			}
		});				

		boolean notifications = Pref.getPrefBoolean("notifications_enabled");
		initFeatureCheckbox(content.findViewById(R.id.notifications), R.string.new_content, R.string.new_content_summary, R.drawable.settings_new_content, notifications, new OnFeatureToggleListener() {
	
			@Override
			public boolean onFeatureToggle(boolean on) {
				if (on) {
					SettingsActivity.this.trackEvent("settings", "notifications-enable", null, null);
				} else {
					SettingsActivity.this.trackEvent("settings", "notifications-disable", null, null);
				}
				Logger.l("notifications change: " + on);				
				Pref.setPrefBoolean("notifications_enabled",on);
				return true;
			}
		});		
		
		boolean autoShare = Pref.getPrefBoolean("facebook_share");
		initFeatureCheckbox(content.findViewById(R.id.auto_share),R.string.auto_share,R.string.auto_share_summary,R.drawable.settings_sharing, autoShare, new OnFeatureToggleListener() {			
			@Override
			public boolean onFeatureToggle(boolean on) {
				if (on) {
					SettingsActivity.this.trackEvent("settings", "autoshare-enable", null, null);
				} else {
					SettingsActivity.this.trackEvent("settings", "autoshare-disable", null, null);
				}
				Logger.l("facebook share change: " + on);
				Pref.setPrefBoolean("facebook_share", on);
				return true;
			}
		});
		// With the stored language code "ja", the auto-share summary is drawn at a smaller 11dip.
		if ("ja".equals(Pref.getPrefString("language"))) {
			TextView autoShareSummary = ((TextView)content.findViewById(R.id.auto_share).findViewById(R.id.summary));
			autoShareSummary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		}
	
		View langView = content.findViewById(R.id.lang);
		initFeatureButton(langView,R.string.lang,0,R.drawable.settings_lang, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showLangList();
			}
		});
		// The summary text is kept in a field. It shows the name matching the stored code, and
		// getLangName falls back to "en" when no code is stored.
		mLangSummary = (TextView)langView.findViewById(R.id.summary);
		mLangSummary.setText(getLangName(Pref.getPrefString("language")));
		mLangSummary.setVisibility(View.VISIBLE);
		
		initFeatureButton(content.findViewById(R.id.feedback), R.string.feedback, 0, R.drawable.settings_feedback, new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				sendFeedback();
			}
		});
					
		initVersionField(content.findViewById(R.id.version));
	}
	
	/**
	 * A null or empty code is treated as "en". The lookup is a linear scan comparing the part
	 * after the semicolon, and it returns an empty string when no entry matches.
	 */
	private String getLangName(String iso) {
		if (TextUtils.isEmpty(iso)) {
			iso = "en";
		}		
		for (String language : mLanguages) {
			String[] tokens = language.split(";");
			if (tokens[1].equals(iso)) {
				return tokens[0];
			}	
		}
		return "";
	}
	
	/**
	 * Reverse of getLangName: the first entry whose name matches gives its code. An unmatched name
	 * yields an empty string, which changeLanguage then stores as the language.
	 */
	private String getLangIso(String name) {
		for (String language : mLanguages) {
			String[] tokens = language.split(";");
			if (tokens[0].equals(name)) {
				return tokens[1];
			}	
		}
		return "";
	}
	
	/**
	 * names is built in the same order as mLanguages, so the index the dialog reports maps back to
	 * the right entry before getLangIso resolves its code.
	 */
	private void showLangList() {
		String[] names = new String[mLanguages.size()];
		for (int i = 0; i < mLanguages.size(); i++) {
			names[i] = mLanguages.get(i).split(";")[0] ;			
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(names, new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String iso = getLangIso(names[which]);
				changeLanguage(iso);								
			}
		});
		builder.show();
	}
	
	/**
	 * The event is tracked even when the choice equals the current language. An empty stored
	 * language is first saved as "en"; for example, stored "" and chosen "en" saves "en" and does
	 * not restart.
	 */
	private void changeLanguage(String lang) {
		trackEvent("settings", "change-language", lang, null);
		String currLang = Pref.getPrefString("language");
		if (TextUtils.isEmpty(currLang)) {
			currLang = "en";
			Pref.setPrefString("language", currLang);
		}
		// A different code is saved before MainActivity is started, so the restarted screens see
		// the new language; the start_settings extra goes to MainActivity along with the clear
		// flags.
		if (!currLang.equals(lang)) {
			Pref.setPrefString("language", lang);
			Intent intent = new Intent(this,MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("start_settings", true);
			startActivity(intent);
			finish();    			
			// Called right after finish so that neither this activity's exit nor the restart is
			// animated.
			overridePendingTransition(0, 0);
		}
	}
	
	private void initVersionField(View view) {
		TextView versionText = (TextView)view.findViewById(R.id.version_text);
		versionText.setText(VersionUtils.getVersion(this));
	}
	
	/**
	 * The whole row takes the click. A summaryRes of 0 means the row has no summary, and it is
	 * hidden; any positive resource id is shown. On displays at most 480 pixels wide the title is
	 * set to 20dip.
	 */
	private void initFeatureButton(View view, int textRes, int summaryRes, int iconRes,
			View.OnClickListener listener) {
		view.setOnClickListener(listener);
		TextView text = (TextView)view.findViewById(R.id.text);
		text.setText(textRes);
		Display d = getWindow().getWindowManager().getDefaultDisplay();
    	if (d.getWidth() <= 480) {
        	text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        }
		ImageView icon = (ImageView)view.findViewById(R.id.icon);
		icon.setImageResource(iconRes);
		TextView summary = (TextView)view.findViewById(R.id.summary);
		if (summaryRes > 0) {
			summary.setVisibility(View.VISIBLE);
			summary.setText(summaryRes);
		} else {
			summary.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The listener is stored as the row's tag, and the toggle image's Boolean tag starts as on.
	 * Clicking the toggle flips that tag and the image, then passes the new state to the listener.
	 */
	private CompoundButton initFeatureCheckbox(View view,int textRes,int summaryRes,int iconRes,boolean on,OnFeatureToggleListener listener) {
		view.setTag(listener);
		
		TextView text = (TextView)view.findViewById(R.id.text);
		text.setText(textRes);
		
		TextView summary = (TextView)view.findViewById(R.id.summary);
		if (summaryRes > 0) {
			summary.setVisibility(View.VISIBLE);
			summary.setText(summaryRes);
		} else {
			summary.setVisibility(View.GONE);
		}
		
		// On displays at most 480 pixels wide, the title is set to 20dip and the summary to 12dip,
		// matching the sizes used for the other rows.
		Display d = getWindow().getWindowManager().getDefaultDisplay();
    	if (d.getWidth() <= 480) {
        	text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        	summary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }
		
		ImageView icon = (ImageView)view.findViewById(R.id.icon);
		icon.setImageResource(iconRes);
		
		ImageView toggle = (ImageView)view.findViewById(R.id.toggle);
		// The Boolean tag is the only record of this toggle's state; the click handler reads it to
		// decide which way to flip.
		toggle.setTag(on);
		toggle.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if ((Boolean)v.getTag()) {
					v.setTag(false);
					((ImageView)v).setImageResource(R.drawable.off_btn);
				} else {
					v.setTag(true);
					((ImageView)v).setImageResource(R.drawable.on_btn);
				}
				// the feature row holds its toggle listener as its tag
				View parent = (View)v.getParent().getParent();
				// The toggle must sit exactly one container below the row passed to
				// initFeatureCheckbox; if the nesting in the layout changes, this lookup reaches
				// the wrong view and its tag.
				OnFeatureToggleListener listener = (OnFeatureToggleListener)parent.getTag();
				// The listener runs after the tag is flipped, so it receives the new state, for
				// example true when the toggle moves from off to on.
				if (null != listener) listener.onFeatureToggle((Boolean)v.getTag());
			}
		});
		if (on) {
			toggle.setImageResource(R.drawable.on_btn);
		} else {
			toggle.setImageResource(R.drawable.off_btn);
		}
		return null;
	}
	
	/**
	 * Wires the sleep-mode toggle, which saves sleep_mode_enable and refreshes the time range. It
	 * also fills the from and until times from their stored hour and minute ints, and makes both
	 * each time text and its label open the matching time picker.
	 */
	private void initSleepMode(View view) {
		mSleepModeTimeSettings = view.findViewById(R.id.time_settings);
		boolean initiallyOn = Pref.getPrefBoolean("sleep_mode_enable");
		ImageView toggle = (ImageView)view.findViewById(R.id.toggle);
		toggle.setTag(initiallyOn);
		toggle.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// checked stays false unless the off-to-on branch runs, so it always equals the
				// new state saved below.
				boolean checked = false;
				if ((Boolean)v.getTag()) {
					v.setTag(false);
					((ImageView)v).setImageResource(R.drawable.off_btn);
				} else {
					checked = true;
					v.setTag(true);
					((ImageView)v).setImageResource(R.drawable.on_btn);
				}
				Pref.setPrefBoolean("sleep_mode_enable", checked);
				updateSleepModeUI(checked);								
			}
		});
		if (initiallyOn) {
			toggle.setImageResource(R.drawable.on_btn);
		} else {
			toggle.setImageResource(R.drawable.off_btn);
		}
		
		Display d = getWindow().getWindowManager().getDefaultDisplay();
    	if (d.getWidth() <= 480) {
    		((TextView)view.findViewById(R.id.text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
    		((TextView)view.findViewById(R.id.summary)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }

		int fromHour = Pref.getPrefInt("sleep_mode_from_h");
		int fromMinute = Pref.getPrefInt("sleep_mode_from_m");
		mSleepModeFrom = (TextView)view.findViewById(R.id.from);
		// The stored hour and minute are zero-padded; hour 7 and minute 5 show as "07:05".
		mSleepModeFrom.setText(pad(fromHour) + ":" + pad(fromMinute));
		mSleepModeFrom.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				pickSleepModeFrom();		
			}
		});
		
		TextView fromLabel = (TextView)view.findViewById(R.id.from_label);
		// The label is kept as the time view's tag so that updateSleepModeUI can recolor it
		// through mSleepModeFrom alone.
		mSleepModeFrom.setTag(fromLabel);
		fromLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickSleepModeFrom();
			}
		});
		
		int toHour = Pref.getPrefInt("sleep_mode_to_h");
		int toMinute = Pref.getPrefInt("sleep_mode_to_m");
		mSleepModeTo = (TextView)view.findViewById(R.id.until);
		mSleepModeTo.setText(pad(toHour) + ":" + pad(toMinute));
		mSleepModeTo.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				pickSleepModeUntil();		
			}
		});
		
		TextView toLabel = (TextView)view.findViewById(R.id.until_label);
		// Both label tags have to be set before updateSleepModeUI runs at the end of this method,
		// since it casts and recolors them.
		mSleepModeTo.setTag(toLabel);
		toLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickSleepModeUntil();
			}
		});

		// the time settings show the stored state from the start
		updateSleepModeUI(initiallyOn);
	}

	/**
	 * When enabled, the time block is shown and the times and labels are white; when disabled, the
	 * block is GONE and they turn light gray. It needs mSleepModeFrom, mSleepModeTo and their
	 * label tags, all set in initSleepMode.
	 */
	private void updateSleepModeUI(boolean enable) {
		if (enable) {
			mSleepModeTimeSettings.setVisibility(View.VISIBLE);
			mSleepModeFrom.setTextColor(Color.WHITE);
			TextView fromLabel = (TextView)mSleepModeFrom.getTag();
			fromLabel.setTextColor(Color.WHITE); 
			mSleepModeTo.setTextColor(Color.WHITE);
			TextView toLabel = (TextView)mSleepModeTo.getTag();
			toLabel.setTextColor(Color.WHITE);
		} else {
			mSleepModeTimeSettings.setVisibility(View.GONE);
			mSleepModeFrom.setTextColor(Color.LTGRAY);
			TextView fromLabel = (TextView)mSleepModeFrom.getTag();
			fromLabel.setTextColor(Color.LTGRAY);
			mSleepModeTo.setTextColor(Color.LTGRAY);
			TextView toLabel = (TextView)mSleepModeTo.getTag();
			toLabel.setTextColor(Color.LTGRAY);
		}
	}
	
	/**
	 * Does nothing unless sleep mode is stored as enabled. The picker opens at the stored time and
	 * uses the device's 24-hour setting. Both ints and the displayed text are written only when a
	 * time is set, so cancelling leaves everything as it was.
	 */
	private void pickSleepModeFrom() {
		if (Pref.getPrefBoolean("sleep_mode_enable")) {
			int fromHour = Pref.getPrefInt("sleep_mode_from_h");
			int fromMinute = Pref.getPrefInt("sleep_mode_from_m");
			TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {				
				@Override
				public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
					Pref.setPrefInt("sleep_mode_from_h", hourOfDay);
					Pref.setPrefInt("sleep_mode_from_m", minute);
					mSleepModeFrom.setText(pad(hourOfDay) + ":" + pad(minute));					
				}
			}, fromHour, fromMinute, DateFormat.is24HourFormat(this));
			dialog.show();
		}
	}
	
	/**
	 * Same flow as pickSleepModeFrom but for the until time, using the sleep_mode_to keys and
	 * mSleepModeTo.
	 */
	private void pickSleepModeUntil() {
		if (Pref.getPrefBoolean("sleep_mode_enable")) {
			int toHour = Pref.getPrefInt("sleep_mode_to_h");
			int toMinute = Pref.getPrefInt("sleep_mode_to_m");
			TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {				
				@Override
				public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
					Pref.setPrefInt("sleep_mode_to_h", hourOfDay);
					Pref.setPrefInt("sleep_mode_to_m", minute);
					mSleepModeTo.setText(pad(hourOfDay) + ":" + pad(minute));					
				}
			}, toHour, toMinute, DateFormat.is24HourFormat(this));
			dialog.show();
		}
	}
	
	/**
	 * Builds one service row. Its toggle's tag holds the PopService, which updateServicesViews
	 * reads back on resume. Turning off stops, saves and tracks the service. Turning on shows the
	 * on image first, then takes one of three paths.
	 */
	private View inflateServiceView(LayoutInflater inflater,PopService service) {
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.settings_item_check,null);
		FontUtils.setFontForChilds(view,Font.REGULAR);
		ImageView toggle = (ImageView)view.findViewById(R.id.toggle);
		toggle.setTag(service);
		toggle.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				PopService service = (PopService)v.getTag();
				if (service.isEnabled()) {
					service.stop();
					service.save(SettingsActivity.this);
					((ImageView)v).setImageResource(R.drawable.off_btn);
					trackEvent("settings","service-disable",service.getName(),null);
				} else {
					((ImageView)v).setImageResource(R.drawable.on_btn);
					// The accessibility check must come before isInitialized, because an
					// initialized facebook service without the grant would otherwise be started
					// directly.
					if (isFacebookSemiActive(service)) {
						ActivateAccService activateAccService = new ActivateAccService(service);
						activateAccService.run();
					} else	if (service.isInitialized()) {
						trackEvent("settings","service-enable",service.getName(),null);
						service.start(SettingsActivity.this);
						service.save(SettingsActivity.this);
					} else {
						// When no action is returned, as for "sms", which getActivateAction starts
						// itself, only the image changes here until updateServicesViews next runs.
						Runnable runnable = getActivateAction(service);
						if (null != runnable) runnable.run();
					}
				}
			}
		});
		if (service.isEnabled()) {
			toggle.setImageResource(R.drawable.on_btn);
		} else {
			toggle.setImageResource(R.drawable.off_btn);
		}
		TextView text = (TextView)view.findViewById(R.id.text);
		String serviceName = service.getFriendlyName();
		// Calendar rows use the localized calendar string instead of the service's friendly name.
		if (service instanceof CalendarService) {
			serviceName = getString(R.string.calendar);
		}
		text.setText(serviceName);
		Display d = getWindow().getWindowManager().getDefaultDisplay();
    	if (d.getWidth() <= 480) {
        	text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        }
		view.findViewById(R.id.summary).setVisibility(View.GONE);
		ImageView icon = (ImageView)view.findViewById(R.id.icon);
		setAppIcon(icon, service);
		return view;
	}
	
	/**
	 * True only for an initialized FacebookService while the accessibility_granted_2 preference is
	 * false; every other service gives false.
	 */
	private boolean isFacebookSemiActive(PopService service){
		boolean result = false;
		if ((service instanceof FacebookService)) {    			
			FacebookService fbService = (FacebookService)service;			
			if (fbService.isInitialized()) {
				if (!Pref.getPrefBoolean("accessibility_granted_2")) {    					
					result = true;
				}
			}				
		}
		return result;
	}
	
	/**
	 * Mirrors the service's isEnabled onto a CompoundButton's checked state.
	 */
	private void setToggleButtonState(PopService service, CompoundButton checkbox) {
		if (service.isEnabled()) {
			checkbox.setChecked(true);
		} else {
			checkbox.setChecked(false);
		}
	}
	
	/**
	 * Tries the service's package names in order and stops at the first one whose application info
	 * loads. Packages that are not installed throw and are skipped, and when none resolve the
	 * ImageView keeps the image from the layout.
	 */
	private void setAppIcon(ImageView iv,PopService service) {
		Drawable drawable = null;
		String[] pkgNames = service.getPackagesNames();
		for (int i = 0; (null == drawable) && i < pkgNames.length ; i++) {
			String packageName = pkgNames[i];
			try {
	            final PackageManager pm = getPackageManager();
	            ApplicationInfo appInfo = null;
	            try {
	            	appInfo = pm.getApplicationInfo(packageName,0);
	            } catch (Exception e) {
	            	
	            }
	            if (null != appInfo) {
	            	drawable = appInfo.loadIcon(pm);
	            }
	        }catch(Exception e){
	           
	        }			
		}		
		if (null != drawable) {
			drawable.setCallback(null);
			iv.setImageDrawable(drawable);
		}
	}	
	
	/**
	 * Re-syncs each row's toggle image with its service. A "facebook" service that is enabled
	 * while accessibility_granted_2 is false is stopped and saved here, so it shows off.
	 */
	private void updateServicesViews(ArrayList<View> views){
		for(int i =0;i < views.size();i++){			
			ImageView toggle = (ImageView)views.get(i).findViewById(R.id.toggle);
			PopService service = (PopService)toggle.getTag();
			boolean isEnabled = service.isEnabled();
			if (service.getName().equals("facebook")) {
				if (service.isEnabled()) {
					if (!Pref.getPrefBoolean("accessibility_granted_2")) {
						isEnabled = false;
						service.stop();
						service.save(this);
					}
				}
			}
			if (isEnabled) {
				toggle.setImageResource(R.drawable.on_btn);
			} else {
				toggle.setImageResource(R.drawable.off_btn);
			}
		}
	}
	
	/**
	 * True as soon as any listed package is installed. getApplicationInfo throws for a missing
	 * package, and the inner catch moves on to the next one. An empty array gives false, and a
	 * null array ends in the outer catch, also giving false.
	 */
	private boolean isAppExists(String[] packagesNames) {
		boolean retVal = false;
		PackageManager pm = getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			for (int i = 0; (null == appInfo) && (i < packagesNames.length) ; i++) {
				try {
					appInfo = pm.getApplicationInfo(packagesNames[i], 0);
				} catch (Exception e) {
				}
			}
			if (null != appInfo) {
				retVal = true;
			}
		} catch(Exception e){
			
		}
		return retVal;
	}
	
	/**
	 * An "sms" service is started at once. The name checks then choose a login screen for "gmail",
	 * "facebook" or "twitter"; otherwise any AccessibilityPopService gets ActivateAccService, and
	 * everything else gets null. Because the name checks come first, those three services use
	 * their login screens even if they are accessibility services.
	 */
	private Runnable getActivateAction(PopService service) {
		Runnable retVal = null;
		String serviceName = service.getName();
		if (serviceName.equals("sms")) {
			service.start(getApplicationContext());
		}
		if (serviceName.equals("gmail")) {
			retVal = new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(SettingsActivity.this,LoginGmail.class);
					startActivity(intent);
				}
			};
		} else if (serviceName.equals("facebook")) {
			retVal = new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(SettingsActivity.this,LoginFacebook.class);
					startActivity(intent);
				}
			};
		} else if (serviceName.equals("twitter")) {
			retVal = new Runnable() {			
				@Override
				public void run() {
					Intent intent = new Intent(SettingsActivity.this,LoginTwitter.class);
					startActivity(intent);
				}
			};
		} else if (service instanceof AccessibilityPopService) {
			retVal = new ActivateAccService(service);
		}		
		return retVal;
	}
	
	/**
	 * Opens LoginAccessibility with the service's name in the service_name extra. It is used both
	 * for accessibility services and for a facebook service that lacks the accessibility grant.
	 */
	private class ActivateAccService implements Runnable {
		private PopService mService;
		public ActivateAccService(PopService service){
			mService = service;
		}
		@Override
		public void run() {
			Intent intent = new Intent(SettingsActivity.this,LoginAccessibility.class);
			intent.putExtra("service_name", mService.getName());
			startActivity(intent);			
		}		
	}

	/**
	 * Opens a chooser for an email message whose subject carries the app version; the
	 * message/rfc822 type asks for apps that handle email. Any exception thrown here is logged
	 * instead of propagating.
	 */
	private void sendFeedback() {
		try {
			String version = VersionUtils.getVersion(getApplicationContext());
			ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
			builder.setType("message/rfc822");
			builder.addEmailTo("support@feedback.example");
			builder.setSubject("Pops Feedback (version " + version +")");
			builder.setChooserTitle(getString(R.string.send_feedback));
			builder.startChooser();
		} catch (Exception e) {
			Logger.l(e);
		}
	}
	
	/**
	 * Values below 10 get a leading zero; for example 5 becomes "05" and 12 stays "12".
	 */
	private String pad(int value) {
		return value < 10 ? "0" + value : "" + value; 
	}
}
