/*
 * Plays a pop preview, either a video or an image, and lets the user assign that pop to one
 * contact or to everyone. onCreate reads the pop from the intent and wires the buttons. loadVideo
 * then looks for a local file in the pop itself, the preview cache or my-pops, and otherwise
 * starts a DownloadPopThread, whose result comes back on the UI thread to onDownloadVideoDone.
 * That method shows an image pop directly or prepares the VideoView; resizePlayerAndStart then
 * starts playback together with a VideoProgressThread that enforces start and end bounds and the
 * loop count. Assigning goes through bindPop, which updates preference counters, the contacts
 * manager and my-pops, and then shows the login layer or moves on to PopSetFinishedActivity.
 */
package com.melvinor.ui.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.melvinor.ImageLoader;
import com.melvinor.PopsApp;
import com.melvinor.app.R;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.common.data.DefaultPop;
import com.melvinor.common.data.Pop;
import com.melvinor.common.stats.GoogleStatsProvider;
import com.melvinor.ui.android.views.ImagePopView;
import com.melvinor.ui.utils.FontUtils;
import com.melvinor.utils.DownloadFileThread;
import com.melvinor.utils.PopUtils;
import com.melvinor.utils.VideoProgressThread;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;

/**
 * Subclasses adjust behaviour through the protected hooks init, onActivityCreated,
 * onVideoComplete, playLoopVideos, showReplay, loadVideo and bindPop.
 */
public class PopPlayerActivity extends FacebookActivity {

	/**
	 * EXTRA_POP carries the Parcelable pop that init reads and that finishActivity passes on;
	 * EXTRA_NEW_CUSTOM_POP is a boolean flag read once in onCreate.
	 */
	public static final String EXTRA_POP = "pop";
	public static final String EXTRA_NEW_CUSTOM_POP = "new_custom_pop";
	
	/**
	 * Request code that onActivityResult matches to route the picker result to onContactPicked.
	 */
	private final static int PICK_CONTACT = 0;
	
	private View mPlay;
	private View mProgress, mSetOptions;
	/**
	 * mPop is the pop from the launching intent and the one bindPop assigns; mCurrPlayingPop is
	 * whatever loadVideo last started, and it is what the like button posts.
	 */
	private Pop mPop, mCurrPlayingPop;
	private String mContactName;
	private ImageView mLike;
	private VideoView mVideo;
	private Button mSet;
	private ImagePopView mImage;
	/**
	 * mPopAssigned turns true only in bindPop, which stops onDestroy from deleting a custom pop's
	 * files; mPickedContact is raised when the picker opens and lowered in onPause.
	 */
	private boolean mPopAssigned, mPickedContact;

	/**
	 * At most one preview download is kept: loadVideo cancels the previous one before starting
	 * another, and onDestroy cancels the last one.
	 */
	private DownloadPopThread mDownloadThread;
	private VideoProgressThread mProgressThread;
	
	/**
	 * Playback window in milliseconds. Both values are zero until resizePlayerAndStart derives
	 * them from the duration, and zero for both means not yet computed.
	 */
	private int mStartTime, mEndTime;
	/**
	 * Replays left before the replay button shows: 3 for looping pops, so a looping pop plays four
	 * times in all, and 0 otherwise.
	 */
	private int mLoopCount;
	private boolean mIsLoop;
	/**
	 * Parsed from a file name of the form path|start,end|mute: start and end are fractions of the
	 * duration, and the last token decides whether the player is silenced.
	 */
	private String mStartEndParams;
	private boolean mMutePop;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// When the base activity is not yet initialized, onCreate returns before any layout is
		// set. When init rejects the intent, the activity finishes.
		if (isInitialized()) {
			if (!init()) {
				finish();
				return;
			}
		} else {
			return;
		}

		// The views must be found before initActionButtons and onActivityCreated run, since
		// loadVideo uses mLike, mProgress, mVideo and mImage.
		setContentView(R.layout.activity_pop_player);

		mProgress = findViewById(R.id.progress);
		mVideo = (VideoView) findViewById(R.id.video);
		mImage = (ImagePopView) findViewById(R.id.image);

		initActionButtons();
		// Must follow initActionButtons, because loadVideo hides mLike for custom pops and mLike
		// is only assigned there.
		onActivityCreated();
		
		// track
		trackPreviewPop();
		
