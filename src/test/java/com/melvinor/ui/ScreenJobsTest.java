/*
 * Drives each screen of the app under Robolectric: launch, browsing groups, setting pops, making
 * pops from photos and videos, contacts, settings, rating and Facebook sharing. Assertions read
 * views, preferences and the contacts manager. Tests start screens with launch, or with next,
 * which follows the intent the previous screen started, so a flow is traced screen by screen.
 * Group data comes from sServer, which group(), sizeOf and post also query directly. The phone's
 * contacts and media providers are replaced by the nested MatrixCursor providers, and video
 * playback is driven by hand with prepared MediaPlayer objects from player(int).
 */
package com.melvinor.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.melvinor.PopsTestBase;
import com.melvinor.api.content.GetPopGroups;
import com.melvinor.app.R;
import com.melvinor.common.Pref;
import com.melvinor.common.data.CustomPop;
import com.melvinor.common.data.DefaultPop;
import com.melvinor.common.data.Pop;
import com.melvinor.common.data.PopGroup;
import com.melvinor.services.gmail.GmailService;
import com.melvinor.ui.android.CategoryActivity;
import com.melvinor.ui.android.ContactsActivity;
import com.melvinor.ui.android.FirstTimeGuideActivity;
import com.melvinor.ui.android.MainActivity;
import com.melvinor.ui.android.MyPopsActivity;
import com.melvinor.ui.android.PopPlayerActivity;
import com.melvinor.ui.android.PopSetFinishedActivity;
import com.melvinor.ui.android.RateUsActivity;
import com.melvinor.ui.android.SettingsActivity;
import com.melvinor.ui.android.ShufflePopPlayerActivity;
import com.melvinor.ui.android.SplashActivity;
import com.melvinor.ui.android.views.VideoCutBar;
import com.melvinor.ui.services.LoginFacebook;
import com.melvinor.ui.services.LoginGmail;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.time.Duration;

/** The screens, each followed from its start with the app pointed at the stub server. */
public class ScreenJobsTest extends PopsTestBase {

	/**
	 * Contact id under which the contacts manager keeps the entry for everyone, as the assertions
	 * read it; it equals Long.MAX_VALUE minus one.
	 */
	static final long EVERYONE = 9223372036854775806L;

	/**
	 * The session, grant flag and WebDialog result are static test hooks, so they are cleared
	 * before every test; otherwise a session opened by one test would carry into the next, and
	 * facebookLoginFailureShowsError relies on there being none.
	 */
	@Before
	public void noFacebook() {
		Session.setTestSession(null);
		Session.setTestGrantsPermissions(false);
		WebDialog.setTestResult(null);
	}

	// ---- launch

