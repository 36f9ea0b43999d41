/*
 * Loads the partner's pop groups, keeps those with at least one pop, then appends copies of
 * matching groups for installed companion apps. call() adds a static, process-wide cache: in
 * cache-only mode a non-empty cache is served without a request, and otherwise the fresh result
 * replaces it. Subclasses that inherit call() share this cache.
 */
package com.melvinor.api.content;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.common.data.PopGroup;
import com.melvinor.popscommon.schema.CommonPopGroup;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONObject;

public class GetPopGroups extends GetContentMethod {
	private ArrayList<PopGroup> mPacks;
	/**
	 * Shared by every instance in the process; it holds PopGroup objects built from results, not
	 * the objects handed to callers.
	 */
	private static ArrayList<PopGroup> sCache = new ArrayList<PopGroup>();
	
	public GetPopGroups(Context context) {
		super(context);
		mPacks = new ArrayList<PopGroup>();
	}
		
	public ArrayList<PopGroup> getResult() {
		return mPacks;
	}

	@Override
	protected String getURL() {
		return getBaseAPIURL() + "api/pops/getPopGroups?requestedPageId=1" +
				"&partnerId=" + getPartnerId() + "&" + getCommonParams() + "&limit=-1";
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean parse(String doc) {
				
		try {
			JSONObject jsonObj = new JSONObject(doc);
			
            Type collectionType = new TypeToken<List<CommonPopGroup>>(){}.getType();
            
            Gson gson = buildGson();
            
            List<CommonPopGroup> groups = gson.fromJson(jsonObj.get("Value").toString(), collectionType);
			
			// Each group is converted on its own, so a bad group is logged and skipped without
			// losing the rest.
			for(CommonPopGroup jsonGroup : groups){
				
    			try{
    				PopGroup pg = new PopGroup(jsonGroup, getBaseMediaURL());
    				if (pg.getPops().size() > 0) {
    					mPacks.add(pg);
    					// The lock change comes after the add; mPacks holds the same object, so
    					// the change shows in the result.
    					if (pg.getId() == 132) {
    						pg.getPops().get(0).setLock(3);
    					}
    					else if (pg.getId() == 127) {
    						pg.getPops().get(0).setLock(2);
    					}
	    			}
    				
    			} catch(Exception e) {
    				//problem with pack - skip it
    				Logger.l(e);
    			}
			}	
		} catch (Exception e) {
			Logger.l(e);
		}
		
		// Runs even after a failed download, but with no server packs in the list it finds nothing
		// to copy.
		addExternalPacks(mPacks);
		
		return !mPacks.isEmpty();		
	}	
	
	@Override
	public String call() { 
		String doc = null;
		// When the cache is used, parse does not run and doc stays null, so callers must read
		// getResult() rather than the returned string.
		if (isUseCacheOnly()) {						//cache first
			if (sCache.isEmpty()) {
				doc = super.call();
				// mPacks is filled only by parse, so copying it after super.call() caches what
				// that request produced, external packs included; an empty result leaves the cache
				// empty and the next call requests again.
				sCache = new ArrayList<PopGroup>();
				for (PopGroup group : mPacks) {
					sCache.add(new PopGroup(group));
				}
			}
			else {
				for (PopGroup group : sCache) {
					mPacks.add(new PopGroup(group));
				}
			}
		}
		else {		//always make get from the server and update cache
			// Outside cache-only mode the cache is replaced even when the request produced no
			// packs.
			doc = super.call();
			sCache = new ArrayList<PopGroup>();
			for (PopGroup group : mPacks) {
				sCache.add(new PopGroup(group));
			}
		} 
			
		return doc;
	}
	
	/**
	 * Installed apps in the com.melvinor.packs. namespace add a copy of the matching server pack,
	 * marked external.
	 */
	private void addExternalPacks(ArrayList<PopGroup> packs) {
		PackageManager pm = getContext().getPackageManager();
		List<ApplicationInfo> apps = pm.getInstalledApplications(0);
		if (apps != null) {			
			for (ListIterator<ApplicationInfo> iter = apps.listIterator(); iter.hasNext(); ) {
				ApplicationInfo ai = iter.next();
				if (ai.packageName.startsWith("com.melvinor.packs.")) {
					try {
						String packName = (String)ai.loadLabel(pm);
						if (!TextUtils.isEmpty(packName)) {
							packName = packName.replace("Pops ", "");
						}
						PackageInfo pi = pm.getPackageInfo(ai.packageName, 0);
						// The pack id is the third dot-separated part of the app's versionName,
						// e.g. "1.0.42" gives 42; fewer parts or non-digits throw and that app is
						// skipped.
						int packId = Integer.parseInt(pi.versionName.split("[.]")[2]);
						
						// Only apps whose id matches a server pack already in the list are added,
						// as a copy marked external.
						if (!TextUtils.isEmpty(packName) && (packId > 0)) {
							PopGroup pack = getPreDefinedPack(packs, packId);
							if (pack != null) {
								PopGroup externalPack = new PopGroup(pack);
								externalPack.setExternal(true);
								addPackIfNotExists(packs, externalPack);
							}
						}
					}
					catch(Exception e) {
						Logger.l(e);
					}
				}
			}
		}
	}

	private PopGroup getPreDefinedPack(ArrayList<PopGroup> packs, int packId) {
		PopGroup pack;

		for (int i = 0; i < packs.size(); i++) {
			pack = packs.get(i);
			if (pack.getId() == packId) {
				return pack;
			}
		}
		return null;
	}
	
	private void addPackIfNotExists(ArrayList<PopGroup> packs, PopGroup pack) {
		int visiblePackCount = Pref.getPrefInt("visible_packs");
		
		boolean exists = false;
		// Only the first visible_packs entries are compared: with visible_packs 5 and the matching
		// server pack at index 7, the copy is still appended, and with 0 every copy is appended.
		for (int i = 0; (!exists) && (i < packs.size()) && (i < visiblePackCount); i++) {
			if (packs.get(i).getId() == pack.getId()) {
				exists = true;
			}
			else {
				exists = false;
			}
		}
		
		if (!exists) {
			packs.add(pack);
		}
	}
	
}
