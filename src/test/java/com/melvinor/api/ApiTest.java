/*
 * Tests for the app's request classes, run against the stub content server. They cover
 * registration, catalogue, fetching by id, custom uploads, sending pops, landing pages, unlocks
 * and stats. Each test builds one request, calls it and checks the parsed result. Where a media
 * URL comes back, it is fetched and compared byte for byte with the stub's files under MEDIA. Some
 * tests also change shared state (locale, the HTTP client's interceptors, connectivity), and each
 * such change is undone or scoped to that test.
 */
package com.melvinor.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.melvinor.PopsTestBase;
import com.melvinor.api.content.GetPopById;
import com.melvinor.api.content.GetPopGroups;
import com.melvinor.api.content.UnlockPops;
import com.melvinor.api.messages.AssignPopOut;
import com.melvinor.api.messages.PostCustomPop;
import com.melvinor.api.messages.TrackStatEvent;
import com.melvinor.api.user.GetLandingPageUrl;
import com.melvinor.api.user.GetUserId;
import com.melvinor.api.user.RegisterUser;
import com.melvinor.common.Pref;
import com.melvinor.common.data.Pop;
import com.melvinor.common.data.PopGroup;
import com.melvinor.common.stats.PopsTrackEvent;
import com.melvinor.popscommon.schema.CommonAssignPopOut;
import com.melvinor.stats.PopsStatsTrackerImpl;
import com.melvinor.ui.utils.GetLandingPageURLThread;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;

import java.io.ByteArrayOutputStream;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

/** The app's API classes against the stub content server. */
public class ApiTest extends PopsTestBase {
	/**
	 * Resolved against the working directory, so the tests expect to run from the project root.
	 */
	private static final File MEDIA = new File("stubs/stubserver/data/media");

	@Test
	public void firstStartRegistersUserAndGetUserIdFindsIt() throws Exception {
		// Gives the device a fixed id and one Google account before the delayed init runs, since
		// registration happens during that init.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // PopsApp.onCreate runs init 2 s later
		// Registration runs off the main thread, so this polls until both the user id and the
		// registered flag are stored.
		assertTrue(waitFor(() -> !TextUtils.isEmpty(Pref.getPrefString("user_id_new")) && Pref.getPrefBoolean("is_registered")));

		GetUserId getUserId = new GetUserId(app);
		getUserId.call();
		// Asking the server again must return the same id that registration stored.
		assertEquals(Pref.getPrefString("user_id_new"), getUserId.getResult());
	}

	@Test
	public void catalogueGivesGroupsWhoseMediaLoad() throws Exception {
		GetPopGroups get = new GetPopGroups(app);
		get.call();
		ArrayList<PopGroup> groups = get.getResult();
		// The stub catalogue has 5 groups, and Funny is the second, at index 1.
		assertEquals(5, groups.size());
		PopGroup funny = groups.get(1);
		assertEquals("Funny", funny.getName());
		Pop banana = funny.getPops().get(0);
		assertEquals("Banana", banana.getName());
		// Fetches the pop's file URL and compares its bytes with the stub media file.
		assertArrayEquals(Files.readAllBytes(new File(MEDIA, "pop_1311.png").toPath()), load(banana.getFileName()));
		assertArrayEquals(Files.readAllBytes(new File(MEDIA, "group_131.png").toPath()), load(funny.getCoverURL()));
	}

	@Test
	public void popFetchedById() throws Exception {
		GetPopById get = new GetPopById(app, 551, false);
		get.call();
		assertEquals("Rose", get.getResult().getName());
		assertEquals(55, get.getResult().getGroupId());
		assertArrayEquals(Files.readAllBytes(new File(MEDIA, "pop_551.png").toPath()), load(get.getResult().getImageSmallURL()));
	}

	@Test
	public void sameRequestCalledAgainAsksServerAgain() {
		GetPopById get = new GetPopById(app, 551, false);
		String doc = get.call();
		assertTrue(doc, doc.contains("Rose"));
		// The same request object is called again with forceUpdate set. It must reach the server
		// again and get the same document with status 200.
		get.forceUpdate(true);
		assertEquals(doc, get.call());
		assertEquals(200, get.getResultCode());
	}

