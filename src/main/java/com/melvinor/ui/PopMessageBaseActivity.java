package com.melvinor.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.melvinor.ImageLoader;
import com.melvinor.PopsApp;
import com.melvinor.api.messages.AssignPopOut;
import com.melvinor.app.R;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.common.data.DefaultPop;
import com.melvinor.common.data.Pop;
import com.melvinor.common.data.PopMessage;
import com.melvinor.common.services.PopService;
import com.melvinor.common.services.ServiceManager;
import com.melvinor.services.acc.AccessibilityPopService;
import com.melvinor.ui.android.FacebookActivity;
import com.melvinor.ui.android.MainActivity;
import com.melvinor.ui.utils.FontUtils;
import com.melvinor.utils.PopUtils;
import com.melvinor.utils.VideoProgressThread;

import java.io.File;
import java.util.List;
import java.util.ListIterator;

/**
 * Base activity for displaying {@link PopMessage}s as fullscreen Pops.
 */
public abstract class PopMessageBaseActivity extends FacebookActivity
{
	public static final String EXTRA_POP_MESSAGE = "pop_message";

	private PopMessage mMessage;
	private Pop mPop;
	private Handler mHandler;

	private View mPopsButton;

	private VideoView mVideo;
	private ImageView mImage;
	private ImageView mLike;
	private int mStartTime;
	private int mEndTime;
	private int mLoopCount;
	private VideoProgressThread mProgressThread;
	private String mStartEndParams;
	private boolean mMutePop;
	private MediaPlayer mMediaPlayer;
	private String mShareURL;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When isInitialized() is false, none of the fields are set up. Callbacks that read them,
		// such as onPause, depend on this branch having run.
		if (isInitialized())
		{
			mMessage = getIntent().getParcelableExtra(EXTRA_POP_MESSAGE);
			if (mMessage == null)
			{
				// With no message in the intent there is nothing to show, so the activity closes
				// before any view is touched.
				finish();
				return;
			}

			setLayout();

			mHandler = new Handler();

			mVideo = (VideoView) findViewById(R.id.video);
			mImage = (ImageView) findViewById(R.id.image);

			initMessage();

			loadPop();

			initActionButtons();

			if (Pref.getPrefBoolean("vibrate"))
			{
				// The vibration is delayed by 500 ms and is dropped if the activity pauses first.
				mHandler.postDelayed(new Runnable()
				{
					@SuppressLint("NewApi")
					@Override
					public void run()
					{
						Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
						// Vibrate for 500 milliseconds
						v.vibrate(500);
					}

				}, 500);
			}

			if (shouldShowShareHint())
			{
				showShareHint();
			}

			trackPopView();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// All pending work on mHandler is cancelled here: the delayed vibration and any posted
		// share-hint display.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The progress thread polls the video until cancelled, so it is stopped with the pop.
		if (mProgressThread != null)
		{
			mProgressThread.cancel();
		}
	}

	protected void setLayout()
	{
		// requestWindowFeature must come before setContentView. The lock-screen flags let the pop
		// appear over the keyguard and wake the screen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		setContentView(R.layout.activity_pop_message);
	}

	protected void handleNewPop(PopMessage msg)
	{
		// The new message is stored in the intent and read back from it, so getIntent() stays in
		// step with what is on screen.
		getIntent().putExtra(EXTRA_POP_MESSAGE, msg);

		mMessage = getIntent().getParcelableExtra(EXTRA_POP_MESSAGE);

		initMessage();

		loadPop();

		if (shouldShowShareHint())
		{
			showShareHint();
		}
		else
		{
			// Once the hint is not shown, the buttons it hid are restored. The like button stays
			// hidden for custom pops.
			mPopsButton.setVisibility(View.VISIBLE);
			mLike.setVisibility(View.VISIBLE);

			if (mPop.isCustomPop())
			{
				mLike.setVisibility(View.GONE);
			}

			findViewById(R.id.share_hint).setVisibility(View.GONE);
		}
	}

	protected void onReply()
	{
		final PopsApp app = (PopsApp) getApplicationContext();

		PopService service = app.getServiceManager().getService(mMessage.getType());
		final Intent intent = service.getOpenMessageIntent(getApplicationContext(), mMessage);
		if (intent != null)
		{
			trackEvent("message", "reply", service.getName(), null);

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// The keyguard is dismissed so that the launched app opens beyond the lock screen, not
			// behind it.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

			try
			{
				startActivity(intent);
			}
			catch (Exception e)
			{
				Logger.l(e);
			}

			// The activity finishes after a reply attempt even if startActivity threw. When the
			// service returns no intent, nothing happens.
			finish();
		}
	}

