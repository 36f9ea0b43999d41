// Stand-in for the Facebook SDK 3.x SessionState: the states a Session goes through.
package com.facebook;

public enum SessionState {
	/**
	 * Unlike the SDK, there is no CREATED_TOKEN_LOADED state here.
	 */
	CREATED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}
}
