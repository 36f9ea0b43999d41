/*
 * Base for content requests that send the partner id and screen size: the constructor reads them
 * once from the application and default display, and subclasses add them to their URLs through
 * getPartnerId() and getCommonParams().
 */
package com.melvinor.api.content;

import android.content.Context;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.melvinor.PopsApp;
import com.melvinor.api.APIGetMethod;
import com.melvinor.common.Pref;

import java.net.URLEncoder;

public abstract class GetContentMethod extends APIGetMethod {
	private String mLoginName;
	private int mPartnerId;
	private int mScreenWidth;
	private int mScreenHeight;
		
	public GetContentMethod(Context context) {
		super(context);
		mLoginName = Pref.getPrefString("user_name");
		if (!TextUtils.isEmpty(mLoginName)) {
			mLoginName = URLEncoder.encode(mLoginName);
		}
		// The application context must be a PopsApp, or this cast throws ClassCastException.
		PopsApp app = (PopsApp)context.getApplicationContext();
		mPartnerId = app.getPartnerId();

		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
	}
	
	protected int getPartnerId() {
		return mPartnerId;
	}
	
	protected void setPartnerId(int id) {
		mPartnerId = id; 
	}
	
	/**
	 * A 720x1280 display gives "w=720&h=1280"; callers join it to their URL with '&'.
	 */
	protected String getCommonParams() {			
		return "w=" + mScreenWidth + "&h=" + mScreenHeight;
	}
}
