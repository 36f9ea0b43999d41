// Stand-in for the Facebook SDK 3.x Graph Request: holds path/params/method; executing it goes through RequestAsyncTask (no network;
// a test may set the answer for a path).
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters;
	private final HttpMethod mHttpMethod;
	private Callback mCallback;
	private static final Map<String, JSONObject> sTestAnswers = new HashMap<String, JSONObject>();
	private static final Map<String, String> sTestSent = new HashMap<String, String>();

	/** Test hook: with an open session, requests for this graph path (no path: this REST "method") answer this JSON. */
	public static synchronized void setTestAnswer(String path, JSONObject json) {
		sTestAnswers.put(path, json);
	}

	/** Test hook: the last request sent for this graph path, as toString() gives it (null: none). */
	public static synchronized String getTestLastSent(String path) {
		return sTestSent.get(path);
	}

	/** Sends the request: recorded for getTestLastSent, answered with the test's answer if any. */
	JSONObject getTestAnswer() {
		synchronized (Request.class) {
			String key = mGraphPath != null ? mGraphPath : mParameters.getString("method");
			sTestSent.put(key, toString());
			return mSession != null && mSession.isOpened() ? sTestAnswers.get(key) : null;
		}
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this(session, graphPath, parameters, httpMethod, null);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
			Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mParameters = parameters;
		// A null HttpMethod stays null here, and toString shows it; the SDK's Request treats null
		// as GET.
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
