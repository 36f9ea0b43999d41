/*
 * Confirmation screen shown after a pop has been set. It reads the Pop and an optional contact
 * name from the intent, then builds a message naming the contact and, for shuffle pops, the pack.
 * It shows the pop's image sized to a fixed aspect ratio and wires the share, back and settings
 * buttons. Sharing first fetches a landing page URL on a separate thread behind a progress dialog,
 * caches the link and image URL in fields, then hands them to the chosen network's app or web
 * share page; later shares reuse the cache. Shuffle pops are resolved to a random pop of their
 * pack from the cached group list before fetching, and custom pops hide the share panel.
 */
package com.melvinor.ui.android;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvinor.ImageLoader;
import com.melvinor.api.content.GetPopGroups;
import com.melvinor.app.R;
import com.melvinor.common.Logger;
import com.melvinor.common.data.Pop;
import com.melvinor.common.data.PopGroup;
import com.melvinor.ui.android.views.ImagePopView;
import com.melvinor.ui.utils.FontUtils;
import com.melvinor.ui.utils.GetLandingPageURLThread;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class PopSetFinishedActivity extends FacebookActivity {
	/**
	 * Intent extra keys; EXTRA_POP must hold a Parcelable Pop or the screen closes itself.
	 */
	public static final String EXTRA_POP = "pop";
	public static final String EXTRA_CONTACT_NAME = "contact_name";

	private Pop mPop;
	private ProgressDialog mDialog;
	/**
	 * Landing page link and image URL from the first completed lookup; a non-empty mShareLink
	 * makes every later share skip the fetch.
	 */
	private String mShareLink;
	private String mShareImageURL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isInitialized()) {
			mPop = getIntent().getParcelableExtra(EXTRA_POP);
			// Without a pop there is nothing to show, so the activity finishes without setting a
			// layout.
			if (mPop != null) {
				// The layout must be set before the init methods, since each of them looks up
				// views by id.
				setContentView(R.layout.activity_pop_set_finished);
				initTexts();
				initPopImage();
				initShareButtons();
				initEnableButton();
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Dismisses a loading dialog that is still showing, so it does not outlive the window when
		// the activity pauses mid-fetch.
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	private void initTexts() {
		((TextView) findViewById(R.id.success)).setTypeface(FontUtils.getFont(this, FontUtils.Font.BLACK_ITALIC));
		((TextView) findViewById(R.id.share_this_pop)).setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
		((TextView) findViewById(R.id.back_to_pops_text)).setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
		((TextView) findViewById(R.id.enable_services_text)).setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));

		TextView message = (TextView) findViewById(R.id.you_have_set);
		message.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));

		// Four message variants: an empty or missing contact name means everyone, and shuffle pops
		// also get the pack name. String.replace swaps every "X" for the contact name and every
		// "Z" for the pack name.
		String contactName = getIntent().getStringExtra(EXTRA_CONTACT_NAME);
		if (TextUtils.isEmpty(contactName)) {
			if (mPop.isShufflePop()) {
				String packName = getPackName(mPop.getGroupId());
				String msg = getString(R.string.set_message_everyone_shuffle).replace("Z", packName);
				message.setText(msg);
			} else {
				message.setText(R.string.set_message_everyone);
			}
		} else {
			if (mPop.isShufflePop()) {
				String packName = getPackName(mPop.getGroupId());
				String msg = getString(R.string.set_message_contact_shuffle).replace("X", contactName).replace("Z",
						packName);
				message.setText(msg);
			} else {
				String msg = getString(R.string.set_message_contact).replace("X", contactName);
				message.setText(msg);
			}
		}
	}

	private String getPackName(int packId) {
		// Reads pop groups from the cache only and returns the name of the first group whose id
		// matches, or "" when none does.
		GetPopGroups getGroups = new GetPopGroups(getApplicationContext());
		getGroups.useCacheOnly(true);
		getGroups.call();
		ArrayList<PopGroup> groups = getGroups.getResult();
		for (PopGroup group : groups) {
			if (group.getId() == packId) {
				return group.getName();
			}
		}
		return "";
	}

	/**
	 * Picks evenly among the matching group's pops. Math.random() is in [0,1), so with 4 pops a
	 * draw of 0.9 gives 3.6, cast to index 3, and the index never reaches size. Returns null when
	 * no cached group matches or every matching group is empty.
	 */
	private Pop getRandomPopFromShufflePop(int packId) {
		GetPopGroups getGroups = new GetPopGroups(getApplicationContext());
		getGroups.useCacheOnly(true);
		getGroups.call();
		ArrayList<PopGroup> groups = getGroups.getResult();
		for (PopGroup group : groups) {
			if (group.getId() == packId) {
				ArrayList<Pop> pops = group.getPops();
				if (!pops.isEmpty()) {
					return pops.get((int) (Math.random() * pops.size()));
				}
			}
		}
		return null;
	}

	private void initPopImage() {
		ImageView image = (ImageView) findViewById(R.id.image);
		// Custom pops go through ImagePopView, so the image view must be that type or the cast
		// throws; shuffle pops show a fixed card drawable, and all other pops load the small image
		// URL.
		if (mPop.isCustomPop()) {
			ImagePopView.setPopImage((ImagePopView) image, mPop.getImageSmallURL(), 1 / 2f);
		} else if (mPop.isShufflePop()) {
			image.setImageResource(R.drawable.shuffle_card);
		} else {
			ImageLoader.with(this).load(mPop.getImageSmallURL()).into(image);
		}
		// Size the image to the card's aspect ratio once its height is known
		image.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				ImageView image = (ImageView) findViewById(R.id.image);
				// Removed first so the callback runs once; setLayoutParams below triggers another
				// layout pass that would otherwise call it again.
				image.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				int height = image.getHeight();
				// Width follows height: a view 500 px tall gives 500 × 0.64454 = 322.27, truncated
				// to 322 px.
				int width = (int) (height * 0.64454f);
				// The cast requires the image's parent to be a LinearLayout.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) image.getLayoutParams();
				lp.width = width;
				lp.height = height;
				image.setLayoutParams(lp);
			}
		});
	}

	private String getPopLabel(Pop pop) {
		// Analytics label: "name-id" by default, "custom" for custom pops, and "shuffle-" plus the
		// group id for shuffle pops, e.g. "shuffle-7" for group 7.
		String label = pop.getName() + "-" + pop.getId();
		if (pop.isCustomPop()) {
			label = "custom";
		} else if (pop.isShufflePop()) {
			label = "shuffle-" + pop.getGroupId();
		}
		return label;
	}

	private void initShareButtons() {
		if (mPop.isCustomPop()) {
			// INVISIBLE hides the panel but keeps its space in the layout.
			findViewById(R.id.share_panel).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.share_facebook).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					trackEvent("social", "share-pop-facebook", getPopLabel(mPop), null);
					doFacebookShare(mPop);
				}
			});

			findViewById(R.id.share_twitter).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					trackEvent("social", "share-pop-twitter", getPopLabel(mPop), null);
					doTwitterShare(mPop);
				}
			});
			findViewById(R.id.share_googleplus).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					trackEvent("social", "share-pop-googleplus", getPopLabel(mPop), null);
					doGooglePlusShare(mPop);
				}
			});
		}
	}

	private void initEnableButton() {
		findViewById(R.id.back_to_pops).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Custom pops return to the previous screen; other pops go to the full pop list
				// through the inherited onAllPops.
				if (mPop.isCustomPop()) {
					onBackPressed();
				} else {
					onAllPops();
				}
			}
		});

		findViewById(R.id.enable_services).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PopSetFinishedActivity.this, SettingsActivity.class);
				startActivity(intent);
			}
		});
	}

	private void doTwitterShare(Pop pop) {
		// A shuffle pop is swapped for a random pop of its pack so that the lookup gets a real pop
		// id and image; once a link is cached the swap has no effect.
		if (pop.isShufflePop()) {
			pop = getRandomPopFromShufflePop(pop.getGroupId());
		}
		// After a lookup completes its link is reused, so all three share buttons and repeated
		// taps share the same URL.
		if (!TextUtils.isEmpty(mShareLink)) {
			startTwitterShareIntent(mShareLink, mShareImageURL);
		} else {
			// The dialog stays up until the lookup calls back; the callback caches the result,
			// dismisses the dialog and opens the share.
			mDialog = ProgressDialog.show(this, null, getString(R.string.loading));
			GetLandingPageURLThread thread = new GetLandingPageURLThread(this, pop.getId(), pop.getImageSmallURL(),
					new GetLandingPageURLThread.OnGetLandingPageURLDoneListener() {

						@Override
						public void onGetLandingPageURLDone(String url, String imageURL) {
							mShareLink = url;
							mShareImageURL = imageURL;
							mDialog.dismiss();
							startTwitterShareIntent(url, imageURL);
						}
					});

			thread.start();
		}
	}

	private void startTwitterShareIntent(String url, String imageURL) {
		try {
			String shareText = getString(R.string.twitter_set_title);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText + "\n" + url);
			intent.setType("text/plain");

			ResolveInfo ri = null;
			// Lists activities that accept a plain-text send and stops at the first whose class
			// name matches the Twitter post activity.
			List<ResolveInfo> activityList = getPackageManager().queryIntentActivities(intent, 0);
			ListIterator<ResolveInfo> iter = activityList.listIterator();
			while (iter.hasNext() && ri == null) {
				ResolveInfo app = iter.next();
				if ("com.twitter.android.PostActivity".equals(app.activityInfo.name)) {
					ri = app;
				}
			}
			if (ri != null) {
				// Explicit intent to that activity, started in a new task and carrying the same
				// text and link.
				ComponentName comp = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				shareIntent.setComponent(comp);
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText + "\n" + url);
				this.startActivity(shareIntent);
			} else {
				try {
					// With no matching app, opens the web share page instead, with the link and
					// text URL-encoded as UTF-8 so characters such as "&" or spaces cannot break
					// the query.
					String link = URLEncoder.encode(url, "utf-8");
					String text = URLEncoder.encode(shareText, "utf-8");
					String shareURL = "http://twitter.com/share?url=" + link + "&text=" + text;
					Intent shareIntent = new Intent(Intent.ACTION_VIEW);
					shareIntent.setData(Uri.parse(shareURL));
					startActivity(shareIntent);
				} catch (Exception e) {
					Logger.l(e);
				}
			}
		} catch (Exception e) {
			// Any failure in resolving or launching is logged, and the tap then does nothing
			// further.
			Logger.l(e);
		}
	}

	private void doFacebookShare(Pop pop) {
		if (pop.isShufflePop()) {
			pop = getRandomPopFromShufflePop(pop.getGroupId());
		}
		// Same cache-then-fetch flow as doTwitterShare, ending in the inherited Facebook share
		// dialog.
		if (!TextUtils.isEmpty(mShareLink)) {
			showFacebookShareDialog(mShareLink, mShareImageURL);
		} else {
			mDialog = ProgressDialog.show(this, null, getString(R.string.loading));
			GetLandingPageURLThread thread = new GetLandingPageURLThread(this, pop.getId(), pop.getImageSmallURL(),
					new GetLandingPageURLThread.OnGetLandingPageURLDoneListener() {

						@Override
						public void onGetLandingPageURLDone(String url, String imageURL) {
							mShareLink = url;
							mShareImageURL = imageURL;
							mDialog.dismiss();
							showFacebookShareDialog(url, imageURL);
						}
					});

			thread.start();
		}
	}

	private void doGooglePlusShare(Pop pop) {
		if (pop.isShufflePop()) {
			pop = getRandomPopFromShufflePop(pop.getGroupId());
		}
		// Same cache-then-fetch flow, ending in the Google+ share.
		if (!TextUtils.isEmpty(mShareLink)) {
			startGooglePlusShareIntent(mShareLink, mShareImageURL);
		} else {
			mDialog = ProgressDialog.show(this, null, getString(R.string.loading));
			GetLandingPageURLThread thread = new GetLandingPageURLThread(this, pop.getId(), pop.getImageSmallURL(),
					new GetLandingPageURLThread.OnGetLandingPageURLDoneListener() {

						@Override
						public void onGetLandingPageURLDone(String url, String imageURL) {
							mShareLink = url;
							mShareImageURL = imageURL;
							mDialog.dismiss();
							startGooglePlusShareIntent(url, imageURL);
						}
					});

			thread.start();
		}
	}

	private void startGooglePlusShareIntent(String url, String imageURL) {
		try {
			String shareText = getString(R.string.share_pop_title);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText + "\n" + url);
			intent.setType("text/plain");

			ResolveInfo ri = null;
			// Same lookup as the Twitter path, but it matches a Google+ activity class and reuses
			// the query intent with its component set, so the text/plain type is kept.
			List<ResolveInfo> activityList = getPackageManager().queryIntentActivities(intent, 0);
			ListIterator<ResolveInfo> iter = activityList.listIterator();
			while (iter.hasNext() && ri == null) {
				ResolveInfo app = iter.next();
				if ("com.google.android.apps.plus.phone.SignOnActivity".equals(app.activityInfo.name)) {
					ri = app;
				}
			}
			if (ri != null) {
				intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
				this.startActivity(intent);
			} else {
				try {
					// Web fallback like the Twitter one, using the Google+ share URL with the same
					// UTF-8 encoding.
					String link = URLEncoder.encode(url, "utf-8");
					String text = URLEncoder.encode(shareText, "utf-8");
					String shareURL = "https://plus.google.com/share?url=" + link + "&text=" + text;
					Intent shareIntent = new Intent(Intent.ACTION_VIEW);
					shareIntent.setData(Uri.parse(shareURL));
					startActivity(shareIntent);
				} catch (Exception e) {
					Logger.l(e);
				}
			}
		} catch (Exception e) {
			Logger.l(e);
		}
	}
}
