// Stand-in for the Facebook SDK 3.x FacebookOperationCanceledException: a login/dialog the user cancelled.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	public FacebookOperationCanceledException() {
	}

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
