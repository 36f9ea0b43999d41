/*
 * Posts a pop-out status message from the current user to a receiver. The sender comes from the
 * "user_name" preference at construction, and the receiver, state and pop id go out as form
 * parameters. The message type is always MESSAGE_TYPE_POPOUT_STATUS, sent as "1".
 */
package com.melvinor.api.messages;

import android.content.Context;

import com.melvinor.api.APIPostMethod;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class C2DMSend extends APIPostMethod implements C2DMConstants {

	private String mReceiver;
	private String mSender;
	private int mPopId;
	/**
	 * Expected to be one of the C2DM_STATE values, 1 for received or 2 for ready; the code sends
	 * any int unchanged.
	 */
	private int mState;
	
	public C2DMSend(Context context, String receiver, int popId, int state) {
		super(context);
		
		mReceiver = receiver;
		mSender = Pref.getPrefString("user_name");
		mState = state;
		mPopId = popId;
		
		setCacheable(false);
	}

	@Override
	protected String getURL() {
		
		return new StringBuilder()
		.append(getBaseAPIURL()).append("api/c2dm/send")
		.toString();
	}

	@Override
	protected void getParams(ArrayList<NameValuePair> params) {
		params.add(new BasicNameValuePair(KEY_RECEIVER, mReceiver));
		params.add(new BasicNameValuePair(KEY_SENDER, mSender));
		params.add(new BasicNameValuePair(KEY_STATE, mState + ""));
		params.add(new BasicNameValuePair(KEY_POP_ID, mPopId + ""));
		params.add(new BasicNameValuePair(KEY_MESSAGE_TYPE, MESSAGE_TYPE_POPOUT_STATUS + ""));
		
		Logger.l(params.toString());
	}
	
	@Override
	protected boolean parse(String doc) {
		// The reply is only logged, so every response counts as success.
		Logger.l("C2DMSend result: " + doc);

		return true;
	}

}
