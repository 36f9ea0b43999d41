// Stand-in for the Facebook SDK 3.x Session: no Facebook login here; a session is open only when a test sets one (setTestSession).
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		private final List<String> mPermissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			mPermissions = permissions;
		}
	}

	private static Session sActiveSession;
	private static boolean sTestGrantsPermissions;

	private SessionState mState;
	private final List<String> mPermissions = new ArrayList<String>();
	private StatusCallback mCallback;

	private Session(SessionState state, List<String> permissions) {
		mState = state;
		mPermissions.addAll(permissions);
	}

	/** Test hook: makes the active session one in the given state with these permissions (null state: none). */
	public static synchronized Session setTestSession(SessionState state, String... permissions) {
		sActiveSession = state == null ? null : new Session(state, Arrays.asList(permissions));
		return sActiveSession;
	}

	/** Test hook: whether requestNewPublishPermissions grants what is asked (default: fails). */
	public static synchronized void setTestGrantsPermissions(boolean grant) {
		sTestGrantsPermissions = grant;
	}

	public static synchronized Session getActiveSession() {
		return sActiveSession;
	}

	/**
	 * An open active session is reported open at once. Otherwise without UI nothing happens (null);
	 * with UI the login cannot take place here, so the callback gets CLOSED_LOGIN_FAILED and an error.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = getActiveSession();
		if (session == null || !session.isOpened()) {
			if (!allowLoginUI)
				return null;
			session = new Session(SessionState.CLOSED_LOGIN_FAILED, Collections.<String> emptyList());
			synchronized (Session.class) {
				sActiveSession = session;
			}
		}
		session.mCallback = callback;
		// The callback runs before this returns. The SDK calls it later, as the login goes on.
		callback.call(session, session.mState,
				session.isOpened() ? null : new FacebookException("Facebook login is not available"));
		return session;
	}

	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		// Always false here. The SDK's Session handles its own login result and answers true for
		// it.
		return false;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(mPermissions));
	}

	/** No permission UI here: fails with an error unless a test lets it grant. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		Exception error = null;
		// On a session that is not open, the SDK throws; here the callback gets an error instead.
		if (sTestGrantsPermissions && isOpened()) {
			mPermissions.addAll(request.mPermissions);
			mState = SessionState.OPENED_TOKEN_UPDATED;
		} else {
			error = new FacebookException("Facebook permissions are not available");
		}
		if (mCallback != null)
			mCallback.call(this, mState, error);
	}
}
