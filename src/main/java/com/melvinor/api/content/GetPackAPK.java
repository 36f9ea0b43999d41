/*
 * Loads the packs offered for the device's network country and turns each JSON entry into a
 * PackDetails with its name, images, cover, message, link and a time span. getURL() reads the
 * country from TelephonyManager each time it runs, and parse() appends to the list that
 * getResult() returns.
 */
package com.melvinor.api.content;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.melvinor.api.APIGetMethod;
import com.melvinor.common.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPackAPK extends APIGetMethod {
	public class PackDetails {
		public String mPackName;
		public boolean mIsFeatured;
		public String mCoverImageURL;
		public int mPackId;
		public long mTimeDiff;
		public String mTitle;
		public String mMessage;
		public String mURL;
		public String[] mImagesURLs;
	}
	
	private ArrayList<PackDetails> mPacks;

	public GetPackAPK(Context context) {
		super(context);
		setCacheable(false);
		mPacks = new ArrayList<PackDetails>();
	}
	
	public ArrayList<PackDetails> getResult() {
		return mPacks;
	}
	
	@Override
	protected String getURL() {
		TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		return getBaseAPIURL() + "api/pops/getPackApk?country=" + tm.getNetworkCountryIso();
	}

	@Override
	protected boolean parse(String doc) {		
		
		try {
			JSONObject obj = new JSONObject(doc);
			JSONArray packs = obj.getJSONArray("Value");
			for (int i = 0; i < packs.length(); i++) {
				JSONObject pack = packs.getJSONObject(i);
				
				PackDetails pd = new PackDetails();
				pd.mIsFeatured = pack.getBoolean("isFeatured");
				// Exactly three image URLs are built from the first three entries of images; fewer
				// entries throw, which ends parsing and keeps only the packs already added.
				pd.mImagesURLs = new String[3];
				JSONArray images = pack.getJSONArray("images");
				for (int j = 0; j < pd.mImagesURLs.length; j++) {
					pd.mImagesURLs[j] = getBaseMediaURL() + images.getString(j);
				}
				
				if (pd.mIsFeatured) {
					// Only featured packs get a cover; a missing or malformed cover is ignored and
					// leaves mCoverImageURL null.
					try {
						JSONArray cover = pack.getJSONArray("cover");
		    			JSONObject data = cover.getJSONObject(0);
		    			pd.mCoverImageURL = getBaseMediaURL() + data.getString("CDNFileId");
					} catch(Exception e) {}
				}
				
				pd.mPackId = pack.getInt("packid");
				pd.mPackName = pack.getString("packName");
				// timedif is in days and is stored in milliseconds: 2 days gives 2 * 86,400,000 =
				// 172,800,000, and the 24L makes the product long.
				pd.mTimeDiff = pack.getInt("timedif") * 24L * 60 * 60 * 1000;
				pd.mTitle = pack.getString("title");
				pd.mMessage = pack.getString("msg");
				pd.mURL = pack.getString("url");
				mPacks.add(pd);
			}
			
			return false;
		} catch(Exception e ) {
			Logger.l(e);
		}
		
		return false;
	}
	
}
