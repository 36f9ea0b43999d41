/*
 * Posts a pop assignment from the current user to a receiver and parses the JSON reply into a
 * CommonAssignPopOut. The sender comes from the "user_name" preference at construction. The text's
 * line breaks become HTML breaks before sending, and the getter returns null until parse succeeds.
 */
package com.melvinor.api.messages;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.melvinor.api.APIPostMethod;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.popscommon.schema.CommonAssignPopOut;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AssignPopOut extends APIPostMethod implements C2DMConstants {

	private int mPopId;
	private String mServiceType;
	private String mReceiver;
	private String mSender;
	private String mText;
	private boolean mIsCustom;
	private long mTime;

	private CommonAssignPopOut mCommonAssignPopOut;

	public AssignPopOut(Context context, int popId, String serviceType, String receiver, String text, boolean isCustom, long time) {
		super(context);
		mPopId = popId;
		mServiceType = serviceType;
		mReceiver = receiver;
		mSender = Pref.getPrefString("user_name");
		mText = text;
		if (!TextUtils.isEmpty(mText)) {
			// For example "hi\nthere" is sent as "hi<br/>there"; null or empty text is passed
			// through unchanged.
			mText = mText.replace("\n", "<br/>");
		}
		mIsCustom = isCustom;
		mTime = time;

		setCacheable(false);
	}

	public CommonAssignPopOut getCommonAssignPopOut () {
		return mCommonAssignPopOut;
	}

	@Override
	protected String getURL() {
		return new StringBuilder()
		.append(getBaseAPIURL()).append("api/userPops/assignPopOut")
		.toString();
	}

	@Override
	protected void getParams(ArrayList<NameValuePair> params) {
		// Numbers and the flag go out as text, such as "true" or "false" for the custom flag.
		params.add(new BasicNameValuePair(KEY_POP_ID, mPopId + ""));
		params.add(new BasicNameValuePair(KEY_SERVICE_TYPE, mServiceType));
		params.add(new BasicNameValuePair(KEY_RECEIVER, mReceiver));
		params.add(new BasicNameValuePair(KEY_SENDER, mSender));
		params.add(new BasicNameValuePair(KEY_CUSTOM, mIsCustom + ""));
		params.add(new BasicNameValuePair(KEY_TEXT, mText));
		params.add(new BasicNameValuePair(KEY_TIME, mTime + ""));

		Logger.l(params.toString());
	}

	@Override
	protected boolean parse(String doc) {
		Logger.l("AssignPopOut result: " + doc);

		// An empty reply, or one Gson cannot map, leaves mCommonAssignPopOut null, yet parse still
		// returns true, so callers must check the getter for null.
		if(!TextUtils.isEmpty(doc)) {
			try {
				Gson gson = buildGson();
				mCommonAssignPopOut = gson.fromJson(doc, CommonAssignPopOut.class);
			} catch (Exception ex) {
				Logger.l(ex);
			}
		}

		return true;
	}

}
