package com.melvinor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.melvinor.common.Configuration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.ContentServer;

/** Runs the real PopsApp under Robolectric, pointed at the stub content server through Configuration. */
@RunWith(RobolectricTestRunner.class)
public abstract class PopsTestBase {
	/**
	 * The server is started once for the whole JVM and shared by every test class; port 0 lets the
	 * system pick a free port.
	 */
	protected static ContentServer sServer;
	protected PopsApp app;

	@Before
	public void pointAtStubServer() throws Exception {
		if (sServer == null) {
			sServer = ContentServer.start(0);
		}
		// Robolectric builds a fresh application for each test, so the configuration is pointed
		// again before every test even though the server is reused.
		app = (PopsApp) RuntimeEnvironment.getApplication();
		point(app.getConfiguration(), sServer.getPort());
	}

	/** The settings that point the app at the stub server on this port. */
	public static void point(Configuration config, int port) {
		// The protocol is set apart; the API, media and log addresses carry no scheme, and the log
		// address adds its own path.
		config.setAPIProtocol("http://");
		config.setAPIServer("127.0.0.1:" + port);
		config.setMediaServer("127.0.0.1:" + port);
		config.setLogURL("127.0.0.1:" + port + "/log");
	}

	/** Runs the main looper (its clock 50 ms a step) and lets background threads work until the condition holds (10 s at most). */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// 200 steps, each 50 ms of looper clock plus 50 ms of real sleep, give about 10 s of wall
		// time. The result is false rather than an exception, so callers assert on it.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return true;
			}
			// idleFor moves only the looper's clock; this sleep gives the app's real threads
			// (network, images) wall time to work.
			Thread.sleep(50);
		}
		return false;
	}

	/** Starts an activity as Android does: one that finishes in onCreate is not resumed. */
	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// Only create() at first: an activity that calls finish() in onCreate must not be driven
		// on through start and resume.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		return controller.get();
	}

	/**
	 * HttpURLConnection throws on an error status, so a missing path fails the test here instead
	 * of returning a body.
	 */
	protected String get(String path) throws Exception {
		java.net.URL url = new java.net.URL("http://127.0.0.1:" + sServer.getPort() + path);
		try (java.io.InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** A content provider that answers nothing but its query, for the host apps (contacts, media) a test plays. */
	public abstract static class TestProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
