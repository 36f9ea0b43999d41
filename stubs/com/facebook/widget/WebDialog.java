// Stand-in for the Facebook SDK 3.x WebDialog: no Facebook web page can load here, so show() completes at once with an error
// (or, for tests only, with the values a test set).
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private static Bundle sTestValues;
	private static String sLastShown;

	private final String mAction;
	private final Bundle mParameters;
	private final OnCompleteListener mListener;

	private WebDialog(String action, Bundle parameters, OnCompleteListener listener) {
		mAction = action;
		mParameters = parameters;
		mListener = listener;
	}

	/** Test hook: dialogs complete with these values (as if the user filled them in); null: the error again. */
	public static synchronized void setTestResult(Bundle values) {
		sTestValues = values;
	}

	/** Test hook: the action and parameters of the last dialog shown, e.g. "feed Bundle[{link=...}]". */
	public static synchronized String getTestLastShown() {
		return sLastShown;
	}

	public void show() {
		Bundle values;
		synchronized (WebDialog.class) {
			sLastShown = mAction + " " + mParameters;
			values = sTestValues;
		}
		// The listener runs before show() returns. The SDK's dialog calls it only when the page
		// finishes or is closed.
		if (mListener != null)
			mListener.onComplete(values, values != null ? null
					: new FacebookException("Facebook dialog '" + mAction + "' is not available"));
	}

	public static class Builder {
		private final String mAction;
		private final Bundle mParameters;
		private OnCompleteListener mListener;

		public Builder(Context context, Session session, String action, Bundle parameters) {
			mAction = action;
			mParameters = parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(mAction, mParameters, mListener);
		}
	}
}
