/*
 * Fetches a landing page URL for a pop id on a background thread, then passes it, together with
 * the image URL given at construction, to a listener through a Handler.
 */
package com.melvinor.ui.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.melvinor.api.user.GetLandingPageUrl;

public class GetLandingPageURLThread extends Thread {

	private int mPopId;
	private String mImageURL;
	private OnGetLandingPageURLDoneListener mListener;
	private Context mContext;
	private Handler mHandler;

	public interface OnGetLandingPageURLDoneListener {
		public void onGetLandingPageURLDone(String url, String image);
	}

	public GetLandingPageURLThread(Context ctx, int popId, String imageURL, OnGetLandingPageURLDoneListener listener) {
		mContext = ctx;
		mPopId = popId;
		mImageURL = imageURL;
		mListener = listener;
		// The Handler binds to the constructing thread's Looper. The object must therefore be
		// built on a thread that has one, and the callback runs on that thread.
		mHandler = new Handler();
	}

	@Override
	public void run() {
		final GetLandingPageUrl get = new GetLandingPageUrl(mContext, "", "", "" + mPopId, "", 0L);
		get.call();

		if (mListener != null) {
			String url = get.getResult();
			// The listener is called only for a non-empty result that starts with "http"; any
			// other result ends the thread without a callback.
			if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onGetLandingPageURLDone(get.getResult(), mImageURL);
					};
				});
			}
		}
	}
}
