/*
 * Reads the same pop-group list as GetPopGroups but keeps only entries flagged isFeatured, ordered
 * by featured order. It inherits call(), so its result also goes through the static sCache in
 * GetPopGroups, and unlike the parent it appends no installed packs.
 */
package com.melvinor.api.content;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvinor.common.Logger;
import com.melvinor.common.data.PopGroup;
import com.melvinor.popscommon.schema.CommonPopGroup;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFeaturedGroups extends GetPopGroups {
	public GetFeaturedGroups(Context context) {
		super(context);
	}

	@Override
	protected boolean parse(String doc) {

		// Fills the list that getResult() returns, so callers see the groups through it.
		ArrayList<PopGroup> groups = getResult();
		
		try {
			Gson gson = buildGson();
            
            Type groupType = new TypeToken<CommonPopGroup>(){}.getType();
            
			JSONObject jsonObj = new JSONObject(doc);
			JSONArray jsonArr = jsonObj.getJSONArray("Value");
			
			for(int i=0; i<jsonArr.length(); i++) {
				JSONObject it = jsonArr.getJSONObject(i);
				
				// getBoolean throws when isFeatured is missing, which ends the loop; groups added
				// before that are kept and still sorted.
				if (it.getBoolean("isFeatured")) {
					CommonPopGroup group = gson.fromJson(it.toString(), groupType);
					PopGroup pg = new PopGroup(group, getBaseMediaURL());
					
					groups.add(pg);
				}
			}
		} catch (Exception e) {
			Logger.l(e);
		}
		
		//sort groups by featured order
		Collections.sort(groups, new Comparator<PopGroup>() {
			@Override
			public int compare(PopGroup arg0, PopGroup arg1) {
				return arg0.getFeaturedOrder() > arg1.getFeaturedOrder() ? 1 : 
					(arg0.getFeaturedOrder() < arg1.getFeaturedOrder() ? -1 : 0);		
			}
		});
		
		return !groups.isEmpty();		
	}	
}
