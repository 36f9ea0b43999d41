// Stand-in for the Facebook SDK 3.x WebDialog: no Facebook web page can load here, so show() completes at once with an error.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final String mAction;
	private final OnCompleteListener mListener;

	private WebDialog(String action, OnCompleteListener listener) {
		mAction = action;
		mListener = listener;
	}

	public void show() {
		if (mListener != null)
			mListener.onComplete(null, new FacebookException("Facebook dialog '" + mAction + "' is not available"));
	}

	public static class Builder {
		private final String mAction;
		private OnCompleteListener mListener;

		public Builder(Context context, Session session, String action, Bundle parameters) {
			mAction = action;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(mAction, mListener);
		}
	}
}
