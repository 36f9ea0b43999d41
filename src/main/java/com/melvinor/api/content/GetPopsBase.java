/*
 * Shared parsing for requests that return a JSON Value array of pops: each entry becomes a Pop
 * with media URLs from the base media URL, and the id-name pairs are then recorded in
 * PopNameResolver on a background thread. Subclasses only supply getURL().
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class GetPopsBase extends GetContentMethod {
	private ArrayList<Pop> mPops;

	public GetPopsBase(Context context) {
		super(context);
		mPops = new ArrayList<Pop>();
	}
	
	public ArrayList<Pop> getResult() {
		return mPops;
	}

	@Override
	protected boolean parse(String doc) {
		try {
			JSONObject jsonDoc = new JSONObject(doc);
			
            Type collectionType = new TypeToken<List<CommonPop>>(){}.getType();
            
            Gson gson = buildGson();
            
            List<CommonPop> pops = gson.fromJson(jsonDoc.get("Value").toString(), collectionType);
			
			// A pop that fails to convert is logged and skipped; the others are kept.
			for(CommonPop jsonPop : pops){
				
    			try{
    				Pop p = new Pop(jsonPop, getBaseMediaURL());
    				mPops.add(p);
    				
    			} catch(Exception e) {
    				//problem with pop - skip it
    				Logger.l(e);
    			}
			}	
		} catch(Exception e) {
			Logger.l(e);
		}
		
		// Called even when parsing failed; with no pops the thread records nothing.
		updatePopNameResolver();
		
		return !mPops.isEmpty();		
	}
	
	private void updatePopNameResolver() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (mPops != null) {
					for (int i = 0; i < mPops.size(); i++) {
						Pop p = mPops.get(i);
						if (p != null) {
							PopNameResolver.getInstance(getContext()).insert(p.getId(), p.getName());
						}
					}
				}
			}
		});
		thread.start();
	}
}
