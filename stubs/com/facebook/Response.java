// Stand-in for the Facebook SDK 3.x Graph Response: here always an error result without a graph object.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

	private final Request mRequest;
	private final GraphObject mGraphObject;
	private final FacebookException mError;

	Response(Request request, GraphObject graphObject, FacebookException error) {
		mRequest = request;
		mGraphObject = graphObject;
		mError = error;
	}

	public GraphObject getGraphObject() {
		return mGraphObject;
	}

	/**
	 * This gives a FacebookException here, where the SDK's Response gives a FacebookRequestError.
	 */
	public FacebookException getError() {
		return mError;
	}

	@Override
	public String toString() {
		return "{Response: request: " + mRequest + ", error: " + mError + ", graphObject: " + mGraphObject + "}";
	}
}