	@Test
	public void launchFirstRun() throws Exception {
		// With the guide flag false, the main screen finishes itself and the splash screen, then
		// the guide, follow.
		Pref.setPrefBoolean("first_time_guide_seen", false);
		MainActivity main = launch(MainActivity.class, launcher());
		assertTrue(main.isFinishing());
		next(SplashActivity.class);
		FirstTimeGuideActivity guide = (FirstTimeGuideActivity) next(FirstTimeGuideActivity.class);
		ViewPager pager = guide.findViewById(R.id.guide_pager);
		assertEquals(3, pager.getAdapter().getCount());
		// Jump to the last of the three guide pages; idle() lets the pager lay out its pages
		// before the button is looked up.
		pager.setCurrentItem(2);
		idle();
		TextView button = null;
		// The pager keeps several pages as children, each with a button view; only a visible
		// button is kept, which the assertion below expects to be the last page's.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View b = pager.getChildAt(i).findViewById(R.id.button);
			if (b.getVisibility() == View.VISIBLE) {
				button = (TextView) b;
			}
		}
		assertEquals(guide.getString(R.string.guide_page_4_text), button.getText().toString());
		button.performClick();
		// Tapping it ends the guide: a fresh main screen with its group list opens and the flag is
		// saved as true.
		assertTrue(next(MainActivity.class).findViewById(R.id.groups) != null);
		assertTrue(Pref.getPrefBoolean("first_time_guide_seen"));
	}

	@Test
	public void launchShowsCatalogue() throws Exception {
		MainActivity main = catalogue();
		ListView groups = main.findViewById(R.id.groups);
		// Row 0 holds three items: the My pops tile first, then the first two server groups.
		View line = row(groups, 0);
		assertEquals(main.getString(R.string.my_pops), name(line, R.id.item_1));
		assertEquals("Funny", name(line, R.id.item_2));
		assertEquals("Love", name(line, R.id.item_3));
		// group 145 feeds the trending pager; the 4 other groups and "My pops" make 2 lines
		assertEquals(2, groups.getAdapter().getCount());
		assertEquals("Screen smash", name(row(groups, 1), R.id.item_2));
		// The lock icon inside that item marks the group as locked.
		assertEquals(View.VISIBLE, row(groups, 1).findViewById(R.id.item_2).findViewById(R.id.lock).getVisibility());
		ViewPager trending = main.findViewById(R.id.trending_pager);
		assertEquals(View.VISIBLE, trending.getVisibility());
		// The single trending group gives the pager exactly one page.
		assertEquals(1, trending.getAdapter().getCount());
		// With a SIM present the no-SIM overlay stays hidden.
		assertEquals(View.GONE, main.findViewById(R.id.no_sim_popup).getVisibility());
	}

	@Test
	public void launchWithoutNetworkShowsNoConnection() throws Exception {
		// A null active network makes the app see no connection.
		shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Pref.setPrefBoolean("first_time_guide_seen", true);
		MainActivity main = launch(MainActivity.class, launcher());
		// The dialog may appear only after queued work runs, so the test waits for it rather than
		// checking at once.
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.into_no_connection), shadowOf(dialog).getMessage().toString());
		// Confirming the dialog closes the main screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void launchWithoutSimShowsOverlay() throws Exception {
		// An absent SIM makes the main screen show its overlay and store false under
		// show_no_sim_popup.
		shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(android.telephony.TelephonyManager.SIM_STATE_ABSENT);
		MainActivity main = catalogue();
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_sim_popup).getVisibility());
		assertFalse(Pref.getPrefBoolean("show_no_sim_popup"));
		// OK hides the overlay and opens the settings screen.
		main.findViewById(R.id.ok).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.no_sim_popup).getVisibility());
		next(SettingsActivity.class);
	}

	@Test
	public void startPackOpensItsGroupAsARegularPack() throws Exception {
		Pref.setPrefBoolean("first_time_guide_seen", true);
		// the pack is asked for while the network is down, so no group list is at hand
		int down;
		// Binding port 0 gets a free port from the OS; closing the socket at once leaves nothing
		// listening there, so requests to it fail.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			down = socket.getLocalPort();
		}
		// With the app pointed at the dead port, this GetPopGroups call cannot fetch any groups.
		point(app.getConfiguration(), down);
		new GetPopGroups(app).call();
		// Only create() runs while the network is down; the server port is restored before start,
		// so the later steps load the groups and then open pack 131.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				launcher().putExtra(MainActivity.EXTRA_START_PACK, 131)).create();
		point(app.getConfiguration(), sServer.getPort());
		controller.start().postCreate(null).resume().visible();
		// the groups load, and the pack opens
		PopGroup opened = next(CategoryActivity.class).getIntent().getParcelableExtra("group");
		assertEquals(131, opened.getId());
		// asked for again, with the group list at hand
		launch(MainActivity.class, launcher().putExtra(MainActivity.EXTRA_START_PACK, 131));
		opened = next(CategoryActivity.class).getIntent().getParcelableExtra("group");
		assertEquals(131, opened.getId());
		// Opened from the loaded list, the group is a regular pack, not an external one.
		assertFalse(opened.isExternal());
	}

	@Test
	public void trendingCardOpensPlayerAfterRotation() throws Exception {
		Pref.setPrefBoolean("first_time_guide_seen", true);
		// setup() takes the activity through create, start, resume and visible in one call.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
		// The pager gets its adapter once the groups have loaded.
		assertTrue(waitFor(() -> ((ViewPager) controller.get().findViewById(R.id.trending_pager)).getAdapter() != null));
		// recreate() tears the activity down and rebuilds it, as a rotation would, so the pager
		// must be looked up again on the new instance.
		controller.recreate();
		ViewPager trending = controller.get().findViewById(R.id.trending_pager);
		assertTrue(waitFor(() -> trending.getAdapter() != null && trending.getChildCount() > 0));
		// Drops any starts queued before the tap, so next() sees the player.
		shadowOf(app).clearNextStartedActivities();
		trending.getChildAt(0).findViewById(R.id.item_1).performClick();
		Pop pop = next(PopPlayerActivity.class).getIntent().getParcelableExtra("pop");
		// The first trending card plays the first pop of group 145.
		assertEquals(group(145).getPops().get(0).getId(), pop.getId());
	}

	// ---- browse a group, preview a pop

	@Test
	public void browseGroupAndPreviewPop() throws Exception {
		MainActivity main = catalogue();
		// Row 0, item 2 is the Funny group.
		row(main.findViewById(R.id.groups), 0).findViewById(R.id.item_2).performClick();
		CategoryActivity group = (CategoryActivity) next(CategoryActivity.class);
		assertEquals("Funny", ((TextView) group.findViewById(R.id.group_title)).getText().toString());
		ListView grid = group.findViewById(R.id.grid);
		// Funny fits on one line of the grid and shows no unlock button.
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(View.GONE, group.findViewById(R.id.unlock_button).getVisibility());
		row(grid, 0).findViewById(R.id.item_1).performClick();
		PopPlayerActivity player = (PopPlayerActivity) next(PopPlayerActivity.class);
		// Progress shows until the preview is ready.
		assertEquals(View.VISIBLE, player.findViewById(R.id.progress).getVisibility());
		// downloaded into the preview cache, then played
		VideoView video = player.findViewById(R.id.video);
		assertTrue(waitFor(() -> shadowOf(video).getVideoPath() != null));
		// The video plays the cached preview of pop 1311, and that file must hold exactly the
		// bytes the server sends for it.
		assertEquals(app.getPreviewCache().get(1311), shadowOf(video).getVideoPath());
		assertEquals(sizeOf("/media/pop_1311.png"), new File(shadowOf(video).getVideoPath()).length());
		// Calling onPrepared by hand, as playback would, hides the progress and shows the video.
		shadowOf(video).getOnPreparedListener().onPrepared(player(3000));
		assertEquals(View.GONE, player.findViewById(R.id.progress).getVisibility());
		assertEquals(View.VISIBLE, video.getVisibility());
	}

	@Test
	public void previewOfAPopServedChunkedPlays() throws Exception {
		// a media server that streams the pop without a Content-Length
		byte[] clip;
		// The clip is fetched once from sServer so the second server can send the same bytes.
		try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + sServer.getPort() + "/media/pop_1311.png").openStream()) {
			clip = in.readAllBytes();
		}
		com.sun.net.httpserver.HttpServer media = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		media.createContext("/", exchange -> {
			// In the JDK HttpServer a response length of 0 means chunked encoding, so the body
			// goes out with no Content-Length.
			exchange.sendResponseHeaders(200, 0);
			try (java.io.OutputStream out = exchange.getResponseBody()) {
				out.write(clip);
			}
		});
		media.start();
		try {
			Pop pop = group(131).getPops().get(0);
			// The pop's file name is pointed at the chunked server, so the preview download goes
			// there.
			pop.setFileName("http://127.0.0.1:" + media.getAddress().getPort() + "/media/pop_1311.png");
			PopPlayerActivity player = launch(PopPlayerActivity.class, new Intent(app, PopPlayerActivity.class).putExtra("pop", pop));
			VideoView video = player.findViewById(R.id.video);
			assertTrue(waitFor(() -> shadowOf(video).getVideoPath() != null));
			// The whole body must be stored even without a length header.
			assertEquals(clip.length, new File(shadowOf(video).getVideoPath()).length());
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			media.stop(0);
		}
	}

	// ---- set a pop

	@Test
	public void setPopForEveryoneAndShare() throws Exception {
		// player() returns once the preview is prepared, so the Set button acts on a playable pop.
		PopPlayerActivity player = player(group(131).getPops().get(0));
		player.findViewById(R.id.set).performClick();
		assertEquals(View.VISIBLE, player.findViewById(R.id.set_options).getVisibility());
		// Everyone sets the pop for all contacts and opens the finished screen.
		player.findViewById(R.id.everyone).performClick();
		PopSetFinishedActivity done = (PopSetFinishedActivity) next(PopSetFinishedActivity.class);
		assertEquals(done.getString(R.string.set_message_everyone), text(done, R.id.you_have_set));
		// The everyone entry now holds pop 1311, and the pop's file is stored among my pops.
		assertEquals(1311, app.getContactsManager().get(EVERYONE).getPopInId());
		assertTrue(new File(app.getMyPop(1311).getFileName()).isFile());

		// The share button starts an intent whose data holds the landing page in a url= parameter.
		done.findViewById(R.id.share_twitter).performClick();
		assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
		String share = shadowOf(app).getNextStartedActivity().getDataString();
		// Taken from after url= up to the first &, so the url parameter must come before any other
		// & in the string.
		String landing = share.substring(share.indexOf("url=") + 4, share.indexOf("&"));
		landing = java.net.URLDecoder.decode(landing, "utf-8");
		// The landing page must be on sServer under /l/.
		assertTrue(share, landing.startsWith("http://127.0.0.1:" + sServer.getPort() + "/l/"));
		// Fetching that path through get must return a page naming the pop.
		assertTrue(get(landing.substring(landing.indexOf("/l/"))).contains("Banana"));
	}

	@Test
	public void setPopForPickedContact() throws Exception {
		// TestContacts is registered so the picked URI resolves to contact 42.
		contacts();
		PopPlayerActivity player = player(group(131).getPops().get(1));
		player.findViewById(R.id.set).performClick();
		player.findViewById(R.id.select_contact).performClick();
		// The pick request is taken from the started-for-result queue and answered by hand with
		// data row 4201, which TestContacts maps to contact 42.
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(player).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(player).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/data/4201")));
		PopSetFinishedActivity done = (PopSetFinishedActivity) next(PopSetFinishedActivity.class);
		assertEquals("You have set this pop for Dana", text(done, R.id.you_have_set));
		// Pop 1312 goes to contact 42 only; the everyone entry keeps the default pop.
		assertEquals(1312, app.getContactsManager().get(42).getPopInId());
		assertEquals(DefaultPop.DEFAULT_POP_ID, app.getContactsManager().get(EVERYONE).getPopInId());
	}

	// ---- a locked group

	@Test
	public void lockedGroupStaysLockedUnpaidAndOpensByInvite() throws Exception {
		app.init();
		// A login made unique by nanoTime starts with no unlock record on the server, whatever
		// earlier runs left there.
		String login = "locked-" + System.nanoTime();
		Pref.setPrefString("user_name", login);
		// Registration sends the user as JSON in the form field user, URL-encoded.
		post("/api/user/registerUser", "user=" + URLEncoder.encode("{\"LoginName\":\"" + login + "\"}", "UTF-8"));
		CategoryActivity group = launch(CategoryActivity.class,
				new Intent(app, CategoryActivity.class).putExtra("group", group(127)));
		// Group 127 is locked: its unlock button and each pop's lock icon show.
		assertEquals(View.VISIBLE, group.findViewById(R.id.unlock_button).getVisibility());
		View first = row(group.findViewById(R.id.grid), 0).findViewById(R.id.item_1);
		assertEquals(View.VISIBLE, first.findViewById(R.id.lock).getVisibility());
		// Tapping a locked pop opens the invite popup instead of the player, and nothing is
		// started.
		first.performClick();
		assertEquals(View.VISIBLE, group.findViewById(R.id.invite_popup).getVisibility());
		assertNull(shadowOf(app).peekNextStartedActivity());

		// Buying without a completed purchase only toasts that the group is still locked.
		group.findViewById(R.id.buy_button).performClick();
		assertEquals(group.getString(R.string.category_not_unlocked), ShadowToast.getTextOfLatestToast());
		assertTrue(group(127).isLocked(app));

		// An open session with publish rights and a dialog result of three recipients in to[0] to
		// to[2] make the invite succeed.
		Session.setTestSession(SessionState.OPENED, "publish_actions");
		Bundle friends = new Bundle();
		for (int i = 0; i < 3; i++) {
			friends.putString("to[" + i + "]", "10" + i);
		}
		WebDialog.setTestResult(friends);
		// The invite shows an apprequests dialog and unlocks the group in the app at once.
		group.findViewById(R.id.invite_button).performClick();
		assertTrue(WebDialog.getTestLastShown().startsWith("apprequests"));
		assertEquals(group.getString(R.string.category_unlocked), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, group.findViewById(R.id.unlock_button).getVisibility());
		assertFalse(group(127).isLocked(app));
		// the server holds lock type 2 as unlocked for the user
		assertTrue(waitFor(() -> get("/user?loginName=" + login).contains("\"unlocked\":[2]")));
	}

	// ---- my pop from a photo

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void myPopFromPhoto() throws Exception {
		// External storage reads as mounted for the whole creator flow.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MyPopsActivity myPops = launch(MyPopsActivity.class, new Intent(app, MyPopsActivity.class));
		myPops.findViewById(R.id.take_photo).performClick();
		// The take-photo tile opens the launcher, which at once asks the camera for a result.
		CustomPopCreatorLauncher launcher = (CustomPopCreatorLauncher) next(CustomPopCreatorLauncher.class);
		org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// the camera writes its photo where it was asked to
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A 600x800 magenta JPEG is written to the EXTRA_OUTPUT path, and the result carries no
		// data, as with a camera that was given an output.
		writeJpeg(new File(output.getPath()), 600, 800);
		shadowOf(launcher).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The launcher hands on to CustomPopCreator, which in turn opens the image cropper.
		next(CustomPopCreator.class);
		CustomImagePopCreator cropper = (CustomImagePopCreator) next(CustomImagePopCreator.class);
		// The save button shows only once the photo is loaded, so the test waits for it.
		assertTrue(waitFor(() -> cropper.findViewById(R.id.save_pop).getVisibility() == View.VISIBLE));
		cropper.findViewById(R.id.save_pop).performClick();
		PopPlayerActivity player = (PopPlayerActivity) next(PopPlayerActivity.class);
		// The player is told this pop is new; the saved pop has its file and both thumbnails on
		// disk.
		assertTrue(player.getIntent().getBooleanExtra("new_custom_pop", false));
		Pop pop = player.getIntent().getParcelableExtra("pop");
		Pop saved = app.getMyPop(pop.getId());
		assertTrue(saved.isCustomPop());
		assertTrue(new File(saved.getFileName()).isFile());
		assertTrue(new File(saved.getImageSmallURL()).isFile());
		assertTrue(new File(saved.getImageLargeURL()).isFile());
		// the new pop plays as an image
		assertEquals(View.VISIBLE, player.findViewById(R.id.image).getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.video).getVisibility());
		// A fresh My pops screen lists the one pop made here.
		MyPopsActivity again = launch(MyPopsActivity.class, new Intent(app, MyPopsActivity.class));
		assertEquals(1, ((ListView) again.findViewById(R.id.grid)).getAdapter().getCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void myPopFromLandscapePhotoTaggedRotate90StandsUpright() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a photo taken upright, stored on its side as cameras do: its top (red) at the left, tagged rotate-90
		File photo = new File(app.getCacheDir(), "upright.jpg");
		// 800x600 landscape: the left half, x 0 to 400, red, the rest blue.
		Bitmap bm = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.BLUE);
		android.graphics.Paint red = new android.graphics.Paint();
		red.setColor(Color.RED);
		canvas.drawRect(0, 0, 400, 600, red);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// EXIF ORIENTATION_ROTATE_90 means the image must turn 90 degrees clockwise to stand
		// upright, which moves its left edge, the red half, to the top.
		android.media.ExifInterface exif = new android.media.ExifInterface(photo.getPath());
		exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, "" + android.media.ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		// TestMedia returns this path for any media id, including image 8 picked below.
		TestMedia.sPath = photo.getAbsolutePath();
		Robolectric.setupContentProvider(TestMedia.class, "media");
		MyPopsActivity myPops = launch(MyPopsActivity.class, new Intent(app, MyPopsActivity.class));
		myPops.findViewById(R.id.select_photo).performClick();
		CustomPopCreatorLauncher launcher = (CustomPopCreatorLauncher) next(CustomPopCreatorLauncher.class);
		org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(launcher).getNextStartedActivityForResult();
		shadowOf(launcher).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/8")));
		next(CustomPopCreator.class);
		CustomImagePopCreator cropper = (CustomImagePopCreator) next(CustomImagePopCreator.class);
		assertTrue(waitFor(() -> cropper.findViewById(R.id.save_pop).getVisibility() == View.VISIBLE));
		// The cropper's ImageView holds a BitmapDrawable with the decoded photo.
		Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) cropper.findViewById(R.id.image)).getDrawable()).getBitmap();
		// Turned upright, the 800x600 photo becomes 600x800, taller than wide.
		assertTrue(shown.getHeight() > shown.getWidth());
		// the photo's top is up
		int top = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 8);
		// Loose bounds allow for JPEG colour noise; the hex value is printed on failure.
		assertTrue(Integer.toHexString(top), Color.red(top) > 200 && Color.blue(top) < 60);
	}

	@Test
	public void screenLockedWhileSavingMakesOnePop() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CustomPopCreatorLauncher launcher = launch(CustomPopCreatorLauncher.class,
				new Intent(app, CustomPopCreatorLauncher.class).putExtra("action", CustomPopCreatorBase.ACTION_CAMERA));
		org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(launcher).getNextStartedActivityForResult();
		writeJpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 600, 800);
		shadowOf(launcher).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The launcher passes the photo on by starting CustomPopCreator; that intent is taken and
		// built by hand so its lifecycle can be driven.
		assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
		Intent create = shadowOf(app).getNextStartedActivity();
		assertEquals(CustomPopCreator.class.getName(), create.getComponent().getClassName());
		// Cleared so the only starts left are those made by the creator.
		shadowOf(app).clearNextStartedActivities();
		ActivityController<CustomPopCreator> creator = Robolectric.buildActivity(CustomPopCreator.class, create).setup();
		// saving has begun when the screen locks and unlocks
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// Pause then resume mimics the screen locking and unlocking.
		creator.pause().resume();
		// Waits about five seconds of wall time; the condition turns true only at the deadline, so
		// its result is not checked.
		long settled = System.currentTimeMillis() + 5000;
		waitFor(() -> System.currentTimeMillis() > settled);
		// Exactly one cropper start is queued: the first is checked, and the queue must then be
		// empty.
		assertEquals(CustomImagePopCreator.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull("the cropper opened twice", shadowOf(app).getNextStartedActivity());
	}

	// ---- my pop from a video

	@Test
	public void myPopFromVideo() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// An empty file will do, since the video is prepared by hand below.
		File clip = new File(app.getCacheDir(), "clip.mp4");
		clip.createNewFile();
		// TestMedia maps the picked video 7 to this file.
		TestMedia.sPath = clip.getAbsolutePath();
		Robolectric.setupContentProvider(TestMedia.class, "media");
		MyPopsActivity myPops = launch(MyPopsActivity.class, new Intent(app, MyPopsActivity.class));
		myPops.findViewById(R.id.select_video).performClick();
		CustomPopCreatorLauncher launcher = (CustomPopCreatorLauncher) next(CustomPopCreatorLauncher.class);
		org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals("video/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		shadowOf(launcher).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/video/media/7")));
		next(CustomPopCreator.class);
		CustomVideoPopCreator editor = (CustomVideoPopCreator) next(CustomVideoPopCreator.class);
		VideoView video = editor.findViewById(R.id.video);
		// The editor plays the file path resolved from the media store.
		assertEquals(clip.getAbsolutePath(), shadowOf(video).getVideoURIString());
		// Preparing a 20000 ms clip makes the cut bar show.
		shadowOf(video).getOnPreparedListener().onPrepared(player(20000));
		VideoCutBar bar = editor.findViewById(R.id.bar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// trim: drag the start handle to a quarter
		drag(bar, 0, bar.getWidth() / 4f);
		// Dragging the start handle from 0 to width/4 gives a start of 0.25; the 0.01 tolerance
		// covers pixel rounding.
		assertEquals(0.25f, bar.getStart(), 0.01f);
		// pause with a tap on the video, then mute and loop
		editor.findViewById(R.id.video_container).performClick();
		editor.findViewById(R.id.video_container).performClick();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.sound).getVisibility());
		editor.findViewById(R.id.sound).performClick();
		editor.findViewById(R.id.loop_check).performClick();
		editor.findViewById(R.id.save_pop).performClick();
		PopPlayerActivity player = (PopPlayerActivity) next(PopPlayerActivity.class);
		Pop saved = app.getMyPop(((Pop) player.getIntent().getParcelableExtra("pop")).getId());
		// Saved as path, then start and end fractions, then a flag;
		// videoEditorKeepsTrimAndMuteAsShown mutes without looping and also gets true, so the flag
		// follows the sound toggle, while looping is kept in isLoop.
		assertEquals(clip.getAbsolutePath() + "|" + bar.getStart() + ",1.0|true", saved.getFileName());
		assertTrue(saved.isLoop());
		// the player plays the file itself, trimmed and muted
		assertEquals(clip.getAbsolutePath(), shadowOf((VideoView) player.findViewById(R.id.video)).getVideoPath());
	}

	@Test
	public void videoEditorKeepsTrimAndMuteAsShown() throws Exception {
		// The editor is opened straight on a gallery pop, with no picker in between.
		CustomPop pop = new CustomPop(CustomPop.SOURCE_GALLERY);
		pop.setFileName("/sdcard/clip.mp4");
		ActivityController<CustomVideoPopCreator> controller = Robolectric.buildActivity(CustomVideoPopCreator.class,
				new Intent(app, CustomVideoPopCreator.class).putExtra("pop", pop)).setup();
		CustomVideoPopCreator editor = controller.get();
		VideoView video = editor.findViewById(R.id.video);
		// Both the view and the prepared player report 20000 ms.
		shadowOf(video).setDuration(20000);
		shadowOf(video).getOnPreparedListener().onPrepared(player(20000));
		VideoCutBar bar = editor.findViewById(R.id.bar);
		// the start handle goes to a quarter, then on past the left edge: the clip plays from its start
		drag(bar, 0, bar.getWidth() / 4f);
		// A quarter of 20000 ms: the video seeks to 5000.
		assertEquals(5000, video.getCurrentPosition());
		// Dragging from the quarter to minus a quarter goes past the left edge; the start stops at
		// 0 and the video seeks to 0.
		drag(bar, bar.getWidth() / 4f, -bar.getWidth() / 4f);
		assertEquals(0f, bar.getStart(), 0f);
		assertEquals(0, video.getCurrentPosition());
		// muted, then the screen is left and come back to before saving
		editor.findViewById(R.id.sound).performClick();
		// Leaving and returning prepares the video again, so onPrepared is fired again; the trim
		// and mute must survive it.
		controller.pause().resume();
		shadowOf(video).getOnPreparedListener().onPrepared(player(20000));
		editor.findViewById(R.id.save_pop).performClick();
		Pop saved = app.getMyPop(((Pop) shadowOf(app).getNextStartedActivity().getParcelableExtra("pop")).getId());
		// Start 0.0, end 1.0, muted true.
		assertEquals("/sdcard/clip.mp4|0.0,1.0|true", saved.getFileName());
	}

	@Test
	public void videoOverFiveMinutesIsRefused() throws Exception {
		CustomPop pop = new CustomPop(CustomPop.SOURCE_GALLERY);
		pop.setFileName("/sdcard/long.mp4");
		CustomVideoPopCreator editor = launch(CustomVideoPopCreator.class,
				new Intent(app, CustomVideoPopCreator.class).putExtra("pop", pop));
		// 5 * 60 * 1000 + 1 = 300001 ms, one millisecond over five minutes, is refused.
		shadowOf((VideoView) editor.findViewById(R.id.video)).getOnPreparedListener().onPrepared(player(5 * 60 * 1000 + 1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(editor.getString(R.string.video_too_long), shadowOf(dialog).getMessage().toString());
		// Confirming closes the editor without saving a pop.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(editor.isFinishing());
		assertTrue(app.getMyPops().isEmpty());
	}

	@Test
	public void cancelledPickersLeaveNothing() throws Exception {
		// the camera cancelled: the creator closes and its empty photo file is gone
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The launcher creates the photo file before starting the camera, so it exists here.
		CustomPopCreatorLauncher launcher = launch(CustomPopCreatorLauncher.class,
				new Intent(app, CustomPopCreatorLauncher.class).putExtra("action", CustomPopCreatorBase.ACTION_CAMERA));
		org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(launcher).getNextStartedActivityForResult();
		File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertTrue(photo.exists());
		// RESULT_CANCELED closes the launcher and deletes that empty file.
		shadowOf(launcher).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertTrue(launcher.isFinishing());
		assertFalse(photo.exists());
		// the contact picker cancelled: nothing is set and the player stays
		PopPlayerActivity player = player(group(131).getPops().get(0));
		player.findViewById(R.id.set).performClick();
		player.findViewById(R.id.select_contact).performClick();
		// A cancelled pick keeps the player open.
		shadowOf(player).receiveResult(shadowOf(player).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertFalse(player.isFinishing());
		// Only the everyone entry exists, still with the default pop.
		assertEquals(1, app.getContactsManager().getAll().size());
		assertEquals(DefaultPop.DEFAULT_POP_ID, app.getContactsManager().get(EVERYONE).getPopInId());
	}

	// ---- contacts

	@Test
	public void contactsOpenAndDelete() throws Exception {
		app.init();
		contacts();
		Pop banana = group(131).getPops().get(0);
		app.addToMyPops(banana);
		// Contact 42 gets pop 1311, with the pop's small image as its picture.
		app.getContactsManager().updatePopIn(42, 1311, banana.getImageSmallURL());
		ContactsActivity contacts = launch(ContactsActivity.class, new Intent(app, ContactsActivity.class));
		ListView list = contacts.findViewById(R.id.contacts);
		// The adapter is set once the contacts have loaded, so the test waits for it.
		assertTrue(waitFor(() -> list.getAdapter() != null));
		// Two rows: everyone first, then contact 42.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Everyone", ((TextView) row(list, 0).findViewById(R.id.name)).getText().toString());
		assertEquals("Dana", ((TextView) row(list, 1).findViewById(R.id.name)).getText().toString());

		// everyone has the default pop (first start), Dana her own
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals(-999, ((Pop) next(PopPlayerActivity.class).getIntent().getParcelableExtra("pop")).getId());
		list.performItemClick(row(list, 1), 1, 1);
		assertEquals(1311, ((Pop) next(PopPlayerActivity.class).getIntent().getParcelableExtra("pop")).getId());

		// Delete asks for confirmation; yes removes contact 42 from the manager and the list
		// shrinks to one row.
		row(list, 1).findViewById(R.id.delete).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove the pop set for Dana?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(app.getContactsManager().get(42));
		assertEquals(1, list.getAdapter().getCount());

		// The set-a-pop button leads back to the main screen.
		contacts.findViewById(R.id.set_a_pop).performClick();
		next(MainActivity.class);
	}

	@Test
	public void manyContactsWithAndWithoutNamesListAndDelete() throws Exception {
		app.init();
		// ManyContacts answers for contacts 1 to 40 under the contacts authority.
		Robolectric.setupContentProvider(ManyContacts.class, "com.android.contacts");
		// Each contact gets the default pop, so all 40 plus everyone show: 41 rows.
		for (int id = 1; id <= 40; id++) {
			app.getContactsManager().updatePopIn(id, DefaultPop.DEFAULT_POP_ID, "android.resource://com.melvinor.app/drawable/default_pop_small");
		}
		ContactsActivity contacts = launch(ContactsActivity.class, new Intent(app, ContactsActivity.class));
		ListView list = contacts.findViewById(R.id.contacts);
		assertTrue("the list shows", waitFor(() -> list.getAdapter() != null));
		assertEquals(41, list.getAdapter().getCount());
		// everyone, the 27 named contacts by name, then those without a name
		assertEquals("Friend A", ((TextView) row(list, 1).findViewById(R.id.name)).getText().toString());
		assertEquals("Friend Z", ((TextView) row(list, 27).findViewById(R.id.name)).getText().toString());
		// Row 28 is the first contact without a name, shown blank; deleting it must remove contact
		// 3, the one whose cursor row has a null name.
		assertEquals("", ((TextView) row(list, 28).findViewById(R.id.name)).getText().toString());
		row(list, 28).findViewById(R.id.delete).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove the pop set for Everyone?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(app.getContactsManager().get(3));
	}

	@Test
	public void contactWithShufflePackOpensShufflePlayer() throws Exception {
		app.init();
		// Everyone gets the shuffle marker id, with shuffle-131 in the image field; the assertions
		// below read it as the shuffle of pack 131.
		app.getContactsManager().updatePopIn(EVERYONE, Pop.SHUFFLE_POP_ID, "shuffle-131");
		ContactsActivity contacts = launch(ContactsActivity.class, new Intent(app, ContactsActivity.class));
		ListView list = contacts.findViewById(R.id.contacts);
		assertTrue(waitFor(() -> list.getAdapter() != null));
		// Tapping that row opens the shuffle player on pack Funny, with a pop from group 131.
		list.performItemClick(row(list, 0), 0, 0);
		ShufflePopPlayerActivity shuffle = (ShufflePopPlayerActivity) next(ShufflePopPlayerActivity.class);
		assertEquals("Funny", shuffle.getIntent().getStringExtra("pack_name"));
		Pop pop = shuffle.getIntent().getParcelableExtra("pop");
		assertEquals(131, pop.getGroupId());
		// Setting from the shuffle player for everyone reports the shuffle, not a single pop.
		shuffle.findViewById(R.id.set).performClick();
		shuffle.findViewById(R.id.everyone).performClick();
		PopSetFinishedActivity done = (PopSetFinishedActivity) next(PopSetFinishedActivity.class);
		assertEquals("You have set the Funny shuffle for everyone", text(done, R.id.you_have_set));
	}

	// ---- my pops, contacts and settings from the main screen's menu

	@Test
	public void menuKeyOpensContactsCreateAndSettings() throws Exception {
		MainActivity main = catalogue();
		View menu = main.findViewById(R.id.settings_menu);
		// texts and screens pair up by index with the menu's child items.
		int[] texts = { R.string.menu_contacts, R.string.menu_create_a_pop, R.string.menu_configurations };
		Class<?>[] screens = { ContactsActivity.class, MyPopsActivity.class, SettingsActivity.class };
		for (int i = 0; i < screens.length; i++) {
			// The menu must be closed again after each item is used.
			assertEquals(View.GONE, menu.getVisibility());
			// The menu key opens the overlay menu.
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			assertEquals(View.VISIBLE, menu.getVisibility());
			TextView item = (TextView) ((ViewGroup) menu.findViewById(R.id.items)).getChildAt(i);
			assertEquals(main.getString(texts[i]), item.getText().toString());
			item.performClick();
			next((Class<? extends Activity>) screens[i]);
		}
	}

	// ---- settings

	@Test
	public void settingsTogglesAreSavedAndReadBack() throws Exception {
		SettingsActivity settings = launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));
		// sleep mode is on by default: its hours are picked and shown, then it is turned off
		assertTrue(Pref.getPrefBoolean("sleep_mode_enable"));
		settings.findViewById(R.id.from).performClick();
		// The From field opens a TimePickerDialog; 12:05 is set and confirmed, stored as hour and
		// minute prefs.
		android.app.TimePickerDialog picker = (android.app.TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		picker.updateTime(12, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(12, Pref.getPrefInt("sleep_mode_from_h"));
		assertEquals(5, Pref.getPrefInt("sleep_mode_from_m"));
		// rows and keys pair up by index: each row's toggle flips the pref at the same index.
		int[] rows = { R.id.sounds, R.id.vibrate, R.id.open_screen, R.id.privacy, R.id.notifications, R.id.auto_share, R.id.sleep_mode };
		String[] keys = { "sound", "vibrate", "on_screen_pops", "_privacy_enabled", "notifications_enabled", "facebook_share", "sleep_mode_enable" };
		boolean[] before = new boolean[keys.length];
		for (int i = 0; i < rows.length; i++) {
			// The old value is read first, so the check holds whatever the default is.
			before[i] = Pref.getPrefBoolean(keys[i]);
			settings.findViewById(rows[i]).findViewById(R.id.toggle).performClick();
			assertEquals(keys[i], !before[i], Pref.getPrefBoolean(keys[i]));
		}

		// A new screen reads the prefs back: each toggle's tag is its Boolean state.
		SettingsActivity again = launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));
		for (int i = 0; i < rows.length; i++) {
			assertEquals(keys[i], !before[i], again.findViewById(rows[i]).findViewById(R.id.toggle).getTag());
		}
		// Hour 12 and minute 5 show as 12:05, the minute padded to two digits.
		assertEquals("12:05", text(again, R.id.from));
		assertEquals(com.melvinor.utils.VersionUtils.getVersion(app), text(again, R.id.version_text));
		again.findViewById(R.id.feedback).performClick();
		// Feedback starts a chooser whose EXTRA_INTENT is the mail intent, sent to the feedback
		// address.
		Intent mail = ((Intent) shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT));
		assertEquals("support@feedback.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void sleepModeOffHidesItsHoursFromTheStart() throws Exception {
		app.init();
		// With sleep mode off from the start, its hours are hidden and the From text is grey.
		Pref.setPrefBoolean("sleep_mode_enable", false);
		SettingsActivity settings = launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));
		assertEquals(View.GONE, settings.findViewById(R.id.time_settings).getVisibility());
		assertEquals(Color.LTGRAY, ((TextView) settings.findViewById(R.id.from)).getCurrentTextColor());
	}

	@Test
	public void serviceLoginEnablesService() throws Exception {
		// The Gmail package is registered as installed and an account with a token for the mail
		// scope is added, so the login can finish.
		installed("com.google.android.gm");
		Account account = new Account("dana@example.com", "com.google");
		shadowOf(AccountManager.get(app)).addAccount(account);
		AccountManager.get(app).setAuthToken(account, "oauth2:https://mail.google.com/", "token-1");
		SettingsActivity settings = launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));
		// The Gmail row's toggle opens LoginGmail.
		View gmail = serviceToggle(settings, "Gmail");
		gmail.performClick();
		LoginGmail login = (LoginGmail) next(LoginGmail.class);
		login.findViewById(R.id.login_button).performClick();
		// Login closes the screen once the account is taken; the service is then enabled with that
		// account.
		assertTrue(waitFor(login::isFinishing));
		GmailService service = (GmailService) app.getServiceManager().getService(GmailService.NAME);
		assertTrue(service.isEnabled());
		assertEquals("dana@example.com", service.getAccount());
		SettingsActivity again = launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));
		// Reopened settings draw the toggle from on_btn.
		assertEquals(R.drawable.on_btn, shadowOf(((android.widget.ImageView) serviceToggle(again, "Gmail")).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void serviceLoginWithoutAccountLeavesServiceOff() throws Exception {
		// No account is registered here, so login fails with the error toast and the service stays
		// off.
		LoginGmail login = launch(LoginGmail.class, new Intent(app, LoginGmail.class));
		login.findViewById(R.id.login_button).performClick();
		assertEquals(login.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertFalse(app.getServiceManager().getService(GmailService.NAME).isEnabled());
	}

	@Test
	public void languageRestartsMainScreen() throws Exception {
		Pref.setPrefBoolean("first_time_guide_seen", true);
		SettingsActivity settings = launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));
		settings.findViewById(R.id.lang).performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 of the language list stores fr.
		shadowOf(list).clickOnItem(2);
		idle();
		assertEquals("fr", Pref.getPrefString("language"));
		// Settings closes and MainActivity restarts with FLAG_ACTIVITY_CLEAR_TASK, then settings
		// opens again on top.
		assertTrue(settings.isFinishing());
		MainActivity main = (MainActivity) next(MainActivity.class);
		assertTrue((main.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		next(SettingsActivity.class);
	}

	// ---- rate us

	@Test
	public void rateUsNotificationOpensRateUs() throws Exception {
		app.init();
		// notifyRateUs posts a notification whose content PendingIntent holds the RateUs intent;
		// that saved intent is launched as a tap would.
		app.notifyRateUs();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		RateUsActivity rate = launch(RateUsActivity.class, open);
		// Good opens the app's store page, records has_rated_us and closes the screen.
		rate.findViewById(R.id.good).performClick();
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals("market://details?id=com.melvinor.app", market.getDataString());
		assertTrue(Pref.getPrefBoolean("has_rated_us"));
		assertTrue(rate.isFinishing());
	}

	// ---- Facebook

	@Test
	public void facebookLikeAndPostThroughStandIn() throws Exception {
		// logged in to Facebook with read rights; the app asks for publishing and gets it
		Session.setTestSession(SessionState.OPENED);
		// With grants on, the request for publish rights succeeds.
		Session.setTestGrantsPermissions(true);
		PopPlayerActivity player = player(group(131).getPops().get(0));
		// Like records the pop as liked and tags the button TRUE, after the session gains
		// publish_actions.
		player.findViewById(R.id.like).performClick();
		assertTrue(app.isPopLiked(1311));
		assertEquals(Boolean.TRUE, player.findViewById(R.id.like).getTag());
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
		player.findViewById(R.id.set).performClick();
		player.findViewById(R.id.everyone).performClick();
		PopSetFinishedActivity done = (PopSetFinishedActivity) next(PopSetFinishedActivity.class);
		// Waits until setting the pop has written a positive last_set_facebook_share_time.
		assertTrue(waitFor(() -> Pref.getPrefLong("last_set_facebook_share_time") > 0));
		done.findViewById(R.id.share_facebook).performClick();
		assertTrue(waitFor(() -> WebDialog.getTestLastShown() != null));
		// The feed dialog's parameters must link to a landing page under /l/ with a numeric id.
		assertTrue(WebDialog.getTestLastShown(), WebDialog.getTestLastShown().matches("feed .*link=http://127.0.0.1:\\d+/l/\\d+.*"));
	}

	@Test
	public void firstFacebookConnectPostsFirstUse() throws Exception {
		Session.setTestSession(SessionState.OPENED);
		Session.setTestGrantsPermissions(true);
		LoginFacebook login = launch(LoginFacebook.class, new Intent(app, LoginFacebook.class));
		// The login prompt flag starts true and is cleared after a connect.
		assertTrue(Pref.getPrefBoolean("show_login_facebook"));
		// getTestLastSent is compared by reference, so a new post counts even if its text matches
		// the old one.
		String before = Request.getTestLastSent("me/feed");
		login.findViewById(R.id.login_button).performClick();
		assertTrue(waitFor(() -> Request.getTestLastSent("me/feed") != before));
		String post = Request.getTestLastSent("me/feed");
		assertTrue(post, post.contains("message=" + login.getString(R.string.facebook_first_use_msg)));
		assertTrue(post, post.contains("link=http://app.example/LandingPage/"));
		assertFalse(Pref.getPrefBoolean("show_login_facebook"));
	}

	@Test
	public void facebookLoginFailureShowsError() throws Exception {
		// With no session, cleared by @Before, liking fails with the error dialog and nothing is
		// liked.
		PopPlayerActivity player = player(group(131).getPops().get(0));
		player.findViewById(R.id.like).performClick();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(player.getString(R.string.facebook_error), shadowOf(error).getMessage().toString());
		assertFalse(app.isPopLiked(1311));
	}

	// ---- helpers

	private Intent launcher() {
		// The same intent a home launcher sends.
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
	}

	/** The activity the shown screen started next, launched as Android would. */
	private Activity next(Class<? extends Activity> expected) throws Exception {
		// Waits for a start, takes it and clears the queue so the next call sees only later
		// starts, then checks its class and launches it.
		assertTrue("nothing started", waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
		Intent intent = shadowOf(app).getNextStartedActivity();
		shadowOf(app).clearNextStartedActivities();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return launch(expected, intent);
	}

	/**
	 * The guide flag is set so the main screen shows the catalogue directly; returns once the
	 * group list has its adapter.
	 */
	private MainActivity catalogue() throws Exception {
		Pref.setPrefBoolean("first_time_guide_seen", true);
		MainActivity main = launch(MainActivity.class, launcher());
		assertTrue(waitFor(() -> ((ListView) main.findViewById(R.id.groups)).getAdapter() != null));
		return main;
	}

	/**
	 * Fetches the groups anew on every call; an id not among them fails the test.
	 */
	private PopGroup group(int id) {
		GetPopGroups get = new GetPopGroups(app);
		get.call();
		for (PopGroup g : get.getResult()) {
			if (g.getId() == id) {
				return g;
			}
		}
		throw new AssertionError("no group " + id);
	}

	/** The player on this pop, once its preview is downloaded and playing. */
	private PopPlayerActivity player(Pop pop) throws Exception {
		// Waits until the video has a path, that is, the preview is downloaded, then prepares it
		// with a 3000 ms clip.
		PopPlayerActivity player = launch(PopPlayerActivity.class, new Intent(app, PopPlayerActivity.class).putExtra("pop", pop));
		VideoView video = player.findViewById(R.id.video);
		assertTrue(waitFor(() -> shadowOf(video).getVideoPath() != null));
		shadowOf(video).getOnPreparedListener().onPrepared(player(3000));
		return player;
	}

	private int sizeOf(String path) throws Exception {
		// Byte count of a file on sServer, read in full.
		try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + sServer.getPort() + path).openStream()) {
			return in.readAllBytes().length;
		}
	}

	private static void idle() {
		// Runs every task queued on the main looper now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(ListView list, int position) {
		// A visible row is the child at position minus the first visible position; otherwise a new
		// row view is built from the adapter, not attached to the list.
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		return child != null ? child : list.getAdapter().getView(position, null, list);
	}

	private static String name(View line, int item) {
		return ((TextView) line.findViewById(item).findViewById(R.id.name)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * A solid magenta JPEG at quality 90.
	 */
	private static void writeJpeg(File file, int width, int height) throws Exception {
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bm).drawColor(Color.MAGENTA);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** The host's media player, prepared with a 320x480 clip of this length. */
	private static MediaPlayer player(int duration) throws Exception {
		String clip = "clip-" + duration;
		// ShadowMediaPlayer needs media info for a data source before it can be prepared; keying
		// by duration gives each length its own source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(duration, 0));
		// The subclass fixes the video size at 320 by 480.
		MediaPlayer mp = new MediaPlayer() {
			@Override
			public int getVideoWidth() {
				return 320;
			}

			@Override
			public int getVideoHeight() {
				return 480;
			}
		};
		mp.setDataSource(clip);
		mp.prepare();
		return mp;
	}

	private static void drag(View view, float fromX, float toX) {
		// Down, move and up at the view's vertical middle, 50 ms apart, all sharing one down time.
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
	}

	private void installed(String packageName) {
		// Registers the package with the shadow package manager, so the app finds it installed.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private static View serviceToggle(SettingsActivity settings, String name) {
		// Finds the service row whose label matches and returns its toggle; a missing row fails
		// the test.
		android.view.ViewGroup services = settings.findViewById(R.id.services);
		for (int i = 0; i < services.getChildCount(); i++) {
			View row = services.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.text)).getText().toString())) {
				return row.findViewById(R.id.toggle);
			}
		}
		throw new AssertionError("no service row " + name);
	}

	private String post(String path, String form) throws Exception {
		// A form POST to sServer; the response body is returned as UTF-8.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
				"http://127.0.0.1:" + sServer.getPort() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(form.getBytes("UTF-8"));
		try (java.io.InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** The phone's contacts (the host's provider): Dana (42, phone row 4201) and Eli (43). */
	private static void contacts() {
		// Registers TestContacts for the contacts authority.
		Robolectric.setupContentProvider(TestContacts.class, "com.android.contacts");
	}

	/**
	 * Answers every contact query with at most one row, chosen by the URI's last path segment.
	 */
	public static class TestContacts extends TestProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "contact_id", "display_name", "lookup" });
			// Both 42 and data row 4201 map to contact 42, and 43 to contact 43; any other id gets
			// an empty cursor.
			String id = uri.getLastPathSegment();
			if ("42".equals(id) || "4201".equals(id)) {
				c.addRow(new Object[] { id, 42, "Dana", "lk42" });
			} else if ("43".equals(id)) {
				c.addRow(new Object[] { id, 43, "Eli", "lk43" });
			}
			return c;
		}
	}

	/** The phone's contacts 1 to 40: a name for each but every third; 3 has a row with no name, the others none. */
	public static class ManyContacts extends TestProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "lookup" });
			// An id that is not a multiple of 3 gets a name letter from (id*3) % 26: id 1 gives D,
			// id 26 gives A. Id 3 gets a row with a null name, and the other multiples of 3 get no
			// row, so 27 of the 40 have names.
			int id = Integer.parseInt(uri.getLastPathSegment());
			if (id % 3 != 0) {
				c.addRow(new Object[] { id, "Friend " + (char) ('A' + id * 3 % 26), "lk" + id });
			} else if (id == 3) {
				c.addRow(new Object[] { id, null, "lk3" });
			}
			return c;
		}
	}

	/** The phone's media store (the host's provider): video 7 is the file at sPath. */
	public static class TestMedia extends TestProvider {
		/**
		 * Static, so each test sets the path before registering the provider, and every query
		 * reads it.
		 */
		static String sPath;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data" });
			// Any id returns one row with that id and the path in _data.
			c.addRow(new Object[] { Long.parseLong(uri.getLastPathSegment()), sPath });
			return c;
		}
	}
}
