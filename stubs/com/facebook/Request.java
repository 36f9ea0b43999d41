// Stand-in for the Facebook SDK 3.x Graph Request: holds path/params/method; executing it goes through RequestAsyncTask (no network).
package com.facebook;

import android.os.Bundle;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters;
	private final HttpMethod mHttpMethod;
	private Callback mCallback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this(session, graphPath, parameters, httpMethod, null);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
			Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mParameters = parameters;
		mHttpMethod = httpMethod;
		mCallback = callback;
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	Callback getCallback() {
		return mCallback;
	}

	public RequestAsyncTask executeAsync() {
		return executeBatchAsync(this);
	}

	public static RequestAsyncTask executeBatchAsync(Request... requests) {
		RequestAsyncTask task = new RequestAsyncTask(requests);
		task.execute();
		return task;
	}

	@Override
	public String toString() {
		return "{Request: " + mHttpMethod + " " + mGraphPath + ", session open: "
				+ (mSession != null && mSession.isOpened()) + ", params: " + mParameters + "}";
	}
}