	@Test
	public void serverDatesReadInAnyLocale() {
		GetPopById english = new GetPopById(app, 551, false);
		english.call();
		Locale locale = Locale.getDefault();
		// The server's dates must parse to the same timestamp under French formatting rules as
		// under the default locale.
		Locale.setDefault(Locale.FRANCE);
		try {
			GetPopById french = new GetPopById(app, 551, false);
			french.call();
			assertEquals(english.getResult().getTimestamp(), french.getResult().getTimestamp());
		} finally {
			// Restores the default locale even if the assertion fails, so later tests are not
			// affected.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void installedPackStaysExternalInCachedCatalogue() {
		// With only 2 packs visible, the Animals group is not in the catalogue from the server, so
		// the installed pack app has to add it.
		Pref.setPrefInt("visible_packs", 2); // Animals is not shown yet, but its pack app is installed
		PackageInfo pack = new PackageInfo();
		pack.packageName = "com.melvinor.packs.animals";
		pack.versionName = "1.0.129";
		pack.applicationInfo = new ApplicationInfo();
		pack.applicationInfo.packageName = pack.packageName;
		pack.applicationInfo.nonLocalizedLabel = "Pops Animals";
		// The group id the test expects, 129, is the last part of this versionName.
		shadowOf(app.getPackageManager()).installPackage(pack);
		GetPopGroups get = new GetPopGroups(app);
		get.call();
		PopGroup external = get.getResult().get(get.getResult().size() - 1);
		assertEquals(129, external.getId());
		assertTrue(external.isExternal());

		GetPopGroups cached = new GetPopGroups(app);
		// A cache-only read must still append the group as external, with the same id.
		cached.useCacheOnly(true);
		cached.call();
		external = cached.getResult().get(cached.getResult().size() - 1);
		assertEquals(129, external.getId());
		assertTrue(external.isExternal());
	}

	@Test
	public void landingPageRequestSendsMessageTextWhole() throws Exception {
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// The shared client instance is the one the request uses, so an interceptor added here
		// sees its outgoing body.
		DefaultHttpClient client = (DefaultHttpClient) CommonHttpClient.getInstance();
		HttpRequestInterceptor keep = (request, context) -> {
			// Copies every request body into sent, so the test can check the exact bytes that were
			// posted.
			if (request instanceof HttpEntityEnclosingRequest) ((HttpEntityEnclosingRequest) request).getEntity().writeTo(sent);
		};
		client.addRequestInterceptor(keep);
		try {
			GetLandingPageUrl get = new GetLandingPageUrl(app, "", "", "1453", "Grüße, José", 0L);
			get.call();
			assertNotNull(get.getResult());
		} finally {
			// Removes the interceptor by class, even on failure, so later tests on the shared
			// client do not also write into sent.
			client.removeRequestInterceptorByClass(keep.getClass());
		}
		String body = new String(sent.toByteArray(), "UTF-8");
		// The body decoded as UTF-8 must contain the accented text unchanged.
		assertTrue(body, body.contains("Grüße, José"));
	}

	@Test
	public void customPopUploadedAndServed() throws Exception {
		File pop = new File(app.getCacheDir(), "mine.png"), thumb = new File(app.getCacheDir(), "mine_thumb.jpg");
		Files.copy(new File(MEDIA, "pop_1452.png").toPath(), pop.toPath());
		Files.write(thumb.toPath(), new byte[] {1, 2, 3});
		PostCustomPop post = new PostCustomPop(app, pop.getPath(), thumb.getPath());
		post.call();
		// A positive id means the upload was accepted.
		assertTrue(post.getResultPopId() > 0);

		GetPopById get = new GetPopById(app, post.getResultPopId(), true);
		get.call();
		// A custom pop comes back with 2000000 added to its upload id: upload id 5 gives 2000005.
		assertEquals(2000000 + post.getResultPopId(), get.getResult().getId());
		assertArrayEquals(Files.readAllBytes(pop.toPath()), load(get.getResult().getFileName()));
		assertArrayEquals(new byte[] {1, 2, 3}, load(get.getResult().getImageSmallURL()));
	}

	@Test
	public void popAssignedOutGivesWebPop() throws Exception {
		Pref.setPrefString("user_name", "sender1");
		AssignPopOut assign = new AssignPopOut(app, 1311, "sms", "+15550001", "hi\nthere", false, 1700000000000L);
		assign.call();
		CommonAssignPopOut out = assign.getCommonAssignPopOut();
		assertTrue(out.isSent());
		String page = new String(load(out.getWebPopUrl()), "UTF-8");
		// The newline in the text comes out in the page as "hi&lt;br/&gt;there": the newline
		// becomes a br tag, and that tag is then HTML-escaped.
		assertTrue(page, page.contains("media/pop_1311.png") && page.contains("hi&lt;br/&gt;there"));
	}

	@Test
	public void landingPageUrlForPop() throws Exception {
		final String[] url = new String[1];
		// The thread reports its result through the callback, so the one-element array carries the
		// URL out of the lambda.
		new GetLandingPageURLThread(app, 1453, "img", (u, image) -> url[0] = u).start();
		assertTrue(waitFor(() -> url[0] != null));
		String page = new String(load(url[0]), "UTF-8");
		assertTrue(page, page.contains("media/pop_1453.png") && page.contains("Meadow"));
	}

	@Test
	public void statsDispatchedArriveAtLogUrl() throws Exception {
		// The setup flag is set, so tracked events are held until dispatch instead of being sent
		// at once.
		Pref.setPrefBoolean("setup_done_2", true); // set up: events wait for the dispatch
		// The event name carries nanoTime, so entries already in the stub's log from earlier runs
		// cannot match it.
		String event = "/set_" + System.nanoTime();
		PopsStatsTrackerImpl tracker = new PopsStatsTrackerImpl(app);
		tracker.track(System.currentTimeMillis(), event);
		tracker.track(System.currentTimeMillis(), "/page" + event);
		tracker.dispatch();
		// Each event is expected in the log as ",0,<event>,1", and the page event as well as the
		// set event must be there.
		assertTrue(waitFor(() -> get("/log").contains(",0," + event + ",1") && get("/log").contains(",0,/page" + event + ",1")));
	}

	@Test
	public void unlockIsSentEveryTime() throws Exception {
		Pref.setPrefString("user_name", "unlocker");
		// Registering first gives the unlocks a user on the server.
		new RegisterUser(app).call();
		assertTrue(new UnlockPops(app, 2).call().contains("[2]"));
		// The second reply lists both 2 and 3, so each unlock is sent and the server keeps the
		// earlier one.
		assertTrue(new UnlockPops(app, 3).call().contains("[2,3]"));
	}

	@Test
	public void serverErrorGivesNothing() {
		GetPopById get = new GetPopById(app, 999999, false);
		// For an id the server does not know, call(0) gives an empty document and a 404, and
		// leaves the result null.
		assertEquals("", get.call(0));
		assertEquals(404, get.getResultCode());
		assertNull(get.getResult());
	}

	@Test
	public void noNetworkCacheAnswersElseNoCall() throws Exception {
		// This online call fills the cache that the offline call below answers from.
		String doc = new GetPopGroups(app).call();
		// Setting the active network to null makes the device look offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		GetPopGroups cached = new GetPopGroups(app);
		// With no network, the catalogue request returns the cached document unchanged and still
		// parses its 5 groups.
		assertEquals(doc, cached.call());
		assertEquals(5, cached.getResult().size());

		String event = "/offline_" + System.nanoTime();
		ArrayList<PopsTrackEvent> events = new ArrayList<PopsTrackEvent>();
		events.add(new PopsTrackEvent(event, "20240501", 1));
		// The stats request has no cache, so offline it returns an empty string and its event
		// never reaches the log.
		assertEquals("", new TrackStatEvent(app, events).call());
		assertFalse(get("/log").contains(event));
	}

	private static byte[] load(String url) throws Exception {
		// Opens the URL directly and reads the whole response body into memory.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