	/**
	 * Returns whether the "Share with your friends" hint should be shown
	 * 
	 * @return true if should show hint
	 */
	private boolean shouldShowShareHint()
	{
		// Custom pops, and services other than "sms" or "whatsapp", never get the hint.
		boolean show = false;

		// check if custom pop - don't show hint if custom pop
		if (!mPop.isCustomPop())
		{
			Logger.l("check shouldShowShareHint");
			final ServiceManager sm = ((PopsApp) getApplication()).getServiceManager();
			final PopService service = sm.getService(mMessage.getType());

			// check that message type is SMS or Whatsapp
			if (service.getName().equals("sms") || service.getName().equals("whatsapp"))
			{
				// check how many times been shown
				final int senderCounter = Pref.getPrefInt("pop_show_count_" + mMessage.getPopId());
				Logger.l("shouldShowShareHint - senderCounter=" + senderCounter);
				// The hint is offered only when the per-pop show count is between 2 and 6
				// inclusive. It is also skipped after the user has shared from the hint.
				if (senderCounter >= 2 && senderCounter < 7)
				{
					// check that never share this pop
					// this prefference was created if the user made share from the message
					if (!Pref.getPrefBoolean("share_with_hint" + mMessage.getPopId()))
					{
						show = true;
					}
					else
					{
						Logger.l("already share this pop");
					}
				}
				else
				{
					Logger.l("senderCounter not match to show share hint");
				}
			}
			else
			{
				Logger.l("not sms or whatsapp service");
			}
		}

		return show;
	}

