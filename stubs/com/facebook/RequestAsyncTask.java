// Stand-in for the Facebook SDK 3.x RequestAsyncTask: no network, so every request completes (on the main thread) with an error
// Response, unless a test set an answer for it (Request.setTestAnswer).
package com.facebook;

import android.os.AsyncTask;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RequestAsyncTask extends AsyncTask<Void, Void, List<Response>> {

	private final Request[] mRequests;

	public RequestAsyncTask(Request... requests) {
		mRequests = requests;
	}

	@Override
	protected List<Response> doInBackground(Void... params) {
		List<Response> responses = new ArrayList<Response>();
		for (Request request : mRequests) {
			JSONObject answer = request.getTestAnswer();
			if (answer == null) {
				responses.add(new Response(request, null, new FacebookException("Facebook is not reachable")));
				continue;
			}
			GraphObject graph = GraphObject.Factory.create(GraphObject.class);
			for (Iterator<String> keys = answer.keys(); keys.hasNext();) {
				String key = keys.next();
				graph.setProperty(key, answer.opt(key));
			}
			responses.add(new Response(request, graph, null));
		}
		return responses;
	}

	@Override
	protected void onPostExecute(List<Response> responses) {
		for (int i = 0; i < mRequests.length; i++) {
			if (mRequests[i].getCallback() != null)
				mRequests[i].getCallback().onCompleted(responses.get(i));
		}
	}
}