		// post create pop
		if (getIntent().getBooleanExtra(EXTRA_NEW_CUSTOM_POP, false)
				&& Pref.getPrefBoolean("facebook_share")) {
			// Only a freshly created custom pop is posted here, and only when the sharing
			// preference is on.
			postCreatePop(mPop);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (isTryingToConnect()) {
			
		} else {
			
		}
		// reset picked flag (if any)
		mPickedContact = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// stop progress
		if (null != mProgressThread) {
			// Stopping the thread when the screen is hidden keeps it from seeking or restarting
			// the video in the background; resizePlayerAndStart creates a new one on the next
			// prepare.
			mProgressThread.cancel();
			mProgressThread = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// a preview still downloading is not needed once the player is gone
		if (null != mDownloadThread) {
			mDownloadThread.cancel();
			mDownloadThread = null;
		}
	
		// if a new pop was created but not assigned, remove files
		if (null != mPop && mPop.isCustomPop() && !mPopAssigned) {
			// Only custom pops are discarded, and only when the user left without choosing a
			// target, so mPopAssigned is still false.
			discardPop(mPop);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful result for the picker request code is handled; a cancelled pick leaves
		// the pop unassigned.
		if (RESULT_OK == resultCode) {
			if (requestCode == PICK_CONTACT) {
				onContactPicked(data.getData());
			}
		}
	}
	
	@Override
	protected void onErrorHandled() {
		// After the base class handles an error, the user goes to the finish screen rather than
		// back to the preview.
		finishActivity();
	}
	
	/**
	 * Hook that picks what to play first; by default it plays the pop from the intent.
	 */
	protected void onActivityCreated() {
		loadVideo(mPop);
	}

	/**
	 * Shown when no loops remain; its click handler restarts the VideoView from its current
	 * position.
	 */
	protected void showReplay() {
		mPlay.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Empty hook, called when playback ends with no loops left and when a download fails; a
	 * subclass can move to another pop here.
	 */
	protected void onVideoComplete() {
		
	}

	/**
	 * Gates the loop flag of locally available pops in StartCachedPreview; returning false makes
	 * them play once.
	 */
	protected boolean playLoopVideos() {
		return true; 
	}
	
	/**
	 * Returns false and finishes when the intent carries no pop, so onCreate stops before anything
	 * reads mPop.
	 */
	protected boolean init() {
		mPop = getIntent().getParcelableExtra(EXTRA_POP);
		boolean res = true;
		if (null == mPop) {
			finish();
			res = false;
		}
		return res;
	}
	
	/**
	 * Assigns mPop to a contact id, or to the everyone marker passed by onEveryone, then either
	 * leaves the screen or shows the login layer. Counters and the contacts manager are updated
	 * first; my-pops is written afterwards, so the file name stored there points at a local file
	 * when one exists.
	 */
	protected void bindPop(long contactId, String contactName) {
		
		// track pop-set event
		trackPopSet(contactId);

		// pop sets
		int c = Pref.getPrefInt("pop_set_count", 0);
		// pop_set_count is read before it is incremented, so the hint flag is raised on the first
		// and the fifth set; the first-set time is written only when the count was 0.
		if (0 == c || 4 == c) {
			Pref.setPrefBoolean("show_did_you_know_popup", true);
			if (0 == c) {
				Pref.setPrefLong("first_pop_set_time", System.currentTimeMillis());
			}
		}
		Pref.setPrefInt("pop_set_count", c+1);
		Pref.setPrefLong("last_pop_set_time", System.currentTimeMillis());
		
		mPopAssigned = true;
		mContactName = contactName;
		PopsApp app = (PopsApp) getApplication();
		// Records this pop's id and small image URL against the contact in the contacts manager.
		app.getContactsManager().updatePopIn(contactId, mPop.getId(), mPop.getImageSmallURL());
		
		// this is our set counter (valid for custom, catalog, shuffle pops)
		int setCounter = Pref.getPrefInt("set_counter") + 1;
		// set_counter counts every set of any kind; the incremented value decides below whether
		// the login layer is offered.
		Pref.setPrefInt("set_counter", setCounter);
		
		// update local storage
		if (mPop.isCustomPop()) {
			app.addToMyPops(mPop);
		} else { 
			// catalog pops: update file name with cache preview name
			String f = app.getPreviewCache().get(mPop.getId());
			// A catalog pop enters my-pops only when its preview was already downloaded. The cache
			// entry is then moved rather than copied.
			if (!TextUtils.isEmpty(f)) {
				mPop.setFileName(f);
				app.addToMyPops(mPop);
				app.getPreviewCache().remove(mPop.getId()); // was persisted in my-pops
			}
		}
		// verify current set pop's video file is cached
		if (!PopUtils.isPopFileReady(mPop.getFileName())) { 
			// async download
			PostSetPopDownloadThread t = new PostSetPopDownloadThread(this, mPop);
			// Runs off the UI thread; when the download succeeds it writes the local file name
			// into my-pops.
			t.start();
		}
		
		// facebook counter
		if (setCounter >= 2 &&
					Pref.getPrefBoolean("show_login_facebook") ) {			
			// From the second set on, with the login preference on, the login layer replaces the
			// finish screen, and finishActivity later runs from one of its buttons.
			showLoginWithFacebook();
		} else {
			// The finish screen is started before the post, so the post is made while this
			// activity is finishing.
			finishActivity();
			// FB posting only for catalog pops
			if (!mPop.isCustomPop() && !mPop.isShufflePop() 
					&& Pref.getPrefBoolean("facebook_share")) {
				// post set pop on facebook
				postSetPop(mPop);
			}
		}
	}
	
	/**
	 * Builds the event from the pop kind and the target. For example, a catalog pop named sunset
	 * with id 123 set for everyone gives action pop-set-everyone and label sunset-123; a shuffle
	 * pop of group 7 set for one contact gives shuffle-pop-set-contact and shuffle-7.
	 */
	private void trackPopSet(long contactId) {
		
		// == Track action ==
		// category: content
		// action: pop-set / custom-pop-set / shuffle-pop-set + '-everyone' or '-contact'
		// label: <pop-name> + '-' + <pop-id> (e.g., 'popname-123', 'custom')
		// value: none
		String action = "pop-set";
		String label = mPop.getName() + "-" + mPop.getId();
		if (mPop.isCustomPop()) {
			action = "custom-pop-set";
			label = "custom";
		} else {
			if (mPop.isShufflePop()) {
				action = "shuffle-pop-set";
				label = "shuffle-" + mPop.getGroupId();
			}
		}
		
		// Any id other than the everyone marker that onEveryone passes counts as a single contact.
		if (9223372036854775806L == contactId) { 
			// everyone
			action += "-everyone";
		} else {
			// individual contact
			action += "-contact";
		}
		trackEvent("content", action, label, null);

	}
	
	/**
	 * Labels events like trackPopSet but adds no target suffix. Custom is checked before shuffle,
	 * and the default pop keeps the action pop-preview with the label default.
	 */
	private void trackPreviewPop() {
		
		// == Track action ==
		// category: content
		// action: pop-preview / custom-pop-preview / shuffle-pop-preview
		// label: <pop-name> + '-' + <pop-id> (e.g., 'popname-123', 'custom', 'default')
		// value: none
		String action = "pop-preview";
		String label = mPop.getName() + "-" + mPop.getId();
		if (mPop.isCustomPop()) {
			action = "custom-pop-preview";
			label = "custom";
		} else {
			if (mPop.isShufflePop()) {
				action = "shuffle-pop-preview";
				label = "shuffle-" + mPop.getGroupId();
			} else if (DefaultPop.DEFAULT_POP_ID == mPop.getId()) {
				label = "default";
			}
		}
		
		trackEvent("content", action, label, null);

	}
	
	/**
	 * Passes the pop to the finish screen, plus the contact name when bindPop recorded one. With
	 * no name, as for everyone or a name that could not be read, the extra is left out.
	 */
	private void finishActivity() {
		Intent i = new Intent(this, PopSetFinishedActivity.class);
		i.putExtra(EXTRA_POP, mPop);
		if (null != mContactName) {
			i.putExtra("contact_name", mContactName);
		}
		startActivity(i);
		finish();
	}
	
	/**
	 * Returns false only when a download is needed and the pop has no URL. Default and custom pops
	 * play their own file. Other pops try the preview cache, then my-pops, then, for test pops,
	 * their own file, before falling back to a download.
	 */
	protected boolean loadVideo(Pop pop) {
		
		mCurrPlayingPop = pop;
		
		// if custom pop -> hide 'like'
		if (pop.isCustomPop()) {
			mLike.setVisibility(View.INVISIBLE);
		}
		
		PopsApp app = (PopsApp) getApplication();

		if (DefaultPop.DEFAULT_POP_ID == pop.getId() 
											|| pop.isCustomPop()) {
			// default or custom pop: play its own file
			new StartCachedPreview(pop.getFileName(), pop.isLoop(), false).run();
		} else {
			// check pop preview cache
			String cachedPreview = app.getPreviewCache().get(pop.getId());
			// unusual (cache entry but file not in FS) - delete from cache
			if (!TextUtils.isEmpty(cachedPreview)
					&& !PopUtils.isPopFileReady(cachedPreview)) { 
				Logger.l("Error! has a cache preview but file not ready!");
				cachedPreview = null;
				app.getPreviewCache().remove(pop.getId());
			}
			Logger.l("check cache: " + cachedPreview);
			// check my pops cache
			if (TextUtils.isEmpty(cachedPreview)) {
				// Fallback when the preview cache has nothing usable: a pop assigned earlier may
				// have its file recorded in my-pops.
				Pop tmpPop = app.getMyPop(pop.getId());
				Logger.l("check mypops: " + tmpPop);
				if (tmpPop != null && PopUtils.isPopFileReady(tmpPop.getFileName())) {
					cachedPreview = tmpPop.getFileName();
					Logger.l("found cached pop from mypop: " + cachedPreview);
				}
			}
			
			// mute stays false on every path here; muting comes only from the mute token parsed in
			// onDownloadVideoDone.
			boolean mute = false;
			if (pop.isTest()) { // used for testing...
				// A test pop overrides whatever the caches found: its own file is used if ready,
				// and otherwise it falls through to the download.
				cachedPreview = pop.getFileName();
				if (!PopUtils.isPopFileReady(cachedPreview)) {
					cachedPreview = null;
				}
			}
			if (!TextUtils.isEmpty(cachedPreview)) {
				// start cached
				(new StartCachedPreview(cachedPreview, pop.isLoop(), mute)).run();
			} else {
				// load image pop high res in background (current one is small res)
				loadPreviewImage(pop);

				// start download
				mProgress.setVisibility(View.VISIBLE);
				// Cancelling before replacing keeps a single download alive; the cancelled thread
				// still reports on the UI thread and takes its cancel path.
				if (mDownloadThread != null) {
					mDownloadThread.cancel();
					mDownloadThread = null;
				}
				String url = pop.getFileName();
				// The pop's file name is the download URL. With none, the progress view stays
				// visible and no thread is started.
				if (url == null) {
					Logger.l("no url");
					return false;
				}
				mDownloadThread = new DownloadPopThread(pop.getId(), 
						pop.getFileName(), pop.isLoop(), mute);
				mDownloadThread.start();
			}
		}
		
		return true;
	}
	
	/**
	 * Shuffle pops use their group id shifted by 100000 as the like id, so every pop in a group
	 * shares one like: group 7 gives 100007.
	 */
	private int getPopLikeId(Pop pop) {
		int popId = pop.getId();
		if (pop.isShufflePop()) {
			popId = 100000 + pop.getGroupId();
		} 
		return popId;
	}
	
	/**
	 * Stores the liked state in the view tag that the like click listener reads, so it must run
	 * before the first click; initActionButtons calls it right after attaching the listener.
	 */
	private boolean updateLikeButton() {
		PopsApp app = (PopsApp) getApplicationContext();
		boolean isLiked = app.isPopLiked(getPopLikeId(mPop));
		if (isLiked) {
			mLike.setImageResource(R.drawable.like_on);
		} else {
			mLike.setImageResource(R.drawable.like_off);
		}
		mLike.setTag(isLiked);
		return isLiked;
	}
	
	private void initActionButtons() {

		// like
		mLike = (ImageView) findViewById(R.id.like);
		if (mLike != null) {
			mLike.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PopsApp app = (PopsApp) getApplicationContext();
					boolean liked = (Boolean) v.getTag();
					// unlike
					if (liked) { 
						// Unliking only updates local state. Liking first posts through
						// postLikePop, using the pop now playing, and marks mPop liked only when
						// the callback runs.
						app.markLikedPop(getPopLikeId(mPop), false);
						updateLikeButton();
					} else { // like
						postLikePop(mCurrPlayingPop, new Runnable() {
							@Override
							public void run() {
								
								// track
								
								// == Track action ==
								// category: social
								// action: like-pop-preview
								// label: <pop-name> + '-' + <pop-id> (e.g., 'popname-123', 'custom')
								// value: none
								String label = mPop.getName() + "-" + mPop.getId();
								if (mPop.isCustomPop()) {
									label = "custom";
								} else {
									if (mPop.isShufflePop()) {
										label = "shuffle-" + mPop.getGroupId();
									}
								}
								trackEvent("social", "like-pop-preview", label, null);
								PopsApp app = (PopsApp) getApplicationContext();
								app.markLikedPop(getPopLikeId(mPop), true);
								updateLikeButton();
							}
						});
					}
				}
			});
			updateLikeButton();
		}
		
		// play
		mPlay = findViewById(R.id.play);
		if (mPlay != null) {
			mPlay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mPlay.setVisibility(View.INVISIBLE);
					mVideo.start();
				}
			});
			// Starts hidden; showReplay reveals it once all loops are done.
			mPlay.setVisibility(View.INVISIBLE);
		}

		// set
		mSet = (Button) findViewById(R.id.set);
		mSet.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
		// The set button only reveals the contact and everyone options; the actual assignment
		// happens from those.
		mSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSet();
			}
		});
		// Scales the current text size, so it must run after the typeface is set and only once; a
		// second call would shrink the text again.
		updateSetTextSize();

		// set options
		mSetOptions = findViewById(R.id.set_options);
		
		// select contact
		TextView selectContact = (TextView) mSetOptions.findViewById(R.id.select_contact);
		selectContact.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
		selectContact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSelectContact();
			}
		});
		
		// everyone
		TextView everyone = (TextView) mSetOptions.findViewById(R.id.everyone);
		everyone.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
		everyone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onEveryone();
			}
		});
	}
	
	/**
	 * Multiplies the set button's current pixel size by a per-language factor. For example, 40 px
	 * text with language ru gives 40 * 0.45 = 18 px; other languages keep the layout size.
	 */
	private void updateSetTextSize() {
		// check menu button size
		String currLang = Pref.getPrefString("language");
		if ("in".equals(currLang)) {
			// reduce set button length
			mSet.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					mSet.getTextSize() * 0.55f);
		} else if ("es".equals(currLang) || "pt".equals(currLang) ||
						"ja".equals(currLang)) {
			mSet.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					mSet.getTextSize() * 0.7f);
		} else if ("ko".equals(currLang)) {
			mSet.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					mSet.getTextSize() * 0.75f);
		} else if ("fr".equals(currLang)) {
			mSet.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					mSet.getTextSize() * 0.8f);
		} else if ("ru".equals(currLang)) {
			mSet.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					mSet.getTextSize() * 0.45f);
		} else if ("zh".equals(currLang)) {
			mSet.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					mSet.getTextSize() * 0.9f);
		}

	}
	
	/**
	 * A cached large image is shown at once. Otherwise the small image is shown first and the
	 * large bitmap replaces it when it arrives; a failed large load leaves the small image.
	 * Nothing is shown when there is no large URL.
	 */
	private void loadPreviewImage(Pop pop) {
		// image loader
		if (TextUtils.isEmpty(pop.getImageLargeURL())) {
			Logger.l("could not find large pop image");
		} else {
			if (ImageLoader.hasCache(this, pop.getImageLargeURL())) {
				ImageLoader.with(this)
						.load(pop.getImageLargeURL())
						.into(mImage);
			} else {  // load first small res version
				ImageLoader.with(this)
						.load(pop.getImageSmallURL())
						.into(mImage);				
				// load high res image in background
				ImageLoader.with(this)
						.load(pop.getImageLargeURL())
						.into(new Target() {
							@Override
							public void onBitmapLoaded(Bitmap bmap, Picasso.LoadedFrom from) {
								Logger.l("loarge image loaded");
								mImage.setImageBitmap(bmap);
							}
							@Override
							public void onBitmapFailed() {
							}						
						});
			}
		}
	}

	/**
	 * A failed download is treated like the end of playback, so subclasses can move on; no retry
	 * is made.
	 */
	private void onDownloadVideoFailed() {
		onVideoComplete();
	}
	
	/**
	 * Entry point for a ready local file, called from StartCachedPreview or from DownloadPopThread
	 * on the UI thread. Image pops are displayed and the method returns early. For videos it
	 * resets the bounds, installs the prepare, error and completion listeners, and then sets the
	 * source, which starts preparation.
	 */
	private void onDownloadVideoDone(final String fileName, final boolean loop, boolean shuffle) {
		
		mIsLoop = loop;
		mLoopCount = (mIsLoop ? 3 : 0);
		// The shuffle player never loops, whatever the pop says.
		if (this instanceof ShufflePopPlayerActivity) {
			mLoopCount = 0;
			mIsLoop = false;
		}
		
		// try as image
		if (PopUtils.isImagePop(fileName)) {
			mImage.setVisibility(View.VISIBLE);
			mVideo.setVisibility(View.GONE);
			mProgress.setVisibility(View.GONE);
			loadImagePop(fileName);
			return;
		}
		
        mVideo.setVisibility(View.VISIBLE);
        // A new file (the next pop of a shuffle pack) gets its own bounds once it is prepared.
        mStartTime = 0;
        mEndTime = 0;
        
        // resize and start once the video size is known
        mVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                // When the size is already known, it resizes and starts at once; otherwise each
                // size report calls resizePlayerAndStart.
                if (0 != mp.getVideoHeight() && 0 != mp.getVideoWidth()) {
                	resizePlayerAndStart(mp);
                } else {
                    mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                        @Override
                        public void onVideoSizeChanged(final MediaPlayer p,
                                final int width, final int height) {
                        	resizePlayerAndStart(p);
                        }
                    });
                }
            }
        });
        
        mVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                Logger.l("video error: " + what + ", " + extra);
                // Returning true marks the error as handled, so VideoView neither shows its own
                // dialog nor calls the completion listener.
                return true;
            }
        });
                
		// Handles the natural end of the file. The progress thread handles the end bound with the
		// same loop rule, and both paths count down the same mLoopCount.
		mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				if (mLoopCount == 0) {
					mLoopCount = (mIsLoop ? 3 : 0);
					showReplay();
					onVideoComplete();
				} else {
					mLoopCount--;
					
					mp.seekTo(mStartTime);
					mp.start();

				}
			}
		});
		
		try {
			// content URIs are set as URIs; every other string is treated as a file path, which
			// may carry the start, end and mute tokens.
			if (fileName.startsWith("content://")) {
				mVideo.setVideoURI(Uri.parse(fileName));
			} else {
				// "<path>|<start,end>|<mute>" or a plain path
				String[] tks = fileName.split("[|]");
				// Example: /x/a.mp4|0.1,0.9|true yields the path /x/a.mp4, the params 0.1,0.9 and
				// mute on. Any other token count uses the whole string as the path.
				if (3 == tks.length) {
					mVideo.setVideoPath(tks[0]);
					mStartEndParams = tks[1];
					mMutePop = Boolean.parseBoolean(tks[2]);
				} else {
					mVideo.setVideoPath(fileName);
				}
			}
		} catch (Exception e) {
			Logger.l(e);
		}
	}
	
	/**
	 * Starts playback once the dimensions are known; only landscape videos are resized.
	 */
	private void resizePlayerAndStart(MediaPlayer mp) {
		// if video is landscape, resize it
		if (mp.getVideoWidth() > mp.getVideoHeight()) { 
			resizeVideo(mp.getVideoWidth(), mp.getVideoHeight());
		} 
		
		// start-end
		if (0 == mStartTime && 0 == mEndTime) {
			mStartTime = 0;
			mEndTime = mp.getDuration();
			if (!TextUtils.isEmpty(mStartEndParams)) {
				String[] p = mStartEndParams.split(",");
				mStartTime = (int) (mp.getDuration() * Float.parseFloat(p[0]));
				mEndTime = (int) (mp.getDuration() * Float.parseFloat(p[1]));
			}
		}
		
		if (mMutePop) {
			mp.setVolume(0, 0);
		}
		mImage.setVisibility(View.GONE);
		mProgress.setVisibility(View.GONE);
		mp.start();
		// The seek follows start, moving playback to the start of the window.
		mp.seekTo(mStartTime);
		// a size change reported again, or a new prepare, replaces the thread started before
		if (null != mProgressThread) {
			mProgressThread.cancel();
		}
		// The thread watches mVideo, ends the window at mEndTime, seeks back to the start when
		// done, and then calls the listener below.
		mProgressThread = new VideoProgressThread(mVideo);
		mProgressThread.setStartTime(mStartTime, false);
		mProgressThread.setEndTime(mEndTime);
		mProgressThread.setSeekToStartOnDone(true);
		mProgressThread.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(final MediaPlayer mp) {
				// The completion work touches views, so it is posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						if (mLoopCount == 0) {
							mLoopCount = (mIsLoop ? 3 : 0);
							showReplay();
							onVideoComplete();
						} else {
							Logger.l("loop back to: " + mStartTime);
							mLoopCount--;
							mVideo.seekTo(mStartTime);
							mVideo.start();
						}
					}
				});
			}
		});
		mProgressThread.start();
	}
	
	/**
	 * Fits the video to the view, bounded by width for landscape input. With a view 1080 wide and
	 * a 1920x1080 video the ratio is 0.5625, giving a 1080x607 layout centred in the parent. The
	 * other branch bounds the height at 80 percent of the view height.
	 */
	private void resizeVideo(final int width, final int height) {
		
		// video is Landscape...
		int viewW = mVideo.getWidth();
		int viewH = (int) (mVideo.getHeight() * .8f);
		float destW, destH;
		if (width > height) {
			float ratio = 1.f * height /width;
			destW = viewW;
			destH = destW * ratio;
		} else { // height > width
			float ratio = 1.f * width / height;
			destH = viewH;
			destW = destH * ratio;
		}

		RelativeLayout.LayoutParams containerLP = new RelativeLayout.LayoutParams((int)destW, (int)destH);
		containerLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		// New layout params replace the old ones, so earlier rules on the video view are dropped.
		mVideo.setLayoutParams(containerLP);
		Logger.l("view resize: " + containerLP.width + "x" + containerLP.height);
	}
	
	private void loadImagePop(String path) {
		ImagePopView.setPopImage(mImage, path, 1);
	}
	
	private void onSet() {
		mSetOptions.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The picker is limited to phone entries, so the returned URI points to a phone row with
	 * CONTACT_ID and DISPLAY_NAME columns.
	 */
	private void onSelectContact() {
		mPickedContact = true;
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
	    startActivityForResult(intent, PICK_CONTACT);
	}
	
	private void onEveryone() {
		// Uses the same everyone marker that trackPopSet checks. No name is passed, so the finish
		// screen receives none.
		bindPop(9223372036854775806L, null);
	}
	
	/* -------------------------------------------------------------------------
	 * facebook
	 * -------------------------------------------------------------------------
     */
	
	private void showLoginWithFacebook() {
		
		// track
		trackEvent("dialogs", "show-dialog-facebook", "", null);
		
		// The empty listener makes the layer consume clicks, so the views beneath cannot be tapped
		// while it is shown.
		final View loginLayer = findViewById(R.id.fb_login);
		loginLayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// consume this event
			}
		});
		loginLayer.setVisibility(View.VISIBLE);
		
		// sharing is caring
		TextView t;
		t = (TextView) findViewById(R.id.sharing_is_caring);
		t.setTypeface(FontUtils.getFont(this, FontUtils.Font.BLACK_ITALIC));

		// pops is better with friends
		t = (TextView) findViewById(R.id.pops_is_better_with_friends);
		t.setTypeface(FontUtils.getFont(this, FontUtils.Font.REGULAR));

		// login
		final TextView login = (TextView) findViewById(R.id.login_button);
		login.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));

		View loginBtn = findViewById(R.id.login_button_btn);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// track
				trackEvent("dialogs", "click-dialog-facebook", "yes", null);
				//login to facebook
				login(new Runnable() {
					@Override
					public void run() {
						// Once login completes, the user goes to the finish screen.
						finishActivity();
					}
				});
			}
		});

		// no thanks
		final TextView noThanks = (TextView) findViewById(R.id.no_thanks);
		noThanks.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
		noThanks.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// track
				trackEvent("dialogs", "click-dialog-facebook", "no", null);
				
				hideLoginWithFacebook();
				finishActivity();
			}
		});
		
		// Sets fixed dp sizes for some languages, unlike the relative scaling in
		// updateSetTextSize.
		String lang = Pref.getPrefString("language");
		if ("pt".equals(lang)) {
			login.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14f);
			noThanks.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14f);
		} else  if ("fr".equals(lang)) {
			login.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13f);
		} else if ("in".equals(lang)) {
			noThanks.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13f);
		} else if ("ko".equals(lang)) {
			noThanks.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14f);
		} else if ("ru".equals(lang)) { 
			noThanks.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17f);
		} 
	}
	
	private void hideLoginWithFacebook() {
		findViewById(R.id.fb_login).setVisibility(View.GONE);
	}
	
	/* -------------------------------------------------------------------------
	 * contact picker
	 * -------------------------------------------------------------------------
	 */
	
	private void onContactPicked(Uri contactUri) {
        Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
        if (null != cursor) {
	        if (cursor.moveToFirst()) {
	        	// Only the first row is used; the cursor is closed whether a row was found or not.
	        	long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
				String name = null;
				try {
					name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
	        	} catch (Exception e) {
	        		// A missing name column or a read error leaves the name null, and the pop is
	        		// still bound.
	        		Logger.l(e);
	        	}
	        	bindPop(id, name);
	        }
	        cursor.close();
        }
    }
	
	/* -------------------------------------------------------------------------
	 * my-pops
	 * -------------------------------------------------------------------------
     */
	
	private class StartCachedPreview implements Runnable {
		private String mFileName;
		private boolean mLoop, mShuffle;
		/**
		 * Wraps a ready file for onDownloadVideoDone. loadVideo calls run directly, so it executes
		 * on the UI thread.
		 */
		public StartCachedPreview(String fileName, boolean loop, boolean shuffle) {
			mFileName = fileName;
			// Looping needs both the pop's flag and the playLoopVideos hook.
			mLoop = loop && playLoopVideos();
			mShuffle = shuffle;
		}
		@Override
		public void run() {
			onDownloadVideoDone(mFileName, mLoop, mShuffle);
		}
	}
	
	/**
	 * Deletes app-private files named after the last path segment of both image URLs; for example,
	 * a URL ending in /p/abc.png deletes abc.png. Any exception, such as one from a null URL, is
	 * logged and the remaining deletion is skipped.
	 */
	private void discardPop(Pop pop) {
		Logger.l("Trying to remove uncreated pop...");
		try {
			String url = pop.getImageSmallURL();
			String name = url.substring(url.lastIndexOf("/")+1);
			deleteFile(name);
			url = pop.getImageLargeURL();
			name = url.substring(url.lastIndexOf("/")+1);
			deleteFile(name);
		} catch (Exception e) {
			Logger.l(e);
		}
	}
	
	/* -------------------------------------------------------------------------
	 * download thread
	 * -------------------------------------------------------------------------
     */
	
	/**
	 * Download video file
	 *
	 */
	private class DownloadPopThread extends DownloadFileThread {
		private int mPopId;
		private boolean mLoop, mShuffle;
		private String mURL;
		private String mTempDownloadedPop;
		
		/**
		 * url is both the download source and the source of the file id used for tracking.
		 */
		public DownloadPopThread(int popId, String url, boolean loop, boolean shuffle) {
			super(PopPlayerActivity.this, url);
			mPopId = popId;
			mLoop = loop;
			mShuffle = shuffle;
			mURL = url;
		}
		
		@Override
		public void cancel() {
			Logger.l("cancel preview download thread");
			super.cancel();
		}

		@Override
		public void run() {

			if (mURL == null) return;
			
			// record download time
			final long startTime = System.currentTimeMillis();
			
			/* =========================================================
			 * Track Preview Download Start
			 * =========================================================
			 * 
			 * Page View URL:
			 * (current app/id/ver/_pop_preview-download?popId=[popId]?fileId=[fileId])
			 */
			String page = "/pop/preview-download?popId=[popId]?fileId=[fileId]";
			page = page.replace("[popId]", "" + mPopId);
			// The file id is the last path segment of the URL: popId 5 and a URL ending in
			// /abc.mp4 give /pop/preview-download?popId=5?fileId=abc.mp4.
			int idx = mURL.lastIndexOf('/');
			String fileId = mURL.substring(idx+1);
			page = page.replace("[fileId]", fileId);
			GoogleStatsProvider.getInstance(PopPlayerActivity.this).trackPageView(page);
			
			// download blocks this thread; an empty or null result counts as a failure below.
			mTempDownloadedPop = download();
			
			// record download time
			final long endTime = System.currentTimeMillis();
			// Integer division truncates to whole seconds, so 2500 ms is reported as 2.
			final long downloadTime = (endTime-startTime)/1000;
			
			// track download end/cancellation
			if (mCancelled) {
				/* =========================================================
				 * Track Preview Download Cancellation
				 * =========================================================
				 * 
				 * Page View URL:
				 * (current app/id/ver/_pop_preview-download-cancel
				 *  ?popId=[popId]?fileId=[fileId]?downloadTime=[downloadTimeInSecondsTillCancellation])
				 */
				page = "/pop/preview-download-cancel?popId=[popId]?fileId=[fileId]?downloadTime=[downloadTimeInSecondsTillCancellation]";
				page = page.replace("[popId]", "" + mPopId);
				page = page.replace("[fileId]", fileId);
				page = page.replace("[downloadTimeInSecondsTillCancellation]", "" + downloadTime);
				
			} else {
				/* =========================================================
				 * Track Preview Download Success
				 * =========================================================
				 * 
				 * Page View URL:
				 * (current app/id/ver/_pop_preview-download-end?popId=[popId]
				 * 			?fileId=[fileId]?downloadTime=[downloadTimeInSeconds])
				 */
				page = "/pop/preview-download-end?popId=[popId]?fileId=[fileId]?downloadTime=[downloadTimeInSeconds]";
				page = page.replace("[popId]", "" + mPopId);
				page = page.replace("[fileId]", fileId);
				page = page.replace("[downloadTimeInSeconds]", "" + downloadTime);
			}
			GoogleStatsProvider.getInstance(PopPlayerActivity.this).trackPageView(page);
			
			// The result is applied on the UI thread because it changes views.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A cancelled download is never put in the preview cache; any partial file is
					// deleted and, unless the player is closing, the failure path runs.
					if (!mCancelled) {
						if (TextUtils.isEmpty(mTempDownloadedPop)) {
							onDownloadVideoFailed();
						} else {
							// update cached preview map
							PopsApp app = (PopsApp) getApplication();
							// This entry lets the next loadVideo for the same pop play without
							// downloading.
							app.getPreviewCache().insert(mPopId, mTempDownloadedPop);
							onDownloadVideoDone(mTempDownloadedPop, mLoop, mShuffle);
						}
					} else {
						// discard partially downloaded file(s)
						if (!TextUtils.isEmpty(mTempDownloadedPop)) {
							File f = new File(mTempDownloadedPop);
							if (f.exists()) {
								f.delete();
							}
							mTempDownloadedPop = null;
						}
						// a download cancelled as the player closes leaves its views alone
						if (!isFinishing()) {
							onDownloadVideoFailed();
						}
					}
				}
			});
		}
	}
	
	/**
	 * Background download started by bindPop when the assigned pop has no ready local file.
	 */
	private class PostSetPopDownloadThread  extends DownloadFileThread {
		
		private Context mContext;
		private Pop mPop;
		
		public PostSetPopDownloadThread(Context context, Pop pop) {
			super(PopPlayerActivity.this, pop.getFileName());
			// Holds the application context, which is used for the my-pops update after the
			// download.
			mContext = context.getApplicationContext();
			mPop = pop;
		}
		
		@Override
		public void run() {
			Logger.l("download pop to be ready for play");
			// Downloads synchronously inside run, off the UI thread; on failure nothing is
			// recorded and no retry is made.
			String f = download();
			// download successful?
			if (!TextUtils.isEmpty(f)) { // add to My Pops
				// Changes the file name on the same Pop object that bindPop used, so mPop refers
				// to the local file afterwards.
				mPop.setFileName(f);
				PopsApp app = (PopsApp) mContext.getApplicationContext();
				app.addToMyPops(mPop);
			}
		}
	}
}
