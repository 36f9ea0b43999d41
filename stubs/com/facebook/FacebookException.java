// Stand-in for the Facebook SDK 3.x FacebookException: the SDK's unchecked error type.
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException() {
	}

	public FacebookException(String message) {
		super(message);
	}
}
