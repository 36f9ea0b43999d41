/*
 * Sends a batch of tracked statistic events as one plain-text POST to the logging host from the
 * app configuration. The user id comes from the "user_id_new" preference, defaulting to "0".
 * buildRequest flattens the event list into the body in place of form parameters, and the reply is
 * ignored.
 */
package com.melvinor.api.messages;

import android.content.Context;
import android.text.TextUtils;

import com.melvinor.PopsApp;
import com.melvinor.api.APIPostMethod;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.common.stats.PopsTrackEvent;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class TrackStatEvent extends APIPostMethod {
	
	private String mUserId;
	private ArrayList<PopsTrackEvent> mEvents;
	
	private String mURL;
	
	/**
	 * The context's application object must be a PopsApp; the logging URL is built from its
	 * configuration here.
	 */
	public TrackStatEvent(Context context, ArrayList<PopsTrackEvent> events) 
			throws Exception {
		super(context);
		
		mUserId = Pref.getPrefString("user_id_new");
		if (TextUtils.isEmpty(mUserId)) {
			mUserId = "0";
		}
		mEvents = events;

		setCacheable(false);
		// Limits retries to one so a failing log host does not hold up the batch.
		setMaxRetries(1);
		
		PopsApp app = ((PopsApp)context.getApplicationContext());
		mURL = "http://" + app.getConfiguration().getLogURL();
	}
	
	@Override
	protected String getURL() {
		return mURL;
	}

	@Override
	protected void getParams(ArrayList<NameValuePair> params) {
	}
	
	@Override
	protected HttpRequestBase buildRequest(String url) {

		HttpPost retVal = new HttpPost(url);

		try {
		
			// Each event becomes "time,userId,event,count", joined by ";;" with no trailing
			// separator. For two events this gives "1000,0,open,3;;1005,0,close,1", and an empty
			// list gives an empty body.
			StringBuilder sb = new StringBuilder();
			
			Logger.l("sent stats start");
			for (int i=0; i<mEvents.size(); i++) {
				PopsTrackEvent e = mEvents.get(i);
				sb.append(e.getTime());
				sb.append(",");
				sb.append(mUserId);
				sb.append(",");
				sb.append(e.getEvent());
				sb.append(",");
				sb.append(e.getCount());
				if (i < mEvents.size() - 1) {
					sb.append(";;");
				}
				Logger.l("sent stat: userId:" + mUserId + ",time:"+e.getTime()+",event:"+e.getEvent()+",count:"+e.getCount());
			}
			String data = sb.toString();
			Logger.l("sent stat batch done("+mEvents.size()+")");
			retVal.setEntity(new StringEntity(data));	
			
			return retVal;
			
		} catch (Exception e) {
			Logger.l(e);
		}
		
		return retVal;
	
	}

	@Override
	protected boolean parse(String doc) {
		// The reply content is ignored and every response counts as success.
		return true;
	}

}
