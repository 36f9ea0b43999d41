/*
 * Runs the home screen: a pager of trending item cards above a three-column grid of packs, plus
 * first-run routing, intent-driven deep links and two one-time overlay popups. On each resume it
 * does one of two things. Before the pager adapter exists, it starts a LoadContentThread, which
 * fetches groups off the main thread and posts the results to onLoadGroupsDone and
 * onLoadTrendingDone. Once the adapter exists, it only scans installed apps to prune external
 * packs from the grid. A start pack requested by intent is opened from the cached groups in
 * onCreate when found there, otherwise from the loaded list later; either path zeroes the extras
 * so the pack opens once. calcCardWidth sizes both the pager container and each card.
 */
package com.melvinor.ui.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvinor.ImageLoader;
import com.melvinor.PopsApp;
import com.melvinor.api.content.GetPopGroups;
import com.melvinor.app.R;
import com.melvinor.billing.SkuDetails;
import com.melvinor.common.CancelableThread;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.common.data.Pop;
import com.melvinor.common.data.PopGroup;
import com.melvinor.common.services.PopService;
import com.melvinor.ui.android.views.SettingsMenu;
import com.melvinor.ui.services.LoginAccessibility;
import com.melvinor.ui.utils.FontUtils;
import com.melvinor.ui.utils.ViewUtils;
import com.melvinor.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class MainActivity extends PurchaseActivity {

	/**
	 * Intent extra keys read in onCreate and onLoadGroupsDone; the quit, settings and login keys
	 * are read as booleans, the two pack keys as int pack ids where 0 means none.
	 */
	public static final String EXTRA_QUIT = "quit";
	public static final String EXTRA_START_SETTINGS = "start_settings";
	public static final String EXTRA_START_ACC_LOGIN = "start_acc_login";
	public static final String EXTRA_START_PACK = "start_pack";
	public static final String EXTRA_START_EXTERNAL_PACK = "start_external_pack";

	/**
	 * Set only while a full load is running; onPause cancels the thread and clears this reference.
	 */
	private LoadContentThread mLoadContentThread;
	private View mLoadingProgress;
	private TextView mTrendingTitle;
	/**
	 * Five fixed indicator dots filled by initTrendingIndicators; onPageSelected maps page indexes
	 * onto them with a modulo.
	 */
	private ImageView[] mPageIndicators;
	/**
	 * Posts the delayed tip popup; onPause removes every pending callback from it.
	 */
	private Handler mHandler;
	/**
	 * Rebuilt on each groups load and null before the first one, which is why
	 * checkUninstalledPacks tests it before refreshing.
	 */
	private GroupsListAdapter mGroupAdapter;
	/**
	 * Null until the first trending load finishes; loadContent uses it to choose between a full
	 * load and a pack refresh.
	 */
	private TrendingPageAdapter mPageAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On the very first launch the flag is set before redirecting, so the splash is shown once
		// and this activity finishes without inflating any layout.
		if (!Pref.getPrefBoolean("first_time_guide_seen")) {
			Pref.setPrefBoolean("first_time_guide_seen", true);

			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();

			// Zero enter and exit animations make the hand-off to the splash screen instant.
			overridePendingTransition(0, 0);
			return;
		}

		// With the quit extra set, the activity finishes before any layout work and returns early.
		if (getIntent().getBooleanExtra(MainActivity.EXTRA_QUIT, false)) {
			finish();
			return;
		}

		setContentView(R.layout.activity_main);
		mHandler = new Handler();

		((ImageView) findViewById(R.id.logo)).setImageResource(R.drawable.header_icon_full);

		mTrendingTitle = (TextView) findViewById(R.id.trending_title);
		mTrendingTitle.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
		mLoadingProgress = findViewById(R.id.loading_progress);

		// Both must run before onResume calls loadContent, which reads mPageIndicators.
		initTrendingContainer();
		initTrendingIndicators();

		// Only the first matching branch runs, in this order: settings, then accessibility login,
		// then a start pack, then the delayed tip popup, then the no-SIM popup.
		if (getIntent().getBooleanExtra(EXTRA_START_SETTINGS, false)) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		} else if (getIntent().getBooleanExtra(EXTRA_START_ACC_LOGIN, false)) {
			// If the accessibility flag is already set, the named service is started and saved and
			// settings opens directly; otherwise the login screen opens for that service name.
			if (Pref.getPrefBoolean("accessibility_granted_2")) {
				PopsApp app = (PopsApp)getApplicationContext();
				PopService service = app.getServiceManager().getService("whatsapp");
				if (service != null) {
					service.start(getApplicationContext());
					service.save(getApplicationContext());
				}

				Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, LoginAccessibility.class);
				intent.putExtra("service_name", "whatsapp");
				startActivity(intent);
			}
		} else if (getIntent().hasExtra(EXTRA_START_PACK) ||
				getIntent().hasExtra(EXTRA_START_EXTERNAL_PACK)) {
			// The internal pack extra wins; the external one is read only when the first is absent
			// or 0.
			int packId = getIntent().getIntExtra(EXTRA_START_PACK, 0);
			if (packId == 0) {
				packId = getIntent().getIntExtra(EXTRA_START_EXTERNAL_PACK, 0);
			}
			if (packId != 0) {
				Logger.l("starting pack: " + packId);

				// load groups from cache
				GetPopGroups getGroups = new GetPopGroups(getApplicationContext());
				// Groups are read with useCacheOnly set; if the pack is not found here, the extras
				// stay set and onLoadGroupsDone tries again against the loaded list.
				getGroups.useCacheOnly(true);
				getGroups.call();
				PopGroup categoryToStart = null;
				ArrayList<PopGroup> groups = getGroups.getResult();
				// The loop stops at the first group whose id matches.
				for (int i = 0; categoryToStart == null && i < groups.size(); i++) {
					PopGroup pg = groups.get(i);
					if (pg.getId() == packId) {
						categoryToStart = pg;
					}
				}
				if (categoryToStart != null) {
					if (getIntent().hasExtra(EXTRA_START_EXTERNAL_PACK)) {
						categoryToStart.setExternal(true);
					}
					// Once the pack opens the extras are reset to 0, so onLoadGroupsDone does not
					// open it a second time; a pack not in the cache is left for onLoadGroupsDone.
					getIntent().putExtra(EXTRA_START_PACK, 0);
					getIntent().putExtra(EXTRA_START_EXTERNAL_PACK, 0);
					Logger.l("start category activity for start pack");
					Intent intent = new Intent(this, CategoryActivity.class);
					intent.putExtra("group", categoryToStart);
					startActivity(intent);
				}
			}
		} else if (Pref.getPrefBoolean("show_did_you_know_popup")) {
			// Delayed by 1.5 s. If the activity pauses before then, onPause drops the callback,
			// the popup is skipped and its pref stays set for the next launch.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showDidYouKnowPopup();
				}
			}, 1500);
		} else if (!NetworkUtils.hasSIM(this) && 
				Pref.getPrefBoolean("show_no_sim_popup")) {
			showNoSIMPopup();
		}

		// Runs on every create that passes the early exits, but trackReferrer sends the referrer
		// at most once.
		trackReferrer();
	}

	@Override
	protected void onResume() {
		super.onResume();

		((PopsApp) getApplication()).init();

		// Each resume either starts a full load or only refreshes external packs, depending on
		// mPageAdapter.
		loadContent();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Dropping all pending callbacks cancels a tip popup that has not been shown yet.
		mHandler.removeCallbacksAndMessages(null);

		// After cancel, the posted UI callback skips its work when it checks isCancelled; while
		// mPageAdapter is still null, the next resume starts a fresh thread.
		if (mLoadContentThread != null) {
			mLoadContentThread.cancel();
			mLoadContentThread = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes whichever overlay is visible. The || short-circuit hides at most one
		// per press, and only when neither is shown does the activity handle back itself.
		if (hideDidYouKnowPopup() || hideNoSIMPopup()) {
			return;
		}

		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key opens the settings menu and consumes the event.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			((SettingsMenu) findViewById(R.id.settings_menu)).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected boolean canGoBack() {
		return false;
	}

	@Override
	protected void onConfirmFinished(boolean success) {
	}

	@Override
	protected boolean loadInventoryOnStart() {
		return true;
	}

	@Override
	protected void handleQueryPendingPurchaseDone(
			boolean inventoryChecked, SkuDetails[] skus) {
		// Only the first SKU's price is stored, as a display string under unlock_pack_price; a
		// null or empty array leaves the previous value.
		if (skus != null &&
				skus.length > 0) {
			Pref.setPrefString("unlock_pack_price", skus[0].getPrice());
		}
	}

	private void trackReferrer() {
		String referrer = Pref.getPrefString("referrer");
		// The install event needs a stored referrer and a sent flag that is still false; the flag
		// is set right after tracking, so the event goes out at most once.
		if (!TextUtils.isEmpty(referrer) && 
				!Pref.getPrefBoolean("referrer_sent")) {
			trackEvent("install", "referrer", referrer, null);
			Pref.setPrefBoolean("referrer_sent", true);
		}
	}

	private void initTrendingContainer() {
		View trendingContainer = findViewById(R.id.trending_container);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) trendingContainer.getLayoutParams();
		// The container is one card tall. For example, a card width of 232 px gives (int)(232 *
		// 1.5392) = 357 px.
		params.height = (int) (calcCardWidth(this) * 1.5392f);
		trendingContainer.setLayoutParams(params);
	}

	private void resizeHeaderIcon() {
	}

	private void loadContent() {
		// mPageAdapter doubles as the loaded flag. Before the first trending load, the progress
		// shows, the title, dots and pager are hidden, and a full load starts.
		if (mPageAdapter == null) {
			mLoadingProgress.setVisibility(View.VISIBLE);
			mTrendingTitle.setVisibility(View.INVISIBLE);
			for (int i = 0; i < mPageIndicators.length; i++) {
				mPageIndicators[i].setVisibility(View.INVISIBLE);
			}
			findViewById(R.id.trending_pager).setVisibility(View.INVISIBLE);
			// false asks for groups and trending together.
			mLoadContentThread = new LoadContentThread(false);
			mLoadContentThread.start();
		} else {
			// only refresh the installed external packs
			checkUninstalledPacks();
		}
	}

	/**
	 * Runs on a plain thread that onPause does not cancel, so it checks isPaused before posting to
	 * the UI instead.
	 */
	private void checkUninstalledPacks() {
		Thread thread = new Thread(new Runnable() {
			// Filled only by this thread and read on the UI thread after the scan loop has
			// finished adding.
			ArrayList<Integer> mInstalledExternalPacks = new ArrayList<Integer>();

			@Override
			public void run() {
				PackageManager pm = getApplication().getPackageManager();
				List<ApplicationInfo> apps = pm.getInstalledApplications(0);
				if (apps != null) {
					ListIterator<ApplicationInfo> iter = apps.listIterator();
					while (iter.hasNext()){
						ApplicationInfo ai = iter.next();
						// Only apps with this package prefix count. The pack id is the third
						// dot-separated part of the versionName, so a versionName of 1.0.42 yields
						// 42.
						if (ai.packageName.startsWith("com.melvinor.packs.")) {
							try {
								PackageInfo pi = pm.getPackageInfo(ai.packageName, 0);
								int id = Integer.parseInt(pi.versionName.split("[.]")[2]);
								mInstalledExternalPacks.add(Integer.valueOf(id));
							} catch (Exception e) {
								Logger.l(e);
							}
						}
					}
				}

				// Skips the grid update when the activity paused during the scan.
				if (!isPaused()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mGroupAdapter != null) {
								mGroupAdapter.refresh(mInstalledExternalPacks);
							}
						}
					});
				}
			}
		});
		thread.start();
	}

	/**
	 * Rebuilds the grid adapter from the loaded groups, then opens a start pack that the cached
	 * lookup in onCreate did not find; extras already zeroed there read as 0 here.
	 */
	private void onLoadGroupsDone(final ArrayList<PopGroup> groups) {
		mGroupAdapter = new GroupsListAdapter(this, groups);
		final ListView list = (ListView) findViewById(R.id.groups);
		list.setAdapter(mGroupAdapter);

		// check for a start pack passed in the intent
		int packId = getIntent().getIntExtra(EXTRA_START_PACK, 0);
		if (packId == 0) {
			packId = getIntent().getIntExtra(EXTRA_START_EXTERNAL_PACK, 0);
		}

		if (packId != 0) {
			// read before both extras are reset to 0, which leaves hasExtra true for each
			boolean external = getIntent().hasExtra(EXTRA_START_EXTERNAL_PACK);
			getIntent().putExtra(EXTRA_START_PACK, 0);
			getIntent().putExtra(EXTRA_START_EXTERNAL_PACK, 0);

			PopGroup categoryToStart = null;
			for (int i = 0; categoryToStart == null && i < groups.size(); i++) {
				PopGroup pg = groups.get(i);
				if (pg.getId() == packId) {
					categoryToStart = pg;
				}
			}
			if (categoryToStart != null) {
				if (external) {
					categoryToStart.setExternal(true);
				}
				Logger.l("start category activity for start pack");
				Intent intent = new Intent(this, CategoryActivity.class);
				intent.putExtra("group", categoryToStart);
				startActivity(intent);
			}
		}

		// Shown even when groups is empty, in which case the grid holds only the My Pops cell.
		list.setVisibility(View.VISIBLE);
	}

	/**
	 * Swaps the progress view for the pager and shows only as many dots as there are pages.
	 */
	private void onLoadTrendingDone(ArrayList<Pop> pops) {
		mLoadingProgress.setVisibility(View.GONE);
		mTrendingTitle.setVisibility(View.VISIBLE);

		mPageAdapter = new TrendingPageAdapter(getSupportFragmentManager(), pops);
		ViewPager pager = (ViewPager) findViewById(R.id.trending_pager);
		pager.setVisibility(View.VISIBLE);
		pager.setAdapter(mPageAdapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				for (int i = 0; i < mPageIndicators.length; i++) {
					mPageIndicators[i].setImageResource(R.drawable.trending_pager_ind_off);
				}
				// The modulo maps a page index onto the five dots. With at most 20 items and 4 per
				// page, there are at most five pages.
				mPageIndicators[index % mPageIndicators.length].setImageResource(R.drawable.trending_pager_ind_on);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Only the first pages dots are shown; with 3 pages, dots 0 to 2 are visible and dots 3
		// and 4 are gone.
		int pages = mPageAdapter.getCount();
		for (int i = 0; i < mPageIndicators.length; i++) {
			if (i < pages) {
				mPageIndicators[i].setVisibility(View.VISIBLE);
			} else {
				mPageIndicators[i].setVisibility(View.GONE);
			}
		}
		// A single page gets no indicator, so dot 0 is hidden again; with no pages every dot stays
		// gone.
		if (pages > 1) {
			mPageIndicators[0].setVisibility(View.VISIBLE);
			mPageIndicators[0].setImageResource(R.drawable.trending_pager_ind_on);
		} else {
			mPageIndicators[0].setVisibility(View.GONE);
		}
	}

	private void initTrendingIndicators() {
		// The size 5 matches the five indicator views and bounds the modulo in onPageSelected.
		mPageIndicators = new ImageView[5];
		mPageIndicators[0] = (ImageView) findViewById(R.id.indicator_1);
		mPageIndicators[1] = (ImageView) findViewById(R.id.indicator_2);
		mPageIndicators[2] = (ImageView) findViewById(R.id.indicator_3);
		mPageIndicators[3] = (ImageView) findViewById(R.id.indicator_4);
		mPageIndicators[4] = (ImageView) findViewById(R.id.indicator_5);
	}

	private void onGroupClicked(PopGroup group) {
		Intent intent;
		// Id -1 is the My Pops cell that GroupsListAdapter prepends; it opens its own screen and
		// carries no group extra.
		if (-1 == group.getId()) {
			intent = new Intent(this, MyPopsActivity.class);
		} else {
			intent = new Intent(this, CategoryActivity.class);
			intent.putExtra("group", group);
		}
		startActivity(intent);
	}

	private void showNoConnectionError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so OK is the only way out, and it finishes the activity.
		builder.setCancelable(false);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.error);
		builder.setMessage(R.string.into_no_connection);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.show();
	}

	private void showDidYouKnowPopup() {
		// The flag is cleared first, so the tip appears at most once, even when this call finds
		// the layer already visible.
		Pref.setPrefBoolean("show_did_you_know_popup", false);

		View layer = findViewById(R.id.did_you_know);

		if (layer.getVisibility() != View.VISIBLE) {
			// An empty click listener makes the overlay clickable, so it consumes taps instead of
			// letting them reach the grid and pager beneath.
			layer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			layer.setVisibility(View.VISIBLE);
			trackEvent("dialogs", "show-services-dialog", "", null);

			TextView title = (TextView) findViewById(R.id.did_you_know_title);
			title.setTypeface(FontUtils.getFont(this, FontUtils.Font.BLACK_ITALIC));
			title.setText(" " + getString(R.string.did_you_know) + " ");

			TextView youCanAlso = (TextView) findViewById(R.id.you_can_also);
			youCanAlso.setTypeface(FontUtils.getFont(this, FontUtils.Font.REGULAR));

			TextView later = (TextView) findViewById(R.id.later);
			later.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
			later.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					trackEvent("dialogs", "click-services-dialog", "no", null);

					hideDidYouKnowPopup();
				}
			});

			TextView showMe = (TextView) findViewById(R.id.show_me);
			showMe.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
			showMe.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					trackEvent("dialogs", "click-services-dialog", "yes", null);

					Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
					startActivity(intent);

					hideDidYouKnowPopup();
				}
			});
		}
	}

	/**
	 * Returns whether it hid the overlay, so onBackPressed knows to consume the press.
	 */
	private boolean hideDidYouKnowPopup() {
		View layer = findViewById(R.id.did_you_know);

		if (layer.getVisibility() == View.VISIBLE) {
			layer.setVisibility(View.GONE);
			return true;
		}

		return false;
	}

	private void showNoSIMPopup() {
		// Cleared before showing, as with the tip popup, so this popup also appears at most once.
		Pref.setPrefBoolean("show_no_sim_popup", false);

		View layer = findViewById(R.id.no_sim_popup);

		if (layer.getVisibility() != View.VISIBLE) {
			layer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			layer.setVisibility(View.VISIBLE);
			trackEvent("dialogs", "show-nosim-dialog", "", null);

			TextView title = (TextView) findViewById(R.id.turn_on_pops);
			title.setTypeface(FontUtils.getFont(this, FontUtils.Font.BLACK_ITALIC));
			title.setText(" " + getString(R.string.turn_on_pops) + " ");

			TextView message = (TextView) findViewById(R.id.turn_on_pops_message);
			message.setTypeface(FontUtils.getFont(this, FontUtils.Font.REGULAR));

			TextView ok = (TextView) findViewById(R.id.ok);
			ok.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					trackEvent("dialogs", "click-nosim-dialog", "yes", null);

					Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
					startActivity(intent);

					hideNoSIMPopup();
				}
			});
		}
	}

	/**
	 * Returns true only when it actually hid the layer; onBackPressed relies on this.
	 */
	private boolean hideNoSIMPopup() {
		View layer = findViewById(R.id.no_sim_popup);

		if (layer.getVisibility() == View.VISIBLE) {
			layer.setVisibility(View.GONE);
			return true;
		}

		return false;
	}

	/**
	 * Lays groups out three per row: getCount counts rows, and getView fills each row's three
	 * cells from mGroups by index.
	 */
	private class GroupsListAdapter extends BaseAdapter {

		/**
		 * Extra bottom margin for each row's item strip; it stays 0 unless the screen check in the
		 * constructor matches.
		 */
		private int mExtraLinePadding;

		private LayoutInflater mInflater;
		private ArrayList<PopGroup> mGroups;

		public GroupsListAdapter(Context context,
				ArrayList<PopGroup> groups) {
			mInflater = LayoutInflater.from(context);

			mGroups = new ArrayList<PopGroup>();
			int visiblePacks = 0;
			// External packs are always kept, while other groups are capped at the visible_packs
			// pref in list order. With a cap of 3 and groups A, external X, B, C, D, the list
			// keeps A, X, B, C.
			int maxVisiblePacks = Pref.getPrefInt("visible_packs");
			for (int i = 0; i < groups.size(); i++) {
				PopGroup pg = groups.get(i);
				if (pg.isExternal()) {
					mGroups.add(pg);
				} else if (visiblePacks < maxVisiblePacks) {
					mGroups.add(pg);
					visiblePacks++;
				}
			}

			// The My Pops cell is added after filtering, so it never counts toward the cap and
			// always takes the first cell.
			PopGroup myPops = new PopGroup(-1, context.getString(R.string.my_pops));
			mGroups.add(0, myPops);

			Point screenSize = ViewUtils.getScreenSize(getApplicationContext());
			float aspectRatio = (float) screenSize.y / screenSize.x;
			Logger.l("aspectRatio: " + aspectRatio + ", screen: " + screenSize.x + "x" + screenSize.y);
			// Padding applies when height over width is within 0.1 of 1.5, or when the height is
			// exactly 1776 or 1184 px. For example, 640x960 gives 1.5 and gets padding, while
			// 480x800 gives 1.667 and does not.
			if (Math.abs(aspectRatio - 1.5) < 0.1 
					|| screenSize.y == 1776 || screenSize.y == 1184) {
				mExtraLinePadding = ViewUtils.DPIToPixels(getApplicationContext(), 22);
			}
		}

		/**
		 * Drops every external group whose id is not among the installed ids; non-external groups,
		 * including My Pops, stay untouched.
		 */
		public void refresh(ArrayList<Integer> externalPacks) {

			// The listIterator lets the loop remove entries safely while walking the list.
			ListIterator<PopGroup> iter = mGroups.listIterator();
			while (iter.hasNext()) {
				PopGroup g = iter.next();
				if (g.isExternal()) {
					boolean found = false;
					for (int i = 0; !found && i < externalPacks.size(); i++) {
						if (g.getId() == externalPacks.get(i)) {
							found = true;
						} else {
							found = false;
						}
					}

					if (!found) {
						iter.remove();
					}
				}
			}

			// Makes the ListView re-read getCount and rebind rows after removals.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Ceiling division: 7 groups give 2 full rows plus a remainder, so 3 rows, while 6
			// give exactly 2.
			int res = mGroups.size() / 3;
			if (mGroups.size() % 3 != 0) {
				res++;
			}

			return res;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LineViewHolder holder = null;

			// Row views are inflated once and then reused; the holder tag keeps the three cells'
			// views so recycling skips findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_group_line, null);

				// The margin is set only when a row is inflated; reused rows already carry it, and
				// the value is fixed for the adapter's life.
				if (mExtraLinePadding > 0) {
					LinearLayout items = (LinearLayout) convertView.findViewById(R.id.items);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) items.getLayoutParams();
					params.bottomMargin = mExtraLinePadding;
					items.setLayoutParams(params);
				}

				holder = new LineViewHolder();
				holder.mItems = new ItemViewHolder[3];
				holder.mItems[0] = initHolder(convertView.findViewById(R.id.item_1));
				holder.mItems[1] = initHolder(convertView.findViewById(R.id.item_2));
				holder.mItems[2] = initHolder(convertView.findViewById(R.id.item_3));

				convertView.setTag(holder);
			} else {
				holder = (LineViewHolder) convertView.getTag();
			}

			// The first row gets three times the top padding and the last row three times the
			// bottom padding. A single row matches position == 0 first, so it gets only the larger top
			// padding.
			int pad = ViewUtils.DPIToPixels(getApplicationContext(), 5);
			if (position == 0) {
				convertView.setPadding(0, pad * 3, 0, pad);
			} else if (position == getCount() - 1) {
				convertView.setPadding(0, pad, 0, pad * 3);
			} else {
				convertView.setPadding(0, pad, 0, pad);
			}

			// fill content
			int startIndex = position * 3;
			// Row p covers mGroups indexes 3p to 3p+2, so row 2 shows 6, 7 and 8; cells past the
			// end are made INVISIBLE and keep their space.
			for (int i = 0; i < 3; i++) {
				View view = holder.mItems[i].mView;

				int index = startIndex + i;
				if (index < mGroups.size()) {
					view.setVisibility(View.VISIBLE);
					PopGroup group = mGroups.get(index);
					Logger.l("group: " + group.getId() + " - " + group.getName());

					// Each cell's ItemViewHolder is its own view tag, set in initHolder; updating
					// mGroup here retargets the click on recycled cells.
					ItemViewHolder itemHolder = (ItemViewHolder) view.getTag();
					itemHolder.mGroup = group;
					itemHolder.mName.setText(group.getName());
					if (-1 == group.getId()) {
						itemHolder.mIcon.setImageResource(R.drawable.group_my);
					} else {
						// set icon by category
						itemHolder.mIcon.setImageResource(getCategoryIcon(group.getId()));
					}
					// Locked groups get a visible lock, a half-transparent icon and a grey name;
					// unlocked ones are reset to full opacity and white, which recycled cells
					// need.
					boolean locked = group.isLocked(MainActivity.this);
					itemHolder.mLock.setVisibility(locked ? View.VISIBLE : View.INVISIBLE);
					setImageAlpha(itemHolder.mIcon, locked ? 0.5f : 1);
					itemHolder.mName.setTextColor(locked ? 0xff969696 : 0xffffffff);
				} else {
					view.setVisibility(View.INVISIBLE);
				}
			}

			return convertView;
		}

		/**
		 * Known ids map to bundled drawables. Any other id looks up a drawable named pack_ plus
		 * the id, such as pack_140, and falls back to group_animals when getIdentifier finds none
		 * and returns 0.
		 */
		private int getCategoryIcon(int id) {
			switch (id) {
			case 120: return R.drawable.group_sprots;
			case 55: return R.drawable.group_love;
			case 130: return R.drawable.group_mems;
			case 131: return R.drawable.group_funny;
			case 127: return R.drawable.group_screensmash;
			case 129: return R.drawable.group_animals;
			case 126: return R.drawable.group_retro;
			case 1: return R.drawable.group_cartoon;
			case 133: return R.drawable.group_cool;
			case 138: return R.drawable.group_nature;
			case 132: return R.drawable.group_cats;
			case 121: return R.drawable.group_cute;
			default: 
				int resId = getResources().getIdentifier("pack_" + id, "drawable", getPackageName());
				if (resId > 0) {
					return resId;
				}
				return R.drawable.group_animals; // default icon
			}
		}

		/**
		 * The listener reads the group from the view tag at click time, so one listener serves
		 * whatever group the recycled cell currently shows.
		 */
		private ItemViewHolder initHolder(View view) {
			ItemViewHolder holder = new ItemViewHolder();

			holder.mView = view;
			holder.mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ItemViewHolder holder = (ItemViewHolder) v.getTag();
					onGroupClicked(holder.mGroup);
				}
			});
			holder.mName = (TextView) view.findViewById(R.id.name);
			holder.mName.setTypeface(FontUtils.getFont(MainActivity.this, FontUtils.Font.BLACK_ITALIC));
			holder.mIcon = (ImageView) view.findViewById(R.id.icon);
			holder.mLock = (ImageView) view.findViewById(R.id.lock);
			view.setTag(holder);

			return holder;
		}

		private void setImageAlpha(View v, float alpha) {
			// Equal from and to values with fillAfter hold the view at that alpha once the 1 ms
			// animation ends; every bind restarts it, so a cell rebound from locked to unlocked
			// returns to 1.
			AlphaAnimation anim = new AlphaAnimation(alpha, alpha);
			anim.setDuration(1);
			anim.setFillAfter(true);
			v.startAnimation(anim);
		}

		private class LineViewHolder  {
			ItemViewHolder[] mItems;
		}

		private class ItemViewHolder {
			View mView;
			PopGroup mGroup;
			TextView mName;
			ImageView mIcon;
			ImageView mLock;
		}
	}

	/**
	 * Loads groups on a background thread, splits out the trending group, and posts both results
	 * to the UI thread, where cancellation is checked.
	 */
	private class LoadContentThread extends CancelableThread {

		/**
		 * loadContent passes false; when true, the UI callback updates only the grid and skips an
		 * empty result.
		 */
		private boolean mUpdatePacksOnly;

		public LoadContentThread(boolean updatePacksOnly) {
			mUpdatePacksOnly = updatePacksOnly;
		}

		@Override
		public void run() {
			// load groups and pops
			GetPopGroups getGroups = new GetPopGroups(getApplicationContext());
			getGroups.setCacheable(true);
			getGroups.call();
			final ArrayList<PopGroup> groups = getGroups.getResult();

			for (int i = 0; i < groups.size(); i++) {
				Logger.l(groups.get(i).getId() + " - " + groups.get(i).getName());
			}

			// remove groups 2 and 145 from the results; group 145 feeds the trending slider
			PopGroup featuredGroup = null;
			ListIterator<PopGroup> iter = groups.listIterator();
			while (iter.hasNext()) {
				PopGroup pg = iter.next();
				if (2 == pg.getId()) {
					iter.remove();
				} else if (145 == pg.getId()) {
					iter.remove();
					featuredGroup = pg;
				}
			}

			final ArrayList<Pop> trending = new ArrayList<Pop>();
			if (featuredGroup != null) {
				// Trending takes at most the group's first 20 items in order, so the pager has at
				// most five pages of four.
				int size = Math.min(20, featuredGroup.getPops().size());
				for (int i = 0; i < size; i++) {
					trending.add(featuredGroup.getPops().get(i));
				}
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Cancellation is checked on the UI thread right before use, so a load that
					// finishes after onPause touches no views.
					if (!isCancelled()) {
						if (mUpdatePacksOnly) {
							if (!groups.isEmpty())
								onLoadGroupsDone(groups);
						} else {
							// load groups and trending
							onLoadGroupsDone(groups);
							onLoadTrendingDone(trending);

							// show no connection popup
							if (groups.isEmpty()) {
								showNoConnectionError();
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Splits trending items into pages of four, building each page fragment lazily in getItem and
	 * caching it in mFragments.
	 */
	private class TrendingPageAdapter extends FragmentPagerAdapter {

		private static final int POPS_IN_PAGE = 4;
		private TrendingPageFragment[] mFragments;
		private ArrayList<Pop> mPops;

		public TrendingPageAdapter(FragmentManager fm, ArrayList<Pop> pops) {
			super(fm);
			mPops = pops;

			// Ceiling division: 10 items give 2 full pages plus one of 2, so 3 pages, and 0 items
			// give 0.
			int pages = pops.size() / POPS_IN_PAGE;
			if (pops.size() % POPS_IN_PAGE != 0) {
				pages++;
			}
			mFragments = new TrendingPageFragment[pages];
		}

		@Override
		public int getCount() {
			return mFragments.length;
		}

		@Override
		public Fragment getItem(int index) {
			// The bound check lets the last page hold fewer than four; page 2 of 10 items gets
			// indexes 8 and 9.
			if (mFragments[index] == null) {
				ArrayList<Pop> leftPops = new ArrayList<Pop>();
				int startIndex = index * POPS_IN_PAGE;
				for (int i = 0; i < POPS_IN_PAGE; i++) {
					int popIndex = startIndex + i;
					if (popIndex < mPops.size()) {
						leftPops.add(mPops.get(popIndex));
					}
				}

				mFragments[index] = TrendingPageFragment.newInstance(leftPops);
			}

			return mFragments[index];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int index) {
			// A page the fragment manager restored (after a rotation) comes back without getItem,
			// so the listener is set here on every page, built or restored.
			TrendingPageFragment fragment = (TrendingPageFragment) super.instantiateItem(container, index);
			fragment.setOnPopClickedListener(new OnPopClickedListener() {
				@Override
				public void onPopClicked(Pop pop) {
					Intent intent = new Intent(MainActivity.this, PopPlayerActivity.class);
					intent.putExtra("pop", pop);
					startActivity(intent);
				}
			});
			return fragment;
		}
	}

	/**
	 * Static with a no-argument constructor so the fragment manager can recreate it. The items
	 * travel in the arguments bundle as a parcelable list, but the click listener lives only in a
	 * field, so the adapter sets it again in instantiateItem.
	 */
	public static class TrendingPageFragment extends Fragment {

		protected static final String ARG_POPS = "pops";

		public static TrendingPageFragment newInstance(ArrayList<Pop> pops) {
			TrendingPageFragment fragment = new TrendingPageFragment();
			Bundle args = new Bundle();
			args.putParcelableArrayList(ARG_POPS, pops);
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * Not saved with the fragment; while it is null, card taps do nothing.
		 */
		OnPopClickedListener mListener;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ViewGroup view = (ViewGroup) inflater.inflate(R.layout.page_trending, container, false);

			ArrayList<Pop> pops = getArguments().getParcelableArrayList(ARG_POPS);
			// Missing arguments finish the hosting activity instead of showing an empty page.
			if (pops == null) {
				Logger.l("pops not set for fragment - something is wrong");
				if (getActivity() != null) {
					getActivity().finish();
				}
			} else {
				ImageView[] items = new ImageView[] {
						(ImageView) view.findViewById(R.id.item_1),
						(ImageView) view.findViewById(R.id.item_2),
						(ImageView) view.findViewById(R.id.item_3),
						(ImageView) view.findViewById(R.id.item_4)
				};
				// All four cards get the shared card width and the container's height ratio so the
				// row fits; cards without an item are made INVISIBLE to keep the layout.
				for (int i = 0; i < items.length; i++) {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) items[i].getLayoutParams();
					params.width = calcCardWidth(view.getContext());
					params.height = (int) (params.width * 1.5392f);
					items[i].setLayoutParams(params);

					if (i < pops.size()) {
						items[i].setVisibility(View.VISIBLE);
						Pop pop = pops.get(i);
						// The item is kept on the view so the shared-style click handler reads it
						// from the tag.
						items[i].setTag(pop);
						items[i].setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (mListener != null) {
									Pop pop = (Pop) v.getTag();
									mListener.onPopClicked(pop);
								}
							}
						});
						// Loads each card's small image URL asynchronously into its view.
						ImageLoader.with(items[i].getContext())
						.load(pop.getImageSmallURL())
						.into(items[i]);
					} else {
						items[i].setVisibility(View.INVISIBLE);
					}
				}
			}

			return view;
		}

		public void setOnPopClickedListener(OnPopClickedListener listener) {
			mListener = listener;
		}
	}

	public interface OnPopClickedListener {
		void onPopClicked(Pop pop);
	}

	/**
	 * Splits the screen width into four cards after subtracting 26 dp of side padding and three 8
	 * dp gaps. At 1080 px wide, if these convert to 78 px and 24 px, (1080 - 78 - 72) / 4 = 232
	 * px, with integer division rounding down.
	 */
	public static int calcCardWidth(Context context) {
		int width = ViewUtils.getScreenSize(context).x;
		int leftRightPadding = ViewUtils.DPIToPixels(context, 10 + 10 + 3 + 3);
		int cardPadding = ViewUtils.DPIToPixels(context, 8);
		width = (width - leftRightPadding - cardPadding * 3) / 4;
		return width;
	}
}