	/**
	 * Shows the "Share with your friends" hint
	 */
	private void showShareHint()
	{
		Logger.l("showShareHint");
		mPopsButton.setVisibility(View.GONE);
		mLike.setVisibility(View.GONE);

		final View hint = findViewById(R.id.share_hint);
		hint.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sharePopWithFriend();
			}
		});

		// update the icon of the service
		final ServiceManager sm = ((PopsApp) getApplication()).getServiceManager();
		final PopService service = sm.getService(mMessage.getType());
		final ImageView icon = (ImageView) hint.findViewById(R.id.share_hint_icon);
		if (service.getName().equals("sms"))
		{
			icon.setImageResource(R.drawable.sms_icon);
		}
		else
		{
			icon.setImageResource(R.drawable.whatsapp_icon);
		}

		final TextView text = (TextView) hint.findViewById(R.id.share_hint_text);
		text.setTypeface(FontUtils.getFont(this, FontUtils.Font.REGULAR));
		// In privacy mode the hint names no one, as the message box does.
		text.setText(getString(R.string.share_this_with).replace("X", Pref.getPrefBoolean("_privacy_enabled") ? "" : mMessage.getSenderName()));

		// generate the share URL of this pop
		final Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final String serviceType = "sms";

				// placeholder recipient phone
				final String to = "000";

				final String shareMessage = getString(R.string.reply_share_message).replace("X", "");
				final AssignPopOut assignPopOut = new AssignPopOut(getApplicationContext(), mPop.getId(), serviceType, to, shareMessage, false, System.currentTimeMillis());
				assignPopOut.call();

				// This runs off the UI thread. The visibility change and the animation are posted
				// through mHandler, which onPause clears, so a pause before the call returns drops
				// the hint.
				mShareURL = assignPopOut.getCommonAssignPopOut().getWebPopUrl();
				Logger.l("mShareURL=" + mShareURL);

				// show the share hint
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Logger.l("show share hint");
						final View hint = findViewById(R.id.share_hint);
						hint.setVisibility(View.VISIBLE);

						final Animation anim = AnimationUtils.loadAnimation(PopMessageBaseActivity.this, R.anim.top_push_down);
						hint.startAnimation(anim);

						// track that showed the share dialog
						final ServiceManager sm = ((PopsApp) getApplication()).getServiceManager();
						final PopService service = sm.getService(mMessage.getType());
						trackEvent("social", "share_from_message-" + service.getFriendlyName(), "show", null);
					}
				});
			}
		});

		thread.start();
	}

	/**
	 * On share with friend button click
	 */
	private void sharePopWithFriend()
	{
		// mark that the user share this pop
		Pref.setPrefBoolean("share_with_hint" + mMessage.getPopId(), true);

		final PopsApp app = (PopsApp) getApplicationContext();

		final PopService service = app.getServiceManager().getService(mMessage.getType());

		Intent intent = null;

		if (service != null)
		{
			trackEvent("social", "share_from_message-" + service.getFriendlyName(), "click", null);

			// The URL fetched while the hint was shown replaces "X" in the message template.
			final String shareMessage = getString(R.string.reply_share_message).replace("X", mShareURL);

			if ("sms".equals(service.getName()))
			{
				// put the message at the sms_body extra
				intent = service.getOpenMessageIntent(this, mMessage);
				intent.putExtra("sms_body", shareMessage);
				// From KitKat on, the default SMS app is targeted directly when one exists.
				// Otherwise the service's own open-message intent carries the text in "sms_body".
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
				{
					final Intent defIntent = getSMSShareIntent(mMessage.getAddress(), shareMessage);
					if (defIntent != null)
					{
						intent = defIntent;
					}
				}
			}
			else if (service instanceof AccessibilityPopService)
			{
				final AccessibilityPopService accService = (AccessibilityPopService) service;
				// Only the first package name of the service is used to select the share target.
				final String packageName = accService.getPackagesNames()[0];

				intent = getShareIntent(packageName, shareMessage);
			}

			if (intent != null)
			{
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

				try
				{
					startActivity(intent);
				}
				catch (Exception e)
				{
					Logger.l(e);
				}

				finish();
			}
		}
	}

	/**
	 * Returns the intent for share
	 * 
	 * @param packageName
	 * @param shareMessage
	 * @return the intent
	 */
	private Intent getShareIntent(String packageName, String shareMessage)
	{
		Intent sharingIntent = null;

		try
		{
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareMessage);

			ComponentName comp = null;
			final List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
			// The loop stops at the first activity whose package starts with the wanted name. If
			// none matches, the intent is returned without a component, so the system lets the
			// user choose.
			for (final ListIterator<ResolveInfo> iter = matches.listIterator(); iter.hasNext() && comp == null;)
			{
				final ResolveInfo info = iter.next();

				if (info.activityInfo.packageName.startsWith(packageName))
				{
					comp = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
				}
			}

			if (comp != null)
			{
				intent.setComponent(comp);
			}

			sharingIntent = intent;
		}
		catch (Exception e)
		{
			Logger.l(e);
		}

		return sharingIntent;
	}

	/**
	 * Returns if there is SMS app to handle sharing an SMS a shareable intent of it
	 * 
	 * @param phoneNumber
	 * @param message
	 * @return the SMS intent or null
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private Intent getSMSShareIntent(String phoneNumber, String message)
	{
		Intent retval = null;

		final Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.setType("vnd.android-dir/mms-sms");
		// The same text is put in two extras because different SMS apps read different keys.
		sendIntent.setData(Uri.parse("sms:" + phoneNumber));

		// add the message at the sms_body extra field (for other applications)
		sendIntent.putExtra("sms_body", message);

		// add the message at the android.intent.extra.TEXT extra field (for API 19 default SMS)
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);

		try
		{
			// A null default SMS package makes this method return null, and the caller keeps its
			// fallback intent.
			final String defaultSMSPackage = Telephony.Sms.getDefaultSmsPackage(this);

			if (defaultSMSPackage != null)
			{
				ComponentName comp = null;
				final List<ResolveInfo> matches = getPackageManager().queryIntentActivities(sendIntent, 0);
				for (final ListIterator<ResolveInfo> iter = matches.listIterator(); iter.hasNext() && comp == null;)
				{
					final ResolveInfo info = iter.next();

					if (info.activityInfo.packageName.startsWith(defaultSMSPackage))
					{
						comp = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
					}
				}

				if (comp != null)
				{
					sendIntent.setComponent(comp);
				}

				retval = sendIntent;
			}
		}
		catch (Exception e)
		{
			Logger.l(e);
		}

		return retval;
	}

	private void trackPopView()
	{
		String action = "pop-message-show-fullscreen";
		String label = mPop.getName() + "-" + mPop.getId();

		if (mPop.isCustomPop())
		{
			action = "pop-message-show-fullscreen-custom";
			label = "custom";
		}
		else if (mPop.isShufflePop())
		{
			action = "pop-message-show-fullscreen-shuffle";
			label = "shuffle-" + mPop.getGroupId();
		}
		else if (DefaultPop.DEFAULT_POP_ID == mPop.getId())
		{
			label = "default";
		}

		PopsApp app = (PopsApp) getApplicationContext();
		PopService service = app.getServiceManager().getService(mMessage.getType());
		trackEvent("message", action + "-" + service.getName(), label, null);
	}

	private void initActionButtons()
	{
		mLike = (ImageView) findViewById(R.id.like);
		if (mLike != null)
		{
			mLike.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					PopsApp app = (PopsApp) getApplicationContext();
					// The tag holds the liked state set by updateLikeButton, so it must be set
					// before the first click.
					boolean value = (Boolean) v.getTag();
					if (value)
					{
						// unlike
						app.markLikedPop(mPop.getId(), false);
						updateLikeButton();
					}
					else
					{
						// like
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

						postLikePop(mPop, new Runnable()
						{
							@Override
							public void run()
							{
								String label = mPop.getName() + "-" + mPop.getId();
								if (mPop.isCustomPop())
								{
									label = "custom";
								}
								else if (mPop.isShufflePop())
								{
									label = "shuffle-" + mPop.getGroupId();
								}
								trackEvent("social", "like-pop-message", label, null);

								getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

								PopsApp app = (PopsApp) getApplicationContext();
								app.markLikedPop(mPop.getId(), true);
								updateLikeButton();
							}
						});
					}
				}
			});
			updateLikeButton();
		}

		mPopsButton = findViewById(R.id.pops);
		mPopsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				trackEvent("message", "open-app-from-pop", "", null);

				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

				final Intent intent = new Intent(PopMessageBaseActivity.this, MainActivity.class);
				// These flags clear the existing task, so MainActivity opens as a fresh root.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();

				// Passing zero to overridePendingTransition turns off the exit animation.
				overridePendingTransition(0, 0);
			}
		});

		if (mPop.isCustomPop())
		{
			mLike.setVisibility(View.GONE);
		}
	}

	/**
	 * Updates the like button
	 * 
	 * @return true iff pop is liked
	 */
	private boolean updateLikeButton()
	{
		PopsApp app = (PopsApp) getApplicationContext();
		boolean liked = app.isPopLiked(mPop.getId());
		if (liked)
		{
			// already liked
			mLike.setImageResource(R.drawable.like_on);
		}
		else
		{
			// not liked
			mLike.setImageResource(R.drawable.like_off);
		}

		// store the state at the tag (to be able to get from onClick)
		mLike.setTag(liked);

		return liked;
	}

	private void initMessage()
	{
		View messageBox = findViewById(R.id.message_box);

		TextView name = (TextView) messageBox.findViewById(R.id.name);
		name.setTypeface(FontUtils.getFont(PopMessageBaseActivity.this, FontUtils.Font.BOLD));

		TextView message = (TextView) messageBox.findViewById(R.id.message);
		message.setTypeface(FontUtils.getFont(PopMessageBaseActivity.this, FontUtils.Font.REGULAR));

		// In privacy mode the sender and the text are hidden, but the contact photo is still
		// loaded.
		if (Pref.getPrefBoolean("_privacy_enabled"))
		{
			// strip name and text
			name.setText("");
			message.setText(getString(R.string.privacy_message));
		}
		else
		{
			name.setText(mMessage.getSenderName());
			message.setText(mMessage.getText());
		}

		ImageView contactPhoto = (ImageView) messageBox.findViewById(R.id.contact_photo);
		if (contactPhoto != null)
		{
			// A sender id of 0 means there is no contact to look up, so the default picture is
			// used.
			if (0 == mMessage.getSenderId())
			{
				contactPhoto.setImageResource(R.drawable.default_user);
			}
			else
			{
				Uri contactUri = null;

				// get the lookup key for contact
				try
				{
					Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(mMessage.getSenderId()));
					Cursor c = getContentResolver().query(uri, null, null, null, null);

					if (c != null)
					{
						if (c.moveToNext())
						{
							// The lookup URI is built from the contact id and its lookup key,
							// taken from the first matching row.
							contactUri = ContactsContract.Contacts.getLookupUri(mMessage.getSenderId(), c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
						}
						c.close();
					}
				}
				catch (Exception e)
				{
					Logger.l(e);
				}

				if (contactUri == null)
				{
					contactPhoto.setImageResource(R.drawable.default_user);
				}
				else
				{
					ImageLoader.with(this).load(contactUri).placeholder(R.drawable.default_user).into(contactPhoto);
				}
			}
		}

		View reply = messageBox.findViewById(R.id.reply);
		if (reply != null)
		{
			reply.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onReply();
				}
			});
		}
	}

	private void loadPop()
	{
		// get the pop to play
		mPop = getPopToPlay(mMessage);
		Logger.l("loadPop - pop=" + mPop);

		if (mPop != null)
		{
			// check what pop to play
			if (PopUtils.isImagePop(mPop.getFileName()))
			{
				loadImagePop(mPop);
			}
			else
			{
				loadVideoPop(mPop);
			}
		}
	}

	/**
	 * Returns the {@link Pop} to play for the specified {@link PopMessage}
	 * 
	 * @param msg
	 * @return the pop to play. may be the default one
	 */
	private Pop getPopToPlay(PopMessage msg)
	{
		Pop retVal = null;

		// The pop ids -999 and -1 always use DefaultPop. Any other id uses the saved pop, and
		// falls back to DefaultPop when none is found, so the result is never null.
		if (DefaultPop.DEFAULT_POP_ID != msg.getPopId() && -1 != msg.getPopId())
		{
			final PopsApp app = (PopsApp) getApplicationContext();
			retVal = app.getMyPop(msg.getPopId());
			if (retVal == null)
			{
				// fall back to the default pop
				Logger.l("error! failed to find MyPop when playing message");
				retVal = new DefaultPop(getApplicationContext());
			}
		}
		else
		{
			retVal = new DefaultPop(getApplicationContext());
		}

		return retVal;
	}

	@SuppressLint("NewApi")
	private void loadImagePop(Pop pop)
	{
		Logger.l("loadImagePop " + pop.getFileName());

		mVideo.setVisibility(View.GONE);
		// An earlier video pop may have hidden the image view.
		mImage.setVisibility(View.VISIBLE);

		ImageLoader.with(this).load(new File(pop.getFileName())).into(mImage);
	}

	@SuppressLint("NewApi")
	private void loadVideoPop(Pop pop)
	{
		Logger.l("loadVideoPop " + pop.getFileName());

		mImage.setVisibility(View.GONE);
		// An earlier image pop may have hidden the video view.
		mVideo.setVisibility(View.VISIBLE);

		// A new pop starts with no trim bounds and no mute flag; a trimmed file name below sets
		// them, and resizePlayerAndStart computes the bounds for this pop.
		mStartTime = 0;
		mEndTime = 0;
		mStartEndParams = null;
		mMutePop = false;

		// A looping pop plays once and then repeats up to three more times. Each repeat is muted,
		// by the completion listeners below.
		mLoopCount = pop.isLoop() ? 3 : 0;

		mVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				mMediaPlayer = mp;

				if (shouldMute())
				{
					mp.setVolume(0, 0);
				}

				// Some streams report a zero size at prepare time. Start is then deferred until
				// the real size arrives, because resizing with a zero dimension would produce a
				// zero or non-finite layout.
				if (0 == mp.getVideoHeight() || 0 == mp.getVideoWidth())
				{
					mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
					{
						@Override
						public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
						{
							resizePlayerAndStart(mp);
						}
					});
				}
				else
				{
					resizePlayerAndStart(mp);
				}
			}
		});

		mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// This handles natural end of file. The progress thread's listener below handles
				// reaching mEndTime. Both draw on the same mLoopCount, so the total number of
				// repeats is shared between them.
				if (mLoopCount > 0)
				{
					--mLoopCount;

					mp.seekTo(0);
					mp.setVolume(0, 0);
					mp.start();
				}
			}
		});

		mVideo.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				Logger.l("onError:" + what + ", " + extra);
				return false;
			}
		});

		try
		{
			String fileName = pop.getFileName();
			if (fileName.startsWith("content://"))
			{
				mVideo.setVideoURI(Uri.parse(fileName));
			}
			else
			{
				// A path holding exactly three '|'-separated parts is read as
				// "path|start,end|mute", for example "/x.mp4|0.1,0.9|true". Any other number of
				// parts plays the whole string as a plain file path.
				String[] tokens = fileName.split("[|]");
				if (3 == tokens.length)
				{
					// we have a trimmed video
					mVideo.setVideoPath(tokens[0]);
					mStartEndParams = tokens[1];
					mMutePop = Boolean.parseBoolean(tokens[2]);
				}
				else
				{
					// just some file
					mVideo.setVideoPath(fileName);
				}
			}
		}
		catch (Exception e)
		{
			Logger.l(e);
		}
	}

	@SuppressLint("NewApi")
	private void resizePlayerAndStart(MediaPlayer mp)
	{
		// Only landscape video is resized. Portrait and square video keep the layout's own size.
		if (mp.getVideoWidth() > mp.getVideoHeight())
		{
			resizeVideo(mp.getVideoWidth(), mp.getVideoHeight());
		}

		// Bounds are computed only while both are still zero, so a later call for the same pop
		// (size change, prepare again) reuses the first result; loadVideoPop resets them for a
		// new pop. A segment whose computed start and end are both zero is recomputed every time.
		if (mStartTime == 0 && mEndTime == 0)
		{
			mStartTime = 0;
			mEndTime = mp.getDuration();

			if (!TextUtils.isEmpty(mStartEndParams))
			{
				final String[] tokens = mStartEndParams.split(",");
				// The trim bounds are fractions of the duration, not milliseconds: with params
				// "0.25,0.75" and an 8000 ms video the segment runs from 2000 to 6000 ms. The cast
				// to int truncates toward zero.
				mStartTime = (int) (mp.getDuration() * Float.parseFloat(tokens[0]));
				mEndTime = (int) (mp.getDuration() * Float.parseFloat(tokens[1]));
			}
		}

		// Playback starts before seeking to the trim start, so the first frames before mStartTime
		// may briefly show.
		mp.start();
		mp.seekTo(mStartTime);

		// A new progress thread is created on every call to this method; the earlier one, with the
		// bounds it was given, is cancelled first.
		if (mProgressThread != null)
		{
			mProgressThread.cancel();
		}
		mProgressThread = new VideoProgressThread(mVideo);
		mProgressThread.setStartTime(mStartTime, false);
		mProgressThread.setEndTime(mEndTime);
		mProgressThread.setSeekToStartOnDone(true);

		mProgressThread.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// onCompletion - mute the video
				Logger.l("end video");
				// This runs off the UI thread and uses the player captured in onPrepared. The seek
				// and restart are posted to the UI thread because they touch the VideoView.
				mMediaPlayer.setVolume(0.0f, 0.0f);

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (mLoopCount > 0)
						{
							Logger.l("mLoopCount:" + mLoopCount);
							--mLoopCount;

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
	 * The layout is centred in the parent, and the computed sizes are truncated to whole pixels.
	 */
	private void resizeVideo(int videoWidth, int videoHeight)
	{
		int viewWidth = mVideo.getWidth();
		// Portrait content is limited to 80% of the view height. Landscape content fills the full
		// view width, and its height follows from the aspect ratio: a 1280x720 video in a
		// 1080-wide view becomes 1080x607.
		int viewHeight = (int) (mVideo.getHeight() * 0.8f);
		float destWidth;
		float destHeight;
		if (videoWidth > videoHeight)
		{
			float videoRatio = (float) videoHeight / (float) videoWidth;
			destWidth = viewWidth;
			destHeight = (destWidth * videoRatio);
		}
		else
		{
			float videoRatio = (float) videoWidth / (float) videoHeight;
			destHeight = viewHeight;
			destWidth = (destHeight * videoRatio);
		}

		RelativeLayout.LayoutParams containerLP = new RelativeLayout.LayoutParams((int) destWidth, (int) destHeight);
		containerLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		mVideo.setLayoutParams(containerLP);

		Logger.l("view resize: " + containerLP.width + "x" + containerLP.height);
	}

	/**
	 * Returns true if should mute the pop video
	 * 
	 * @return true if the pop is muted, sound is disabled or the ring volume is zero
	 */
	protected boolean shouldMute()
	{

		// The pop is muted if it is flagged as muted, if sound is off in settings, or if the ring
		// volume is zero.
		return mMutePop || !Pref.getPrefBoolean("sound") || ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING) == 0;
	}
}
