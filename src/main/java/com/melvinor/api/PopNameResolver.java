package com.melvinor.api;

import android.content.Context;

import java.util.HashMap;

/**
 * Process-wide map of pop ids to the pop names the server sent.
 */
public class PopNameResolver {
	private static PopNameResolver sInstance;
	private HashMap<Integer, String> mNames = new HashMap<Integer, String>();

	private PopNameResolver(Context context) {
	}

	public static synchronized PopNameResolver getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PopNameResolver(context.getApplicationContext());
		}
		return sInstance;
	}

	public synchronized void insert(int popId, String name) {
		// A later name for the same id replaces the earlier one.
		mNames.put(popId, name);
	}
}
