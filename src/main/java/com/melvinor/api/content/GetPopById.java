/*
 * Fetches one pop by id and builds a Pop from the JSON Value object. Custom pops are rebuilt with
 * an id moved into a separate range, a fixed group and a generated name; other pops use the Pop
 * constructor that takes the schema object. After a successful parse, the id and name are stored
 * in PopNameResolver on a background thread.
 */
package com.melvinor.api.content;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvinor.api.PopNameResolver;
import com.melvinor.common.Logger;
import com.melvinor.common.data.Pop;
import com.melvinor.popscommon.schema.CommonPop;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class GetPopById extends GetContentMethod {
	private Pop  mPop;
	private int mPopId;
	private boolean mIsCustom;
	
	public GetPopById(Context context, int popId, boolean isCustom) {
		super(context);
		mPopId = popId;
		mIsCustom = isCustom;
		setCacheable(false);
	}
	
	public Pop getResult() {
		return mPop;
	}

	/**
	 * Changes the partner id that getURL() sends, so it must be called before the request is made.
	 */
	public void setCustomPartner(int id) {
		setPartnerId(id);
	}
	
	@Override
	protected String getURL() {
		return getBaseAPIURL() + "api/pops/getPopById?requestedPageId=1" +
				"&partnerId=" + getPartnerId() +  "&" + getCommonParams() +
				"&popId=" + mPopId + "&custom=" + mIsCustom;
	}

	@Override
	protected boolean parse(String doc) {

		try {

			JSONObject jsonDoc = new JSONObject(doc);			
            
            Type popType = new TypeToken<CommonPop>(){}.getType();
            
            Gson gson = buildGson();
            
            CommonPop jsonPop = gson.fromJson(jsonDoc.get("Value").toString(), popType);
            
            if (mIsCustom) {
	            // Adding CUSTOM_POP_OUT_BASE_ID keeps custom ids apart from server pop ids with
	            // the same number.
	            int id = (mPopId + Pop.CUSTOM_POP_OUT_BASE_ID);
	            int groupId = Pop.CUSTOM_POP_OUT_GROUP_ID;
	            // The suffix is the current time in milliseconds modulo 100, so 0 to 99; a clock
	            // ending in 1234 gives "PopOut_34".
	            String name = "PopOut_"+ (System.currentTimeMillis() % 100);
	            String baseMediaURL = getBaseMediaURL();
	            String urlFile = baseMediaURL + jsonPop.getFile_name();
	            String urlThumb = baseMediaURL + jsonPop.getImage_small();
	            String imageLarge = baseMediaURL + jsonPop.getImage_large();
	            boolean loop = false;
	            // getLoop() returns a Boolean that may be null; checking first avoids a
	            // NullPointerException from unboxing and leaves the default false.
	            if(jsonPop.getLoop() != null) {
	    			loop = jsonPop.getLoop();
	    		}
	    		
	            Integer lock = jsonPop.getLock();
	            
	            mPop = new Pop(id, groupId, name, urlFile, urlThumb, imageLarge, loop, lock);
            }
            else {
            	// A failure here is logged and leaves mPop null, so parse returns false.
            	try{
            		mPop = new Pop(jsonPop, getBaseMediaURL());
            	} catch (Exception e) {
            		Logger.l(e);
            	}
            }
		} catch (Exception e) {
			Logger.l(e);
		}
		
		if (mPop != null) {		
			updatePopNameResolver();
		}
		
		return mPop != null;
	}
	
	private void updatePopNameResolver() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs after parse has returned and reads the mPop field at that time.
				PopNameResolver.getInstance(getContext()).insert(mPop.getId(), mPop.getName());
			}
		});
		thread.start();
	}
}
