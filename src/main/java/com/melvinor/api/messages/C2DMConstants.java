/*
 * Shared form keys and numeric codes for the messaging POST requests that implement this
 * interface, so the request classes and the receiving side agree on parameter names, pop-out
 * status values and message types.
 */
package com.melvinor.api.messages;

public interface C2DMConstants {
	public final String KEY_SERVICE_TYPE = "serviceType";
	
	public final String KEY_RECEIVER = "receiver";
	public final String KEY_SENDER = "sender";
	public final String KEY_POP_ID = "popId";
	public final String KEY_CUSTOM = "custom";
	public final String KEY_TEXT = "text";
	public final String KEY_STATE = "state";
	
	public final String KEY_URL = "url";
	public final String KEY_TIME = "time";
	
	public final String KEY_MESSAGE_TYPE = "messageType";
	
	//popout status values
	public final int C2DM_STATE_RECEIVED_POP_OUT = 1;
	public final int C2DM_STATE_POP_OUT_READY = 2;
	
	//message types
	public final int MESSAGE_TYPE_POPOUT = 0;
	public final int MESSAGE_TYPE_POPOUT_STATUS = 1;
	public final int MESSAGE_TYPE_TEST = 4;
	public final int MESSAGE_TYPE_TEST_CANCEL = 5;

}
