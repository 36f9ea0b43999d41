/*
 * Holds the PopMessage being replied to; subclasses implement send to deliver a reply text for it.
 */
package com.melvinor.services;

import com.melvinor.common.data.PopMessage;

public abstract class ReplyHandler {
	private PopMessage mMessage;
	
	public ReplyHandler(PopMessage message) {
		mMessage = message;
	}
	
	protected PopMessage getMessage() {
		return mMessage;
	}
	
	public abstract void send(String message);
}
